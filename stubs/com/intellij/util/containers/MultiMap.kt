// Stand-in for the host IDE's map of keys to collections of values, safe for concurrent use.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MultiMap<K : Any, V> private constructor() {
  companion object {
    @JvmStatic
    fun <K : Any, V> createConcurrent(): MultiMap<K, V> = MultiMap()
  }

  private val map = ConcurrentHashMap<K, CopyOnWriteArrayList<V>>()

  fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun putValue(key: K, value: V) {
    map.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(value)
  }

  fun remove(key: K, value: V): Boolean {
    var removed = false
    map.computeIfPresent(key) { _, values -> removed = values.remove(value); if (values.isEmpty()) null else values }
    return removed
  }
}
