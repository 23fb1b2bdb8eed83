/*
 * Shows a status bar text panel with the summed send and receive rates of all wires registered in
 * WireStatsRegistryService, prefixed by transport type letters with per-type counts. After
 * install, a task on the event dispatch thread refreshes the text every second and hides the panel
 * while no wire is registered, and a left click asks the service to show its UI. Fixed strings
 * come from a companion table that is filled in the static initializer and decoded on first use.
 * dispose ends the click subscription and cancels the refresh task.
 */
package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.Formats
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.util.concurrency.EdtExecutorService
import com.intellij.util.containers.ConcurrentList
import com.jetbrains.codeWithMe.transport.TransportType
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.swing.mouseClicked
import com.jetbrains.rd.util.concurrentMapOf
import java.awt.Component
import java.awt.event.MouseEvent
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.SwingUtilities

class WireStatsStatusBarWidget(project: Project) : TextPanel(), CustomStatusBarWidget {
  companion object {
    // Packed string table; entries are decoded on first use
    private val encryptedStrings = arrayOfNulls<String>(9)
    /**
     * Cache of decoded entries by index; decodeString returns a filled slot without decoding it
     * again.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    /**
     * The second pass starts at the count returned by the first, so both passes fill consecutive
     * slots; together they must fit the nine slots.
     */
    init {
      val count = unpackStrings("", 7, 9, 0)
      unpackStrings("", 31, 57, count)
    }

    // Splits length-prefixed chunks out of the packed data and stores them in the string table
    private fun unpackStrings(data: String, firstLength: Int, key: Int, start: Int): Int {
      // Next free slot; its final value is returned so a later pass can continue from it.
      var count = start
      var length = firstLength
      var position = 0
      // Only the first chunk's length comes from the caller; each later length is read from the
      // single char that follows the previous chunk.
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with the key combined with a mask that repeats every seven
          // positions.
          chars[j] = (chars[j].code xor (key xor unpackMask(j % 7))).toChar()
        }
        encryptedStrings[count++] = String(chars).intern()
        position += length
        // Stops after the chunk that reaches the end of the data, returning the next free slot.
        if (position >= data.length) return count
        length = data[position].code
        position++
      }
    }

    private fun unpackMask(position: Int): Int = when (position) {
      0 -> 125
      1 -> 125
      2 -> 87
      3 -> 108
      4 -> 73
      5 -> 20
      else -> 38
    }

    private fun decodeString(indexKey: Int, seedKey: Int, mask: Int): String {
      // The slot index is the low 16 bits of the first and third arguments XORed with a constant;
      // it must land in 0..8, or the array access throws.
      val index = (indexKey xor mask xor 0xde2) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The seed comes from the low byte of the entry's first char, looked up in seedFor.
        val seed = seedFor(chars[0].code and 0xff)
        val combined = seedKey xor mask
        // Two running keys are taken from the low and second bytes of the combined arguments, each
        // reduced by the seed and wrapped back into 0..255.
        var even = (combined and 0xff) - seed
        if (even < 0) even += 256
        var odd = ((combined and 0xffff) ushr 8) - seed
        if (odd < 0) odd += 256
        // Even and odd positions use separate keys. After each char, its key is rotated within
        // eight bits and XORed with the decoded char, so each output depends on the earlier chars
        // of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Values without their own branch, including 255, map to 12.
     */
    private fun seedFor(value: Int): Int = when (value) {
      0 -> 43; 1 -> 46; 2 -> 7; 3 -> 13; 4 -> 212; 5 -> 49; 6 -> 245; 7 -> 186; 8 -> 221; 9 -> 241
      10 -> 114; 11 -> 59; 12 -> 19; 13 -> 197; 14 -> 159; 15 -> 163; 16 -> 240; 17 -> 187; 18 -> 153; 19 -> 99
      20 -> 196; 21 -> 33; 22 -> 201; 23 -> 44; 24 -> 134; 25 -> 127; 26 -> 171; 27 -> 154; 28 -> 68; 29 -> 14
      30 -> 40; 31 -> 167; 32 -> 177; 33 -> 80; 34 -> 203; 35 -> 75; 36 -> 76; 37 -> 238; 38 -> 117; 39 -> 64
      40 -> 246; 41 -> 152; 42 -> 206; 43 -> 218; 44 -> 79; 45 -> 37; 46 -> 0; 47 -> 226; 48 -> 183; 49 -> 253
      50 -> 47; 51 -> 225; 52 -> 130; 53 -> 195; 54 -> 26; 55 -> 41; 56 -> 180; 57 -> 173; 58 -> 52; 59 -> 185
      60 -> 83; 61 -> 89; 62 -> 210; 63 -> 2; 64 -> 30; 65 -> 18; 66 -> 73; 67 -> 142; 68 -> 137; 69 -> 36
      70 -> 106; 71 -> 231; 72 -> 235; 73 -> 104; 74 -> 144; 75 -> 91; 76 -> 55; 77 -> 57; 78 -> 9; 79 -> 94
      80 -> 38; 81 -> 48; 82 -> 16; 83 -> 140; 84 -> 77; 85 -> 20; 86 -> 192; 87 -> 6; 88 -> 188; 89 -> 58
      90 -> 172; 91 -> 190; 92 -> 28; 93 -> 242; 94 -> 42; 95 -> 56; 96 -> 82; 97 -> 131; 98 -> 237; 99 -> 166
      100 -> 182; 101 -> 53; 102 -> 111; 103 -> 31; 104 -> 54; 105 -> 248; 106 -> 170; 107 -> 98; 108 -> 222; 109 -> 132
      110 -> 15; 111 -> 145; 112 -> 254; 113 -> 215; 114 -> 209; 115 -> 4; 116 -> 161; 117 -> 191; 118 -> 87; 119 -> 176
      120 -> 108; 121 -> 184; 122 -> 105; 123 -> 96; 124 -> 103; 125 -> 90; 126 -> 148; 127 -> 11; 128 -> 252; 129 -> 249
      130 -> 50; 131 -> 112; 132 -> 120; 133 -> 1; 134 -> 223; 135 -> 35; 136 -> 138; 137 -> 63; 138 -> 156; 139 -> 93
      140 -> 150; 141 -> 160; 142 -> 255; 143 -> 135; 144 -> 207; 145 -> 126; 146 -> 165; 147 -> 121; 148 -> 220; 149 -> 244
      150 -> 155; 151 -> 109; 152 -> 198; 153 -> 119; 154 -> 27; 155 -> 115; 156 -> 60; 157 -> 199; 158 -> 233; 159 -> 65
      160 -> 69; 161 -> 168; 162 -> 25; 163 -> 128; 164 -> 204; 165 -> 32; 166 -> 78; 167 -> 97; 168 -> 227; 169 -> 22
      170 -> 208; 171 -> 86; 172 -> 164; 173 -> 123; 174 -> 62; 175 -> 157; 176 -> 51; 177 -> 81; 178 -> 158; 179 -> 179
      180 -> 17; 181 -> 107; 182 -> 113; 183 -> 39; 184 -> 224; 185 -> 118; 186 -> 200; 187 -> 230; 188 -> 181; 189 -> 202
      190 -> 228; 191 -> 66; 192 -> 229; 193 -> 95; 194 -> 239; 195 -> 175; 196 -> 214; 197 -> 232; 198 -> 136; 199 -> 205
      200 -> 216; 201 -> 8; 202 -> 29; 203 -> 141; 204 -> 211; 205 -> 61; 206 -> 217; 207 -> 88; 208 -> 133; 209 -> 178
      210 -> 146; 211 -> 110; 212 -> 23; 213 -> 74; 214 -> 24; 215 -> 5; 216 -> 151; 217 -> 70; 218 -> 101; 219 -> 100
      220 -> 243; 221 -> 139; 222 -> 67; 223 -> 71; 224 -> 21; 225 -> 174; 226 -> 92; 227 -> 116; 228 -> 85; 229 -> 72
      230 -> 10; 231 -> 84; 232 -> 234; 233 -> 169; 234 -> 213; 235 -> 34; 236 -> 3; 237 -> 122; 238 -> 236; 239 -> 149
      240 -> 247; 241 -> 251; 242 -> 193; 243 -> 125; 244 -> 129; 245 -> 250; 246 -> 162; 247 -> 147; 248 -> 124; 249 -> 45
      250 -> 143; 251 -> 102; 252 -> 219; 253 -> 194; 254 -> 189
      else -> 12
    }
  }

  /**
   * Nested under the project lifetime; it ends when the project lifetime ends or when dispose
   * terminates it, and either way the click subscription is dropped.
   */
  private val myLifetimeDef = project.lifetime.createNested()
  /**
   * Stays null until install schedules the refresh task.
   */
  private var future: Future<*>? = null

  init {
    textAlignment = Component.RIGHT_ALIGNMENT
  }

  /**
   * The widget identifier is read from the string table.
   */
  override fun ID(): String = decodeString(1453042020 + 5444, -1453042020 - -2485, 11619339580235L.toInt())

  override fun getComponent(): JComponent = this

  /**
   * The service is looked up on every access instead of being kept in a field.
   */
  private val wireStatsService: WireStatsRegistryService
    get() = WireStatsRegistryService.getInstance()

  override fun install(statusBar: StatusBar) {
    // The first run comes one second after install, and each later run starts one second after the
    // previous one ends. All runs are on the event dispatch thread, where Swing properties are
    // set.
    future = EdtExecutorService.getScheduledExecutorInstance().scheduleWithFixedDelay(
      ::update, 1, 1, TimeUnit.SECONDS)

    // The subscription lives only as long as myLifetimeDef; clicks with other buttons are ignored.
    this.mouseClicked().advise(myLifetimeDef) { mouseEvent: MouseEvent ->
      if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
        wireStatsService.showUi()
      }
    }
  }

  private fun update() {
    val wires = wireStatsService.registeredWires

    // The list is read once per tick, and the same reference feeds both the visibility and the
    // text.
    isVisible = !wires.isEmpty()
    text = getWidgetText(wires)
  }

  private fun getWidgetText(wires: ConcurrentList<ICodeWithMeWire>): @NlsSafe String {
    // This early return keeps getTransportTypeLetter from being called with an empty list, which
    // it rejects.
    if (wires.isEmpty()) return ""

    val typeStr = getTransportTypeLetter(wires)
    // Speeds are summed over all wires and converted to Long for formatFileSize; wires at 1000 and
    // 500 give 1500.
    val sendMessageRate = wires.sumOf { it.transportStats.sendSpeed }.toLong()
    val receiveMessageRate = wires.sumOf { it.transportStats.receiveSpeed }.toLong()
    // The bundle message key comes from the string table and takes the type letters, the send rate
    // and the receive rate.
    return CodeWithMePlatformBundle.message(decodeString(-1324331280 - 51532, -1324331280 - 43957, 139615177508933L.toInt()),
      typeStr,
      Formats.formatFileSize(sendMessageRate),
      Formats.formatFileSize(receiveMessageRate))
  }

  private fun getTransportTypeLetter(wires: ConcurrentList<ICodeWithMeWire>): String {
    // Throws IllegalArgumentException on an empty list.
    require(wires.isNotEmpty()) { decodeString(952092480 + 8021, -952092480 - 13492, 60864933653361L.toInt()) }

    // Counts wires per letter, then joins the entries in the map's iteration order; three wires
    // with letter A and one with B yield pieces "3A" and "B".
    return wires.fold(concurrentMapOf<String, Int>()) { acc, it ->
      acc.apply {
        val transportTypeLetter = getTransportTypeLetter(it.transportType)
        // The zero seeded here lets getValue on the next line read the current count before
        // incrementing it.
        putIfAbsent(transportTypeLetter, 0)
        put(transportTypeLetter, getValue(transportTypeLetter) + 1)
      }
    }.entries.joinToString("") {
      val (type, count) = it
      if (count > 1) "$count$type" else type
    }
  }

  /**
   * Transport types without their own branch fall to the else branch.
   */
  private fun getTransportTypeLetter(transportType: TransportType): String = when (transportType) {
    TransportType.WsRelay -> ""
    TransportType.TurnRelayQuic -> ""
    TransportType.Peer2PeerQuic -> ""
    TransportType.DirectTcp -> ""
    else -> ""
  }

  /**
   * Supplies the text that TextPanel measures for its preferred size, chosen only by the wire
   * count: none, one, or more than one.
   */
  override fun getTextForPreferredSize(): String {
    return when (wireStatsService.registeredWires.size) {
      0 -> ""
      1 -> decodeString(786420000 + 46115, -786551070 - -57225, 47704988223654L.toInt())
      else -> decodeString(786420000 + 46124, 786420000 + 64834, 47704988223654L.toInt())
    }
  }

  override fun dispose() {
    myLifetimeDef.terminate()
    // Runs after the lifetime ends and interrupts a run that is in progress; the call is skipped
    // when install never ran.
    future?.cancel(true)
  }
}
