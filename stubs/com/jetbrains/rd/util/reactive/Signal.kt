// Small working replacement for the rd framework's signals: a source delivers values to the handlers
// advised under a living lifetime; a Signal delivers each value fired.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  /**
   * Here a throwing handler stops the rest; rd logs it instead.
   */
  fun fire(value: T) {
    for (handler in handlers) handler(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    lifetime.bracketIfAlive({ handlers.add(handler) }, { handlers.remove(handler) })
  }
}
