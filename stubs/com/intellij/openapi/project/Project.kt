// Stand-in for the host IDE's project: open until its lifetime ends, with one instance of each service class,
// made on first request with a (Project) constructor or a no-argument one.
package com.intellij.openapi.project

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.ConcurrentHashMap

open class Project {
  internal val lifetimeDefinition = LifetimeDefinition()
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun isDisposed(): Boolean = !lifetimeDefinition.isAlive

  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    val withProject = serviceClass.declaredConstructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
    withProject?.newInstance(this) ?: serviceClass.getDeclaredConstructor().newInstance()
  })
}
