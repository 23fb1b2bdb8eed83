/*
 * Gives a user's name, or the same name wrapped in HTML and coloured with the user's circle colour
 * from getBackgroundColor, as hex.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.ui.ColorUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.control.getBackgroundColor

object CodeWithMeUsersGroup {
  /** The user's name; with [keepColoring], as HTML in the user's colour. */
  @JvmStatic
  fun getName(user: RdUserModel, keepColoring: Boolean): String =
    if (keepColoring) "<html><font color='#${ColorUtil.toHex(getBackgroundColor(user))}'>${user.name}</font></html>" else user.name
}
