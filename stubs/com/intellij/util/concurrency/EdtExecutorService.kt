// Stand-in for the host IDE's scheduled executor whose tasks run on the Swing event dispatch thread.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class EdtExecutorService private constructor() {
  companion object {
    private val instance = EdtExecutorService()

    @JvmStatic
    fun getScheduledExecutorInstance(): EdtExecutorService = instance
  }

  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "EDT scheduler").apply { isDaemon = true } }

  fun scheduleWithFixedDelay(task: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
    timer.scheduleWithFixedDelay({ SwingUtilities.invokeAndWait(task) }, initialDelay, delay, unit)
}
