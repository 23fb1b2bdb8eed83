// Stand-in for the host IDE's text formats: a byte count in the largest unit that keeps it at 1 or more.
package com.intellij.openapi.util.text

object Formats {
  private val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")

  @JvmStatic
  fun formatFileSize(fileSize: Long): String {
    var size = fileSize.toDouble()
    var unit = 0
    while (size >= 1024 && unit < units.lastIndex) {
      size /= 1024
      unit++
    }
    return if (unit == 0) "$fileSize ${units[0]}" else String.format("%.2f %s", size, units[unit])
  }
}
