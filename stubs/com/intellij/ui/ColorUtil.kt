// Stand-in for the host IDE's colour helpers.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  @JvmStatic
  fun toHex(color: Color): String = String.format("%02x%02x%02x", color.red, color.green, color.blue)
}
