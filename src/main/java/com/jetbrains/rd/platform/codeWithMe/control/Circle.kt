/*
 * Paints a user circle as a Swing component. updateCircleColor, updateName and isHovered store
 * what to draw and repaint view, whose paint code reads them.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

/** A filled circle with the initials of a name; drawn with a ring while hovered. */
open class Circle {
  private var circleColor: Color = Color.GRAY
  private var initials: String = ""
  private var initialsColor: Color = Color.WHITE

  var isHovered: Boolean = false
    set(value) {
      field = value
      view.repaint()
    }

  val view: JComponent = object : JComponent() {
    override fun getPreferredSize() = Dimension(DIAMETER, DIAMETER)

    override fun paintComponent(g: Graphics) {
      // Painting on a copy keeps the hint and colour changes off the caller's Graphics, and
      // finally disposes the copy.
      val g2 = g.create() as Graphics2D
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // One less than the side, since drawOval covers size + 1 pixels and the ring would
        // otherwise be clipped.
        val size = minOf(width, height) - 1
        g2.color = circleColor
        g2.fillOval(0, 0, size, size)
        if (isHovered) {
          g2.color = initialsColor
          g2.drawOval(0, 0, size, size)
        }
        g2.color = initialsColor
        val metrics = g2.fontMetrics
        g2.drawString(initials, (size - metrics.stringWidth(initials)) / 2, (size - metrics.height) / 2 + metrics.ascent)
      }
      finally {
        g2.dispose()
      }
    }
  }

  fun updateCircleColor(color: Color) {
    circleColor = color
    view.repaint()
  }

  fun updateName(name: String, color: Color) {
    // Splits on space, dot, underscore and dash and keeps the first letters of two parts:
    // "anna-maria smith" gives "AM", and an empty name gives "".
    initials = name.split(' ', '.', '_', '-').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }
    initialsColor = color
    view.repaint()
  }

  private companion object {
    const val DIAMETER = 24
  }
}
