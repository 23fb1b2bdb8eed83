// Stand-in for the host IDE's status bar, where widgets are installed.
package com.intellij.openapi.wm

interface StatusBar
