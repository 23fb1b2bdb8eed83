/*
 * Builds a Swing panel holding a circles pane for the session's users and keeps it bound to
 * whichever project is current. updateProject attaches listeners on that project's UserManager
 * users and sessionEnabled properties under a fresh lifetime from SequentialLifetimes, so
 * switching projects first ends the previous subscriptions and hides the circles. The layout
 * constraints and a system property key are stored as encoded text in the companion object. The
 * key is decoded at class load; the constraints are decoded on first use and cached by index.
 */
package com.jetbrains.rd.platform.codeWithMe.control

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.project.Project
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import net.miginfocom.swing.MigLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Each instance keeps one panel and one circles pane for its whole life; only the project binding
 * and visibility change.
 */
internal class CWMControl {
  /**
   * Calling next() ends the previous lifetime, so listeners from at most one project are live at a
   * time.
   */
  private val lifetimes = SequentialLifetimes(Lifetime.Eternal)

  private val circles: CWMCirclesPane = CWMCirclesPane()

  private val panel: JPanel

  init {
    // The three ints pick an entry of encodedStrings and supply its key through decodeString.
    val layout = MigLayout(decodeString(-2021583266, -2021572366, -2021584432))


    panel = object : JPanel(layout) {}
    // Under the new UI the view is added with no component constraint; otherwise a decoded
    // constraint string is passed.
    if (ExperimentalUI.isNewUI()) {
      panel.add(circles.getView())
    } else {
      panel.add(
        circles.getView(),
        decodeString(-2021583265, -2021558821, -2021584432)
      )
    }
  }

  private var project: Project? = null

  internal fun updateProject(project: Project?) {

    // Subscriptions end and circles hide before the null check, so a null or disposed project
    // leaves the control empty instead of showing the old project's users.
    lifetimes.terminateCurrent()
    hideCircle()
    this.project = project

    if (null == project || project.isDisposed()) return
    val userManager = UserManager.getInstance(project)

    // do update and add new listeners when new project is active
    val nextLifetime = lifetimes.next().lifetime
    // Any change to the users collection redraws the circles from the whole manager.
    userManager.users.advise(nextLifetime) { showCircle(userManager) }
    // The view shows if sessionEnabled is true, or if there are users and either the property
    // named by sessionFlagKey is true or the IDE runs from sources; e.g. false, two users,
    // property unset, not from sources gives hidden.
    userManager.sessionEnabled
      .advise(nextLifetime) { value: Boolean ->
        updateSessionEnabled(
          value || (!userManager.users.isEmpty() && (java.lang.Boolean.getBoolean(sessionFlagKey) || PluginManagerCore.isRunningFromSources())))
      }
  }

  internal fun updateSessionEnabled(value: Boolean) {

    // Only toggles visibility; circle content comes from showCircle.
    circles.getView().setVisible(value)
  }

  internal fun showCircle(userManager: UserManager) {
    circles.show(userManager)
  }

  internal fun hideCircle() {
    circles.hide()
  }

  val view: JComponent
    get() = panel

  companion object {
    /**
     * Decoded once when the companion initializes; the result is the property name read with
     * Boolean.getBoolean.
     */
    private val sessionFlagKey: String = decodeSessionFlagKey("")

    // Strings are kept encoded and decoded on first use.
    private val encodedStrings = arrayOfNulls<String>(2)
    /**
     * Parallel cache for encodedStrings; an index stays null until decodeString fills it.
     */
    private val decodedStrings = arrayOfNulls<String>(encodedStrings.size)

    /**
     * Splits the packed text into chunks; the first chunk's length is the code of ')', and each
     * later length is the character just after the previous chunk.
     */
    init {
      val packed = ""
      var count = 0
      var chunkLength = ')'.code
      var offset = -1
      while (true) {
        // Starting at -1 makes the first chunk begin at 0; later increments skip the length
        // character.
        offset++
        val chunk = packed.substring(offset, offset + chunkLength).toCharArray()
        for (i in chunk.indices) {
          val mask = when (i % 7) {
            0 -> 44
            1 -> 53
            2 -> 116
            3 -> 27
            4 -> 71
            5 -> 9
            else -> 67
          }
          // Each character is XORed with 13 xor a mask that cycles through seven values by
          // position.
          chunk[i] = (chunk[i].code xor (13 xor mask)).toChar()
        }
        encodedStrings[count++] = String(chunk).intern()
        offset += chunkLength
        // Stops when the next length character would lie past the end.
        if (offset >= packed.length) {
          break
        }
        chunkLength = packed[offset].code
      }
    }

    /**
     * Indexed by the low byte of an entry's first character; the value found is subtracted from
     * both starting keys.
     */
    private val seeds = intArrayOf(
      17,
      234,
      162,
      133,
      187,
      56,
      201,
      152,
      230,
      215,
      169,
      103,
      157,
      153,
      125,
      195,
      43,
      79,
      244,
      209,
      64,
      168,
      129,
      91,
      229,
      15,
      39,
      22,
      67,
      217,
      28,
      8,
      112,
      13,
      70,
      84,
      7,
      49,
      143,
      99,
      211,
      170,
      80,
      136,
      24,
      2,
      119,
      181,
      183,
      59,
      184,
      207,
      101,
      248,
      66,
      135,
      78,
      154,
      127,
      65,
      144,
      231,
      208,
      109,
      113,
      219,
      76,
      226,
      213,
      174,
      73,
      69,
      100,
      205,
      4,
      253,
      93,
      29,
      138,
      107,
      222,
      110,
      148,
      186,
      106,
      216,
      227,
      146,
      204,
      34,
      210,
      189,
      50,
      1,
      237,
      83,
      38,
      36,
      124,
      5,
      88,
      25,
      104,
      116,
      160,
      35,
      97,
      60,
      117,
      242,
      250,
      90,
      139,
      147,
      98,
      33,
      20,
      249,
      255,
      228,
      3,
      10,
      137,
      82,
      212,
      72,
      182,
      48,
      74,
      132,
      156,
      149,
      233,
      218,
      134,
      252,
      164,
      158,
      214,
      121,
      220,
      173,
      61,
      27,
      63,
      30,
      114,
      199,
      246,
      81,
      105,
      177,
      232,
      68,
      166,
      206,
      176,
      161,
      178,
      236,
      53,
      130,
      87,
      145,
      32,
      241,
      142,
      247,
      46,
      191,
      75,
      239,
      108,
      245,
      26,
      140,
      243,
      11,
      62,
      172,
      77,
      225,
      180,
      235,
      165,
      221,
      95,
      150,
      41,
      14,
      155,
      86,
      192,
      131,
      9,
      190,
      45,
      167,
      171,
      196,
      193,
      123,
      202,
      175,
      151,
      223,
      115,
      23,
      122,
      18,
      120,
      126,
      85,
      102,
      118,
      194,
      16,
      37,
      179,
      111,
      224,
      94,
      198,
      89,
      71,
      251,
      163,
      238,
      47,
      58,
      188,
      52,
      55,
      31,
      200,
      54,
      44,
      12,
      203,
      185,
      159,
      197,
      254,
      42,
      240,
      21,
      128,
      92,
      6,
      40,
      57,
      141,
      0,
      96,
      19,
      51
    )

    /**
     * XORs each character with 63 xor a seven-step positional mask, then interns the result.
     */
    private fun decodeSessionFlagKey(packed: String): String {
      val chars = packed.toCharArray()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 2
          1 -> 53
          2 -> 60
          3 -> 124
          4 -> 13
          5 -> 52
          else -> 70
        }
        chars[i] = (chars[i].code xor (63 xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun decodeString(indexKey: Int, cipherKey: Int, sourceIndex: Int): String {
      // Only the low 16 bits are kept, so the index lands in 0..65535 before the array lookup.
      val stringIndex = (indexKey xor sourceIndex xor 1934) and 0xFFFF
      val decodedString = decodedStrings[stringIndex]
      if (decodedString != null) {
        return decodedString
      }
      val temp = encodedStrings[stringIndex]!!.toCharArray()
      // Example: if the low byte of mixedKey is 10 and the seed is 20, evenKey is -10 and wraps to
      // 246.
      val seed = seeds[temp[0].code and 255]
      val mixedKey = cipherKey xor sourceIndex
      var evenKey = (mixedKey and 255) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedKey and 0xFFFF) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions keep separate running keys. After each character its key rotates
      // right by 3 within eight bits and is XORed with the decoded character, so each result
      // depends on earlier characters of the same parity.
      for (i in temp.indices) {
        if (i % 2 == 0) {
          temp[i] = (temp[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor temp[i].code) and 255
        } else {
          temp[i] = (temp[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor temp[i].code) and 255
        }
      }
      val result = String(temp).intern()
      // Later calls with the same index return this string without decoding again.
      decodedStrings[stringIndex] = result
      return result
    }
  }
}
