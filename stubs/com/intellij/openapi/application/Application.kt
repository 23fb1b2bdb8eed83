// Stand-in for the host IDE's application: the one running instance, alive until its lifetime ends.
package com.intellij.openapi.application

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.EventQueue

class Application {
  internal val lifetimeDefinition = LifetimeDefinition()

  fun assertIsDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
  }
}
