// Stand-in for the host IDE's background progress: runs the action on a background thread with an indicator,
// and cancels it when the lifetime ends.
package com.intellij.openapi.rd.util

import com.intellij.openapi.progress.ProgressIndicator
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ProgressCoroutineScope(val indicator: ProgressIndicator)

fun <T> Lifetime.startUnderBackgroundProgressAsync(
  title: String,
  canBeCancelled: Boolean,
  action: suspend ProgressCoroutineScope.() -> T
): Deferred<T> {
  /**
   * title and canBeCancelled are ignored; the IDE shows progress under title.
   */
  val deferred = CoroutineScope(Dispatchers.Default).async { ProgressCoroutineScope(ProgressIndicator()).action() }
  bracketIfAlive({}, { deferred.cancel() })
  return deferred
}
