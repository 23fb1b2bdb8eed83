/*
 * Collects diagnostic logs into a file as a background task, after an optional warning dialog,
 * with subclasses supplying the actual collection through collectLogs and the product name. The
 * companion object builds a fixed table of string entries and decodes them on demand, caching each
 * result. runAction must be called on the dispatch thread. When a ClientIdService exists,
 * runAction sets the service's client id around the dialog and task launch and restores it
 * afterwards. Otherwise runNoService follows the same steps without touching the client id. Either
 * path returns a future with the produced file, or null if the dialog is cancelled.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.ide.IdeBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.startUnderBackgroundProgressAsync
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.lifetime
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.annotations.Nls
import java.io.File
import java.util.concurrent.CompletableFuture

abstract class CodeWithMeCollectZippedLogsActionBase : AnAction(), DumbAware {
  /**
   * Created from this::class, so messages are logged under the concrete subclass rather than this
   * base class.
   */
  private val logger: Logger = Logger.getInstance(this::class.java)

  companion object {
    // XOR keys applied to the packed string segments
    private val SEGMENT_KEYS = intArrayOf(45, 30, 65, 30, 38, 68, 52)

    // Seed for each string, selected by the low byte of its first encrypted char
    private val DECRYPT_SEEDS = intArrayOf(
      234, 116, 165, 250, 31, 25, 45, 80, 243, 38,
      0, 82, 141, 206, 237, 119, 226, 190, 129, 98,
      197, 131, 125, 202, 199, 241, 118, 124, 75, 157,
      48, 50, 56, 41, 173, 23, 69, 81, 247, 216,
      163, 34, 63, 233, 251, 59, 218, 109, 46, 16,
      66, 164, 205, 30, 105, 235, 183, 14, 236, 36,
      176, 154, 42, 207, 230, 55, 70, 120, 186, 22,
      182, 211, 78, 219, 68, 92, 106, 203, 10, 175,
      213, 37, 179, 160, 255, 11, 189, 123, 52, 252,
      113, 166, 20, 33, 62, 242, 161, 39, 90, 117,
      229, 4, 172, 89, 138, 135, 26, 107, 74, 134,
      223, 145, 222, 195, 139, 12, 142, 64, 114, 58,
      217, 147, 210, 93, 156, 133, 77, 73, 130, 240,
      177, 71, 244, 21, 115, 29, 60, 9, 8, 150,
      246, 188, 220, 227, 40, 140, 149, 49, 196, 231,
      61, 180, 86, 152, 193, 32, 5, 97, 209, 146,
      155, 239, 158, 65, 162, 108, 51, 204, 148, 238,
      67, 215, 18, 15, 248, 137, 168, 94, 208, 171,
      7, 103, 126, 200, 212, 102, 136, 245, 153, 101,
      185, 35, 214, 110, 170, 191, 159, 249, 91, 169,
      174, 187, 127, 13, 228, 100, 225, 132, 192, 254,
      53, 167, 122, 121, 28, 104, 198, 144, 181, 178,
      54, 151, 85, 111, 112, 57, 88, 43, 44, 95,
      3, 72, 19, 96, 99, 24, 128, 224, 6, 232,
      143, 1, 201, 27, 194, 253, 47, 84, 2, 87,
      221, 184, 79, 83, 17, 76
    )

    // Companion initializers run in declaration order, so this table and both key arrays must come
    // before NOTIFICATION_GROUP_ID, which reads them during its own initialization.
    private val encryptedStrings: Array<String?> = unpackStrings()
    // Holds one slot per unpacked entry (15, matching unpackStrings) and caches each decoded
    // string on first request.
    private val decryptedStrings: Array<String?> = arrayOfNulls(15)

    @JvmField
    val NOTIFICATION_GROUP_ID : String = decryptString(-1867702127, -1867684207, 1867678061)

    // Fills the table in two passes; the second pass starts writing at the count returned by the
    // first, so entries never overlap.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(15)
      val count = unpackSegment("", 22, 5, strings, 0)
      unpackSegment("", 5, 1, strings, count)
      return strings
    }

    // Each chunk is preceded by its length as a char; the first chunk's length is given
    private fun unpackSegment(data: String, firstLength: Int, seed: Int, target: Array<String?>, offset: Int): Int {
      // Returns the next free index in target, which is offset plus the number of chunks read.
      var count = offset
      var start = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(start, start + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with seed and one of seven keys, chosen by its position within the
          // chunk, so the keys repeat every seven chars.
          chars[j] = (chars[j].code xor (seed xor SEGMENT_KEYS[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        start += length
        if (start >= data.length) {
          return count
        }
        // After the first chunk, the char that follows each chunk gives the next chunk's length
        // and is skipped, not copied.
        length = data[start].code
        start++
      }
    }

    private fun decryptString(indexKey: Int, charKey: Int, salt: Int): String {
      // The low 16 bits of the three XORed values pick the table slot; the same slot is then used
      // both to read the cache and to fill it.
      val index = (indexKey xor salt xor -0x5e0e) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first char indexes the 256-entry seed table.
        val seed = DECRYPT_SEEDS[chars[0].code and 0xff]
        val mixed = charKey xor salt
        // Both keys are brought back into 0..255; for example, a low byte of 10 with seed 30 gives
        // -20, which becomes 236.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the key right by three bits within a byte (1 becomes 32), then mixes in the
            // char just decoded, so each key depends on all earlier chars at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Asks both questions, and the returned file is not used here; any failure from the dialog
    // path or the background task is only logged as a warning.
    runAction(e.project, true, true).handleAsync { _, error ->
      if (error != null) {
        logger.warn(error)
      }
    }
  }

  /**
   * Runs the action.
   * @param project current [Project]
   * @param askAboutSensitiveData true to show a warning dialog first; cancelling it completes the result with null
   * @param askAboutClients false to always collect client logs, true to collect them only when the project has users
   * @return [CompletableFuture] that completes with the file returned by [collectLogs], or null when cancelled
   */
  fun runAction(project: Project?, askAboutSensitiveData: Boolean, askAboutClients: Boolean): CompletableFuture<File?> {
    // Must run on the dispatch thread because it may show a modal dialog.
    application.assertIsDispatchThread()
    val currentClientId: ClientId = ClientId.localId
    val clientIdService: ClientIdService? = ClientId.cachedService
    if (clientIdService == null) {
      return runNoService(project, askAboutSensitiveData, askAboutClients)
    }
    // A client id that the service rejects is replaced by null, with the call site traced when
    // trace logging is on.
    val newClientId: String? = if (clientIdService.isValid(currentClientId)) {
      currentClientId.value
    } else {
      val clientIdLogger = ClientId.getClientIdLogger()
      if (clientIdLogger.isTraceEnabled) {
        clientIdLogger.trace(decryptString(-1938733930, -1938740462, 1938744674) + currentClientId +
                             decryptString(-1938733929, 1938730141, 1938744674) + Throwable().fillInStackTrace())
      }
      null
    }
    val oldClientId: String? = clientIdService.clientIdValue
    try {
      // Restored in the finally block when runAction returns, which happens once the task is
      // started, not when collection ends.
      clientIdService.clientIdValue = newClientId
      if (askAboutSensitiveData) {
        val result: Int = Messages.showOkCancelDialog(
          project,
          IdeBundle.message(decryptString(-1938733928, 1938747709, 1938744674)),
          IdeBundle.message(decryptString(-1938733927, 1938749375, 1938744674)),
          CommonBundle.getOkButtonText(),
          CommonBundle.getCancelButtonText(),
          Messages.getWarningIcon()
        )
        if (result != Messages.OK) {
          return CompletableFuture.completedFuture<File?>(null)
        }
      }
      val clients = project?.let { UserManager.getInstance(it).users.toList() }
      // If askAboutClients is false, this is always true. If it is true, a null project or a
      // project with no users gives false.
      val collectClientLogs = !askAboutClients || (clients?.isNotEmpty() ?: false)

      return application.lifetime.startUnderBackgroundProgressAsync(
        IdeBundle.message(decryptString(-1938733925, 1938736016, 1938744674)),
        true
      ) { collectLogs(project, indicator, collectClientLogs) }
        .asCompletableFuture()
    } finally {
      clientIdService.clientIdValue = oldClientId
    }
  }

  // Same flow as runAction, used when no ClientIdService is available
  private fun runNoService(project: Project?, askAboutSensitiveData: Boolean, askAboutClients: Boolean): CompletableFuture<File?> {
    if (askAboutSensitiveData) {
      val result: Int = Messages.showOkCancelDialog(
        project,
        IdeBundle.message(decryptString(-1938733935, 1938740974, 1938744674)),
        IdeBundle.message(decryptString(-1938733934, 1938722303, 1938744674)),
        CommonBundle.getOkButtonText(),
        CommonBundle.getCancelButtonText(),
        Messages.getWarningIcon()
      )
      if (result != Messages.OK) {
        return CompletableFuture.completedFuture<File?>(null)
      }
    }
    val clients = project?.let { UserManager.getInstance(it).users.toList() }
    val collectClientLogs = !askAboutClients || (clients?.isNotEmpty() ?: false)

    return application.lifetime.startUnderBackgroundProgressAsync(
      IdeBundle.message(decryptString(-1938733932, 1938730309, 1938744674)),
      true
    ) { collectLogs(project, indicator, collectClientLogs) }
      .asCompletableFuture()
  }

  /**
   * Runs inside the background task and receives its progress indicator; a null result completes
   * the future with null.
   */
  abstract fun collectLogs(project: Project?, indicator: ProgressIndicator, collectClientLogs: Boolean): File?

  @Nls
  abstract fun getProductName(project: Project?): String
}
