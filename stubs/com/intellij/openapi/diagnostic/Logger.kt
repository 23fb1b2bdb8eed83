// Stand-in for the host IDE's logger, written over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  companion object {
    /**
     * The name here is the bare class name; the IDE's Logger.getInstance(Class) prefixes it with
     * '#'.
     */
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }

  val isTraceEnabled: Boolean get() = logger.isLoggable(Level.FINER)
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun trace(message: String) = logger.log(Level.FINER, message)
  fun debug(message: String, t: Throwable?) = logger.log(Level.FINE, message, t)
  fun debug(t: Throwable) = logger.log(Level.FINE, t.message, t)
  fun info(message: String) = logger.log(Level.INFO, message)
  fun warn(message: String) = logger.log(Level.WARNING, message)
  fun warn(t: Throwable) = logger.log(Level.WARNING, t.message, t)
  fun error(message: String, t: Throwable?) = logger.log(Level.SEVERE, message, t)
}
