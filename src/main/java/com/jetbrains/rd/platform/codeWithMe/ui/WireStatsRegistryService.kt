/*
 * Holds one application-wide list of wires, made eagerly with the class, and shows one line per
 * wire with its transport and speeds in a message dialog.
 */
package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.openapi.util.text.Formats
import com.intellij.util.containers.ConcurrentList
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import javax.swing.JOptionPane

/** The wires of the application, shown by the wire stats widget. */
class WireStatsRegistryService {
  val registeredWires = ConcurrentList<ICodeWithMeWire>()

  /** Shows each registered wire's transport with its send and receive speeds. */
  fun showUi() {
    val lines = registeredWires.joinToString("\n") {
      "${it.transportType}: ↑ ${Formats.formatFileSize(it.transportStats.sendSpeed)}/s ↓ ${Formats.formatFileSize(it.transportStats.receiveSpeed)}/s"
    }
    // A null parent centres the modal dialog on the screen, and the call returns when the dialog
    // is closed.
    JOptionPane.showMessageDialog(null, lines)
  }

  companion object {
    private val instance = WireStatsRegistryService()

    @JvmStatic
    fun getInstance(): WireStatsRegistryService = instance
  }
}
