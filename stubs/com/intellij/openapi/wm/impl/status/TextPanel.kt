// Stand-in for the host IDE's status bar text panel: paints its text, aligned by textAlignment (0 left, 1 right),
// and is as wide as getTextForPreferredSize().
package com.intellij.openapi.wm.impl.status

import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent

open class TextPanel : JComponent() {
  var text: String = ""
    set(value) {
      field = value
      revalidate()
      repaint()
    }

  var textAlignment: Float = 0.0f

  open fun getTextForPreferredSize(): String = text

  override fun getPreferredSize(): Dimension {
    val metrics = getFontMetrics(font)
    return Dimension(metrics.stringWidth(getTextForPreferredSize()) + 4, metrics.height + 2)
  }

  override fun paintComponent(g: Graphics) {
    val metrics = g.getFontMetrics(font)
    val x = ((width - metrics.stringWidth(text)) * textAlignment).toInt()
    g.font = font
    g.color = foreground
    g.drawString(text, x, (height - metrics.height) / 2 + metrics.ascent)
  }
}
