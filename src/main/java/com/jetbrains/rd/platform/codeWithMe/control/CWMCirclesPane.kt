/*
 * Shows one circle per session user in a left-aligned, transparent row. show clears the row and
 * rebuilds it from UserManager.users, so calling it again refreshes the row.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A row of user circles, one per user of the session. */
internal class CWMCirclesPane {
  private val panel = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply { isOpaque = false }

  fun getView(): JComponent = panel

  fun show(userManager: UserManager) {
    hide()
    for (user in userManager.users) {
      panel.add(RdUserCircle({}, {}, { "" }, user).view)
    }
  }

  fun hide() {
    panel.removeAll()
    panel.revalidate()
    panel.repaint()
  }
}
