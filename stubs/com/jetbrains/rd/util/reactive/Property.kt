// Small working replacement for the rd framework's reactive property and list: each delivers its current value
// at once when advised, then each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Property<T>(initial: T) : ISource<T> {
  private val changes = Signal<T>()

  @Volatile
  var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changes.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handler(value)
    changes.advise(lifetime, handler)
  }
}

class ReactiveList<T> : AbstractList<T>(), ISource<List<T>> {
  private val elements = Property<List<T>>(emptyList())

  override val size: Int get() = elements.value.size

  override fun get(index: Int): T = elements.value[index]

  override fun advise(lifetime: Lifetime, handler: (List<T>) -> Unit) = elements.advise(lifetime, handler)
}
