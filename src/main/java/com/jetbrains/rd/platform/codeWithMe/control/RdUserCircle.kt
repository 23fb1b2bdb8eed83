/*
 * Draws one user as a Swing circle, sends left and right clicks to caller-supplied callbacks, and
 * sets a tooltip on hover. The held model is the shared state: every mouse handler returns early
 * until a model arrives through the constructor or update. The tooltip's message key comes from a
 * companion table of encoded strings, built once when the companion initializes and decoded into a
 * cache on first request.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColorUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.toolbar.CodeWithMeUsersGroup
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * data may start null; the circle then ignores mouse events until update supplies a model.
 */
class RdUserCircle(
  val onLeftClick: (RdUserModel) -> Unit,
  val onRightClick: (RdUserModel) -> Unit,
  val getTooltip: (RdUserModel) -> String,
  private var data: RdUserModel? = null
) : Circle() {

  init {
    // Routing the initial model through update sets colour and name the same way later updates do.
    data?.let { update(it) }
    view.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // Buttons other than left and right fall through the when and do nothing.
        val user = data ?: return
        when {
          SwingUtilities.isLeftMouseButton(e) -> onLeftClick(user)
          SwingUtilities.isRightMouseButton(e) -> onRightClick(user)
        }
      }

      override fun mouseEntered(e: MouseEvent) {
        data ?: return
        // Hover is tracked only while a model exists, so an empty circle never shows as hovered.
        isHovered = true
        showToolTip()
      }

      override fun mouseExited(e: MouseEvent) {
        data ?: return
        isHovered = false
      }
    })
  }

  /**
   * Stores the model before recolouring, so later clicks and tooltips act on the newest user.
   */
  fun update(userModel: RdUserModel) {
    data = userModel
    updateCircleColor(getBackgroundColor(userModel))
    updateName(userModel.name, getForegroundColor(userModel))
  }

  private fun showToolTip() {
    // Skips while a popup is active, leaving the previous tooltip text in place.
    if (JBPopupFactory.getInstance().isPopupActive) return
    val user = data ?: return
    val tooltip = getTooltip(user)

    // An empty callback result gives just the coloured name; otherwise the name, the tooltip
    // foreground as hex and the text are formatted into a bundle message.
    val txt = if (tooltip.isNullOrEmpty()) {
      CodeWithMeUsersGroup.getName(user, keepColoring = true)
    } else CodeWithMePlatformBundle.message(
      decodeString(477750150 + 20547, 477750150 + 29518, 102967068172747L.toInt()),
      CodeWithMeUsersGroup.getName(user, keepColoring = true),
      ColorUtil.toHex(CWMDrawingData.toolTipForeground),
      tooltip
    )
    view.toolTipText = txt
  }

  companion object {
    /**
     * Cycled by character index (j % 7) and XORed with the blob key.
     */
    private val SEGMENT_PATTERN = intArrayOf(15, 21, 121, 52, 66, 7, 17)

    /**
     * 256 entries indexed by the low byte of an entry's first char, giving the shift subtracted
     * from both decode keys.
     */
    private val KEY_TABLE = intArrayOf(
      61, 37, 210, 107, 255, 219, 109, 236, 213, 123,
      239, 134, 169, 186, 235, 246, 129, 3, 222, 177,
      206, 198, 73, 0, 30, 117, 232, 146, 10, 161,
      104, 160, 240, 184, 99, 115, 2, 173, 243, 254,
      86, 152, 167, 196, 168, 57, 191, 22, 128, 6,
      181, 162, 70, 141, 139, 51, 102, 228, 221, 122,
      234, 101, 145, 178, 250, 21, 77, 54, 207, 92,
      114, 180, 27, 106, 36, 215, 4, 143, 125, 188,
      130, 53, 72, 216, 155, 137, 63, 13, 105, 202,
      156, 96, 87, 89, 133, 121, 223, 56, 46, 127,
      108, 91, 159, 242, 153, 166, 23, 163, 248, 201,
      74, 212, 84, 31, 110, 93, 231, 8, 203, 41,
      157, 66, 158, 192, 14, 116, 224, 38, 24, 112,
      149, 17, 124, 252, 75, 135, 85, 44, 1, 9,
      131, 165, 18, 103, 58, 82, 179, 48, 120, 209,
      182, 12, 100, 142, 205, 194, 187, 28, 78, 7,
      39, 20, 253, 111, 171, 144, 68, 220, 32, 174,
      138, 15, 33, 217, 71, 43, 176, 247, 52, 147,
      19, 244, 151, 25, 126, 226, 164, 29, 97, 241,
      238, 249, 47, 98, 80, 55, 190, 225, 95, 172,
      62, 189, 170, 50, 16, 208, 59, 83, 175, 88,
      40, 76, 26, 197, 229, 60, 79, 154, 245, 150,
      69, 64, 230, 34, 204, 200, 148, 67, 237, 5,
      195, 199, 227, 94, 193, 211, 35, 251, 185, 90,
      119, 140, 45, 118, 81, 233, 218, 42, 49, 136,
      214, 11, 65, 183, 132, 113
    )

    /**
     * SEGMENT_PATTERN is declared above this line so it is initialized before readEncodedStrings
     * runs.
     */
    private val encodedStrings: Array<String?> = readEncodedStrings()
    /**
     * Eight cache slots, one per encoded entry, filled on demand.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    // Each blob holds length-prefixed segments whose chars are XORed with the blob key and a 7-step pattern.
    private fun readEncodedStrings(): Array<String?> {
      val table = arrayOfNulls<String>(8)
      var count = 0
      for ((blob, firstLength, key) in arrayOf(Triple("", 11, 11), Triple("", 22, 119))) {
        var start = 0
        var segmentLength = firstLength
        while (true) {
          // A segment at 0 of length 11 ends at 11; the char there gives the next length, and the
          // next segment starts at 12.
          val chars = blob.substring(start, start + segmentLength).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor SEGMENT_PATTERN[j % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          val next = start + segmentLength
          // Stops when a segment ends at or past the blob's end.
          if (next >= blob.length) break
          segmentLength = blob[next].code
          start = next + 1
        }
      }
      return table
    }

    // Lazily decodes and caches an entry of the encoded string table.
    private fun decodeString(index: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits pick the slot, so the arguments must combine to 0–7 or the array
      // access throws.
      val slot = (index xor salt xor 0xffff9204.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor salt
        // Each key is a byte of seed xor salt minus the shift, wrapped into 0–255: byte 10 with
        // shift 30 gives -20, then 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the key right by 3 within a byte, then mixes in the decoded char, so each
            // key depends on all earlier chars of its parity.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls return the same instance without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
