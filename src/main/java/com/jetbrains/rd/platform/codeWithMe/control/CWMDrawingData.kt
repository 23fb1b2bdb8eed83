/*
 * Maps a user's colour index to one of eight fixed colours and picks black or white text by the
 * colour's brightness.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

/** The colours user circles are drawn with. */
object CWMDrawingData {
  val toolTipForeground: Color = Color(0x80, 0x80, 0x80)

  /**
   * floorMod wraps any index, negative ones too: 9 gives the second colour and -1 the last.
   */
  internal val userColors = listOf(
    Color(0x3574F0), Color(0xE55765), Color(0x5FB865), Color(0xF2C55C),
    Color(0x9F6DD9), Color(0x2FB2B2), Color(0xE08855), Color(0xD964A8)
  )
}

/** The user's own colour, chosen by the user's colour index. */
fun getBackgroundColor(user: RdUserModel): Color =
  CWMDrawingData.userColors[Math.floorMod(user.colorIndex, CWMDrawingData.userColors.size)]

/** Black or white, whichever stands out on the user's colour. */
fun getForegroundColor(user: RdUserModel): Color {
  val background = getBackgroundColor(user)
  // A weighted sum in 0..255: 0xF2C55C gives about 198, so black, and 0x3574F0 about 111, so
  // white.
  val luminance = 0.299 * background.red + 0.587 * background.green + 0.114 * background.blue
  return if (luminance > 160) Color.BLACK else Color.WHITE
}
