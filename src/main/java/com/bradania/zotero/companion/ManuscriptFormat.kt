/*
 * Picks a manuscript parser by file extension and runs it, turning any parse failure into one
 * exception type. Each constant pairs its extensions with a parser taking the bytes and an
 * optional password. The probe methods decide whether a file is checked before it opens: .doc
 * always, and .docx only when its first bytes mark a compound file rather than a zip.
 */
package com.bradania.zotero.companion

import java.io.File
import java.io.InputStream

/**
 * The manuscript formats the rich preview renders into its document model, selected by file
 * extension: the word-processor formats and plain text and Markdown.
 */
enum class ManuscriptFormat(
  val extensions: List<String>,
  /** The MIME types a picker offers and a drag is taken by. */
  val mimeTypes: List<String>,
  private val parser: (ByteArray, String?) -> RichDocument,
) {
  DOCX(listOf("docx"), listOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document"), DocxParser::parse),
  ODT(
    listOf("odt", "ott"),
    listOf("application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.text-template"),
    OdtParser::parse,
  ),
  /**
   * RTF takes no password, so the argument is dropped.
   */
  RTF(listOf("rtf"), listOf("application/rtf", "text/rtf"), { bytes, _ -> RtfParser.parse(bytes) }),
  DOC(listOf("doc"), listOf("application/msword"), DocParser::parse),
  // Plain text and Markdown take no password either.
  TXT(listOf("txt"), listOf("text/plain"), { bytes, _ -> PlainTextManuscript.parseText(bytes) }),
  MD(listOf("md", "markdown"), listOf("text/markdown", "text/x-markdown"), { bytes, _ -> PlainTextManuscript.parseMarkdown(bytes) });

  /** .docx and .doc, the formats that open in Word. */
  val opensInWord: Boolean get() = this == DOCX || this == DOC

  /**
   * Whether the file is probed before opening: always for .doc, and for .docx when its head is a
   * compound file rather than a zip. A file that cannot be read is not probed.
   */
  fun isProbedBeforeOpening(file: File): Boolean = when (this) {
    DOC -> true
    // Only the first 8 bytes are read, and any I/O failure counts as not probed.
    DOCX -> runCatching { OoxmlEncryption.isCompoundFile(file.inputStream().use { it.readHead(8) }) }.getOrElse { false }
    else -> false
  }

  /** The same decision made on the already read head of the file. */
  fun isProbedBeforeOpening(head: ByteArray): Boolean = when (this) {
    DOC -> true
    DOCX -> OoxmlEncryption.isCompoundFile(head)
    else -> false
  }

  /**
   * Parses [bytes]. [UnreadableDocumentException] and [PasswordRequiredException] pass through;
   * any other exception, and a stack overflow on deeply nested input, becomes an
   * [UnreadableDocumentException].
   */
  fun parse(bytes: ByteArray, password: String? = null): RichDocument = try {
    parser(bytes, password)
  } catch (error: UnreadableDocumentException) {
    throw error
  } catch (error: PasswordRequiredException) {
    throw error
  } catch (error: Exception) {
    // The message names the format, for example "docx did not parse".
    throw UnreadableDocumentException("${name.lowercase()} did not parse", error)
  } catch (error: StackOverflowError) {
    throw UnreadableDocumentException("${name.lowercase()} nests too deeply", error)
  }

  companion object {
    /** Exactly [count] bytes from the head, short on a short stream. */
    private fun InputStream.readHead(count: Int): ByteArray {
      val head = ByteArray(count)
      var filled = 0
      while (filled < count) {
        // A read may fill fewer bytes than asked, so the loop continues until the count is met or
        // the stream ends.
        val read = read(head, filled, count - filled)
        if (read < 0) break
        filled += read
      }
      // Trims to what was read, so a 5-byte file yields 5 bytes.
      return head.copyOf(filled)
    }

    /** Every format's MIME types, as the document picker takes them. */
    val MIME_TYPES: Array<String> = entries.flatMap { it.mimeTypes }.toTypedArray()

    /** Whether a drag carrying [mimeType] (parameters and case aside) holds a manuscript. */
    fun acceptsDraggedType(mimeType: String): Boolean =
      mimeType.substringBefore(';').trim().lowercase() in MIME_TYPES

    fun of(file: File): ManuscriptFormat? = of(file.name)

    fun of(name: String): ManuscriptFormat? {
      val extension = extensionOf(name)
      // The first constant listing the extension wins, so "ott" resolves to ODT, and an unknown
      // extension gives null.
      return entries.firstOrNull { extension in it.extensions }
    }

    /** The extension, for callers that key off it without a [ManuscriptFormat]. */
    fun extensionOf(name: String): String =
      name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
  }
}
