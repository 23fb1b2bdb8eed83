/*
 * Looks up message texts in the messages.CodeWithMePlatformBundle resource bundle and fills their
 * placeholders with MessageFormat.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

/** The plug-in's messages; a key the bundle does not hold is its own text. */
object CodeWithMePlatformBundle {
  /**
   * A missing bundle makes the object's first use throw.
   */
  private val bundle: ResourceBundle = ResourceBundle.getBundle("messages.CodeWithMePlatformBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
