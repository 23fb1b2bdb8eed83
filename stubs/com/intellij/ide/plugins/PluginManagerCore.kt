// Stand-in for the host IDE's plug-in manager: this build does not run from the IDE's sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = false
}
