// Small working replacement for the rd framework's lifetimes: a lifetime runs its termination actions when it ends,
// its nested lifetimes first, then its own actions, the latest first.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  companion object {
    @JvmField
    val Eternal: Lifetime = Lifetime()
  }

  private val nested = ArrayList<LifetimeDefinition>()
  private val terminationActions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  /** Runs [opening] and keeps [terminationAction] for the end, only while this lifetime is alive. */
  fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
    synchronized(this) {
      if (!isAlive) return
      opening()
      terminationActions.add(terminationAction)
    }
  }

  fun createNested(): LifetimeDefinition {
    val definition = LifetimeDefinition()
    synchronized(this) {
      if (isAlive) {
        nested.add(definition)
        definition.bracketIfAlive({}, { synchronized(this) { nested.remove(definition) } })
        return definition
      }
    }
    definition.terminate()
    return definition
  }

  /**
   * An exception from a nested lifetime or an action stops the rest here, whereas rd catches and
   * logs each one and goes on.
   */
  protected fun terminateLifetime() {
    val (children, actions) = synchronized(this) {
      if (!isAlive) return
      isAlive = false
      nested.toList() to terminationActions.asReversed().toList()
    }
    children.forEach { it.terminate() }
    actions.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateLifetime()
}
