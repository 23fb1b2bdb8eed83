// Stand-in for the host IDE's common message bundle: the dialog button texts come from Swing's own UI defaults.
package com.intellij

import javax.swing.UIManager

object CommonBundle {
  @JvmStatic
  fun getOkButtonText(): String = UIManager.getString("OptionPane.okButtonText")

  @JvmStatic
  fun getCancelButtonText(): String = UIManager.getString("OptionPane.cancelButtonText")
}
