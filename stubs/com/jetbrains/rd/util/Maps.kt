// Small working replacement for the rd framework's map helpers.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap

fun <K : Any, V : Any> concurrentMapOf(): ConcurrentHashMap<K, V> = ConcurrentHashMap()
