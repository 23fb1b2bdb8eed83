// Stand-in for the host IDE's thread-safe list.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

class ConcurrentList<E> : CopyOnWriteArrayList<E>()
