// Stand-in for the host IDE's popup factory: a popup is active while a Swing menu or popup menu is open.
package com.intellij.openapi.ui.popup

import javax.swing.MenuSelectionManager

class JBPopupFactory private constructor() {
  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }

  val isPopupActive: Boolean
    get() = MenuSelectionManager.defaultManager().selectedPath.isNotEmpty()
}
