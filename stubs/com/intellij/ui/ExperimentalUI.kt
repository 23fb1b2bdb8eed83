// Stand-in for the host IDE's UI switch: this stand-in has the classic UI.
package com.intellij.ui

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = false
}
