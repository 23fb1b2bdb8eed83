package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.notExists
import kotlin.io.path.outputStream

/**
 *  Класс для управления индексами директорий с их файлами.
 *  Индексы хранятся в директории, путь к которой задается в конструкторе [IndexManager].
 */
public class IndexManager(
  private val storagePath: String
) {
  init {
    val dirPath = Paths.get(storagePath)
    if (dirPath.notExists()) {
      dirPath.createDirectories()
    }
  }

  /**
   *  Метод для регистрации директорий файлы которых нуждаются
   *  в индексации.
   *
   *  @param dir - путь к директории
   */
  public fun register(dir: String): DirBlockMap {
    val stringKey = 114149033864443L.toInt()
    when {
      isBlockMapExists(dir) -> return get(dir)

      Paths.get(dir).notExists() -> throw RuntimeException(
        decryptString(1688050530 - 34851, -1688050530 + 15120, stringKey) + dir +
          decryptString(1688050530 - 34854, 1688050530 - 24830, stringKey)
      )
    }

    val blockMap = createDirBlockMap(dir)
    val idx = getPathToIndex(dir)
    val path = idx.parent
    if (!path.exists()) {
      path.createDirectories()
    }

    if (idx.notExists()) {
      idx.createFile()
    }

    idx.outputStream().buffered().use { output ->
      output.write(ProtoBuf.encodeToByteArray(blockMap))
    }

    val metaFile = idx.parent.resolve(decryptString(1688050530 - 34859, -1688050530 + 18585, stringKey))
    if (metaFile.notExists()) {
      metaFile.createFile()
    }

    metaFile.outputStream().use {
      it.write(dir.toByteArray())
    }

    return blockMap
  }

  /**
   *  Метод для регистрации директорий файлы которых нуждаются
   *  в индексации.
   *
   *  @param dirs - список директорий
   */
  public fun register(dirs: List<String>): Map<String, DirBlockMap> {
    return dirs.associateWith(this::register)
  }

  /**
   * Получение индекса файла для директории
   *
   * @param dir - директория. По ключу [dir] вычисляется путь к файлу, в котором
   * на диске сохранен сериализованный индекс директории.
   */
  public operator fun get(dir: String): DirBlockMap {
    val stringKey = 132699211189419L.toInt()
    if (!isBlockMapExists(dir)) {
      throw RuntimeException(decryptString(1901563560 + 42197, -1901563560 - 50395, stringKey) + dir)
    }
    return ProtoBuf.decodeFromByteArray<DirBlockMap>(getPathToIndex(dir).toFile().inputStream().use { it.readBytes() })
  }


  /**
   * @return [Map]<String, [DirBlockMap]> - Мапа с ключом - путь к директории. Значение - индекс
   * директории
   */
  public fun getAllIndexes(): Map<String, DirBlockMap> {
    val stringKey = 114149033864443L.toInt()
    val indexDirs = File(storagePath).list()!!

    return indexDirs.map {
      val dir = File(File(storagePath, it), decryptString(1688050530 - 34859, -1688050530 + 18585, stringKey)).inputStream().use { inStream ->
        inStream.readBytes().toString(Charsets.UTF_8)
      }
      dir to get(dir)
    }.toMap()
  }


  private fun isBlockMapExists(dir: String): Boolean {
    // Еще раз проверяем дату последнего изменения файла. Если дата изменения файла позже чем дата
    // последнего изменения файла индекса, удаляем индекс.

    val pathToIndex = getPathToIndex(dir)
    if (!pathToIndex.exists()) {
      return false
    }

    /* Итак, индекс уже есть, будем удалять в случае, если в директории есть модифицированные файлы. */
    val indexTime = pathToIndex.getLastModifiedTime()

    val dirFile = File(dir)
    val isModified = dirFile.walkTopDown().any { it.toPath().getLastModifiedTime() > indexTime }

    if (isModified) {
      Files.delete(pathToIndex)
    }

    return !isModified
  }

  /**
   * Function that returns path to file storing index.
   * @param dir - path to destination directory
   * @return Path instance represents path to index file
   */
  private fun getPathToIndex(dir: String): Path {
    val stringKey = 94055703872538L.toInt()
    val pathHash = dir.getPathHash()
    val pathToStorage = Paths.get(storagePath, pathHash)

    return pathToStorage.resolve(decryptString(215085870 + 2199, -215085870 + 9821, stringKey))
  }

  // Зашифрованные строковые константы класса и их расшифровка.
  private companion object {
    private val POSITION_KEYS = intArrayOf(41, 90, 66, 88, 92, 103, 4)

    private val SHIFT_TABLE = intArrayOf(
      159, 246, 239, 86, 123, 133, 81, 13, 125, 235,
      33, 66, 9, 218, 65, 58, 122, 4, 205, 95,
      126, 155, 109, 0, 80, 156, 238, 59, 129, 187,
      224, 164, 180, 179, 62, 131, 118, 16, 250, 149,
      173, 201, 31, 44, 191, 39, 189, 165, 158, 28,
      106, 148, 217, 227, 157, 67, 32, 120, 243, 100,
      51, 43, 52, 102, 225, 170, 87, 107, 8, 57,
      195, 89, 27, 114, 145, 49, 78, 150, 73, 60,
      85, 208, 199, 151, 204, 242, 234, 241, 82, 172,
      237, 22, 171, 188, 192, 92, 194, 121, 91, 30,
      112, 141, 104, 183, 128, 209, 2, 197, 163, 247,
      11, 97, 42, 140, 153, 137, 20, 88, 40, 143,
      25, 24, 221, 29, 68, 135, 181, 12, 184, 130,
      55, 23, 146, 139, 174, 76, 64, 56, 103, 18,
      38, 214, 252, 115, 116, 3, 15, 240, 37, 94,
      236, 211, 228, 144, 226, 223, 47, 96, 19, 36,
      108, 169, 178, 229, 231, 69, 251, 254, 124, 168,
      5, 213, 117, 71, 193, 127, 21, 182, 154, 203,
      136, 53, 198, 216, 119, 26, 222, 10, 232, 253,
      161, 41, 206, 63, 215, 77, 220, 34, 6, 202,
      219, 196, 72, 249, 190, 186, 7, 177, 142, 79,
      14, 75, 166, 83, 90, 212, 167, 99, 105, 147,
      70, 48, 233, 245, 61, 101, 50, 98, 45, 162,
      185, 134, 35, 46, 248, 17, 230, 200, 207, 84,
      255, 175, 210, 1, 54, 74, 152, 110, 160, 176,
      132, 138, 111, 244, 113, 93
    )

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(32)
      var count = 0
      count = unpackStrings("", 11, 60, strings, count)
      unpackStrings("", 15, 7, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    // Каждый фрагмент упакованной строки предваряется символом с его длиной (кроме первого).
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor POSITION_KEYS[i % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) {
          return count
        }
        length = packed[position].code
      }
    }

    private fun decryptString(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0x7fc1) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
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
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
