// Small working replacement for the rd framework's Swing sources: a component's mouse clicks, until the lifetime ends.
package com.jetbrains.rd.swing

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

fun JComponent.mouseClicked(): ISource<MouseEvent> = object : ISource<MouseEvent> {
  override fun advise(lifetime: Lifetime, handler: (MouseEvent) -> Unit) {
    val listener = object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = handler(e)
    }
    lifetime.bracketIfAlive({ addMouseListener(listener) }, { removeMouseListener(listener) })
  }
}
