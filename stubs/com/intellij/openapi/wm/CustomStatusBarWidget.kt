// Stand-in for the host IDE's status bar widget that brings its own component.
package com.intellij.openapi.wm

import javax.swing.JComponent

interface CustomStatusBarWidget {
  fun ID(): String
  fun getComponent(): JComponent
  fun install(statusBar: StatusBar)
  fun dispose()
}
