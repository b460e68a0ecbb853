/*
 * Builds small test manuscripts as byte arrays, in plain formats and in password-protected ones.
 * The XML formats are assembled as strings and packed by zip. The binary .doc file and the
 * encrypted OOXML package are laid out as streams of a compound file by compound, so these two
 * helpers are the containers the format builders feed. Protected variants build the plain bytes
 * first and then encrypt them, and odtContent is shared by the plain and the encrypted ODT. Salts,
 * IVs, verifiers and file keys all come from one SecureRandom, so two calls with the same password
 * give different bytes.
 */
package com.bradania.zotero.companion

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Manuscripts made the way word processors write them, for the tests: each holds a heading
 * "Methods", a paragraph "We measured it." with "measured" in bold, the table a|b / c|d and a
 * paragraph "After". The password formats are encrypted here with the published algorithms and
 * only the JDK's ciphers and digests.
 */
object ManuscriptFiles {
    /**
     * Shared by every builder that needs random bytes; nothing else is kept between calls besides
     * constants.
     */
    private val random = java.security.SecureRandom()
    private fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
    /**
     * Four bytes, low byte first, which is how the block numbers and spin counters below are
     * hashed: le32(1) is 01 00 00 00.
     */
    private fun le32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    /**
     * Feeds the parts to one digest in the given order, so sha(alg, a, b) is the hash of a
     * followed by b.
     */
    private fun sha(alg: String, vararg parts: ByteArray) = MessageDigest.getInstance(alg).run { parts.forEach(::update); digest() }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    /**
     * NoPadding leaves the caller to supply a multiple of 16 bytes: the agile key values are 16,
     * 64 and 32 bytes, and the package and ODT builders pad before calling. With a null iv the
     * cipher is set up without one.
     */
    private fun aes(mode: String, key: ByteArray, iv: ByteArray?, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/$mode/NoPadding").apply {
            if (iv == null) init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            else init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }.doFinal(data)

    /** A zip of [entries]; the names in [stored] are stored, not deflated, as ODF's mimetype. */
    fun zip(entries: List<Pair<String, ByteArray>>, stored: Set<String> = emptySet()): ByteArray {
        val out = ByteArrayOutputStream()
        // use writes the central directory when it closes the stream, so out holds a whole archive
        // only after this block ends.
        ZipOutputStream(out).use { zip ->
            for ((name, data) in entries) {
                val entry = ZipEntry(name)
                // ZipOutputStream needs a stored entry's size and CRC-32 before putNextEntry and
                // throws a ZipException without them; deflated entries get theirs after their data
                // is written.
                if (name in stored) {
                    entry.method = ZipEntry.STORED
                    entry.size = data.size.toLong()
                    entry.crc = CRC32().apply { update(data) }.value
                }
                zip.putNextEntry(entry)
                zip.write(data)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** A compound file ([MS-CFB], version 3) holding [streams] in regular sectors under its root. */
    fun compound(streams: List<Pair<String, ByteArray>>): ByteArray {
        // Sectors per stream, rounded up: 600 bytes need 2, 100 bytes need 1, and an empty stream
        // needs 0.
        val sectors = streams.map { (it.second.size + 511) / 512 }
        // One FAT sector of 128 four-byte entries maps the whole file. After sectors 0 and 1 that
        // leaves 126 sectors, 64,512 bytes, for all streams together; more would index past this
        // array.
        val fat = IntArray(128) { -1 }
        fat[0] = -3 // the FAT's own sector
        fat[1] = -2 // the directory, one sector
        // Stream sectors follow the FAT in sector 0 and the directory in sector 1, so the first
        // stream starts at sector 2.
        var next = 2
        val starts = sectors.map { count ->
            val start = next
            // Each stream takes consecutive sectors, each FAT entry pointing at the next and the
            // last holding -2. For sizes 600 and 100 this gives fat[2] = 3, fat[3] = -2 and fat[4]
            // = -2, with starts 2 and 4.
            for (i in 0 until count) fat[next + i] = if (i == count - 1) -2 else next + i + 1
            next += count
            start
        }
        // Sector n begins at byte 512 * (n + 1) because the header fills the first 512 bytes,
        // hence one sector more than next; the example above makes a 3,072-byte file.
        val file = ByteBuffer.allocate(512 * (next + 1)).order(ByteOrder.LITTLE_ENDIAN)
        file.put(byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte()))
        file.putShort(24, 0x3E).putShort(26, 3).putShort(28, 0xFFFE.toShort()).putShort(30, 9).putShort(32, 6)
        file.putInt(44, 1).putInt(48, 1).putInt(56, 4096).putInt(60, -2).putInt(68, -2)
        // The header's list of FAT sectors names only sector 0; its other slots are -1.
        for (i in 0 until 109) file.putInt(76 + i * 4, if (i == 0) 0 else -1)
        // The FAT goes to byte 512, which is sector 0.
        fat.forEachIndexed { i, v -> file.putInt(512 + i * 4, v) }
        // Writes a 128-byte directory entry into sector 1 at byte 1024. That sector holds four
        // entries, so it has room for the root and at most three streams.
        fun entry(index: Int, name: String, type: Int, start: Int, size: Int, child: Int, right: Int) {
            val at = 1024 + index * 128
            // Names are written as UTF-16LE code units; the buffer starts zero-filled, so the
            // terminator needs no write.
            name.forEachIndexed { i, c -> file.putChar(at + i * 2, c) }
            // The stored length counts the terminator, in bytes: "1Table" gives (6 + 1) * 2 = 14.
            file.putShort(at + 64, ((name.length + 1) * 2).toShort())
            file.put(at + 66, type.toByte()).put(at + 67, 1)
            // The left sibling is -1 throughout. The root's child is entry 1 and each stream's
            // right sibling is the next one, so two streams chain root to 1, 1 to 2, and 2 to -1.
            file.putInt(at + 68, -1).putInt(at + 72, right).putInt(at + 76, child)
            file.putInt(at + 116, start).putInt(at + 120, size)
        }
        // The root's start of -2 and size of 0 mean the file has no mini stream.
        entry(0, "Root Entry", 5, -2, 0, child = 1, right = -1)
        streams.forEachIndexed { i, (name, data) ->
            entry(i + 1, name, 2, starts[i], data.size, child = -1, right = if (i + 1 < streams.size) i + 2 else -1)
            // Data goes to the byte offset of its first sector, 1,536 for a stream starting at
            // sector 2; the zeroed tail of its last sector is left as padding.
            data.copyInto(file.array(), 512 * (starts[i] + 1))
        }
        return file.array()
    }

    /**
     * The WordprocessingML namespace, bound to the w prefix in document.xml.
     */
    private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

    fun docx(): ByteArray {
        // A paragraph with a pPr holding the style only when style is given; orEmpty turns the
        // null case into nothing.
        fun p(inner: String, style: String? = null) =
            "<w:p>${style?.let { "<w:pPr><w:pStyle w:val=\"$it\"/></w:pPr>" }.orEmpty()}$inner</w:p>"
        // xml:space="preserve" keeps the spaces in runs such as "We " and " it.", which the bold
        // run sits between.
        fun r(text: String, bold: Boolean = false) = "<w:r>${if (bold) "<w:rPr><w:b/></w:rPr>" else ""}<w:t xml:space=\"preserve\">$text</w:t></w:r>"
        // Each table cell wraps one plain paragraph.
        fun cell(text: String) = "<w:tc>${p(r(text))}</w:tc>"
        // The body holds a styled heading, the mixed paragraph, a two-by-two table and a closing
        // paragraph, in that order.
        val body = p(r("Methods"), "Heading1") + p(r("We ") + r("measured", bold = true) + r(" it.")) +
            "<w:tbl><w:tr>${cell("a")}${cell("b")}</w:tr><w:tr>${cell("c")}${cell("d")}</w:tr></w:tbl>" + p(r("After"))
        val document = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><w:document xmlns:w=\"$W\"><w:body>$body</w:body></w:document>"
        // Only the content-types part and the main document go into the package, and both are
        // deflated.
        return zip(listOf("[Content_Types].xml" to "<Types/>".toByteArray(), "word/document.xml" to document.toByteArray()))
    }

    /**
     * Binds every prefix the content uses on its root element.
     */
    private const val OFFICE = "xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" " +
        "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" " +
        "xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" " +
        "xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\" " +
        "xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""

    fun odtContent(): ByteArray {
        fun cell(text: String) = "<table:table-cell><text:p>$text</text:p></table:table-cell>"
        // Bold is not inline: the span names the automatic style T1, whose text properties set
        // fo:font-weight to bold. The heading is a text:h at outline level 1.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content $OFFICE>" +
            "<office:automatic-styles><style:style style:name=\"T1\" style:family=\"text\">" +
            "<style:text-properties fo:font-weight=\"bold\"/></style:style></office:automatic-styles>" +
            "<office:body><office:text><text:h text:outline-level=\"1\">Methods</text:h>" +
            "<text:p>We <text:span text:style-name=\"T1\">measured</text:span> it.</text:p>" +
            "<table:table><table:table-row>${cell("a")}${cell("b")}</table:table-row>" +
            "<table:table-row>${cell("c")}${cell("d")}</table:table-row></table:table>" +
            "<text:p>After</text:p></office:text></office:body></office:document-content>").toByteArray()
    }

    /**
     * Shared by both ODT builders, which list it first and store it uncompressed, as ODF packages
     * require of the mimetype entry.
     */
    private val MIMETYPE = "mimetype" to "application/vnd.oasis.opendocument.text".toByteArray()

    fun odt(): ByteArray = zip(listOf(MIMETYPE, "content.xml" to odtContent()), stored = setOf("mimetype"))

    /**
     * Each doubled backslash in the Kotlin string is a single one in the output. The {\b ...}
     * group is the bold. Each table row opens with \trowd and has cell right edges at 1000 and
     * 2000 twips. \intbl puts a paragraph in the table, and \pard ends the table before "After".
     */
    fun rtf(): ByteArray = ("{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\f0 Methods\\par We {\\b measured} it.\\par" +
        "\\trowd\\cellx1000\\cellx2000\\intbl a\\cell b\\cell\\row\\trowd\\cellx1000\\cellx2000\\intbl c\\cell d\\cell\\row" +
        "\\pard After\\par}").toByteArray()

    /**
     * Plain text with CRLF line ends, holding only the heading and the first paragraph.
     */
    fun txt(): ByteArray = "Methods\r\nWe measured it.\r\n".toByteArray()

    /**
     * Markdown with a # heading and ** for bold, blank lines between blocks; it has no table.
     */
    fun md(): ByteArray = "# Methods\n\nWe **measured** it.\n\nAfter\n".toByteArray()

    private const val DOC_TEXT = "Methods\rWe measured it.\ra\u0007b\u0007\u0007c\u0007d\u0007\u0007After\r"

    /** The smallest Word 97 file the parser takes: a FIB, the text as one cp1252 piece, and its piece table. */
    fun doc(password: String? = null): ByteArray {
        // The main stream keeps its header fields in the first 1024 bytes and the text from byte
        // 1024 on, 1,064 bytes for the 40-character text.
        val main = ByteBuffer.allocate(1024 + DOC_TEXT.length).order(ByteOrder.LITTLE_ENDIAN)
        main.putShort(0, 0xA5EC.toShort()).putShort(2, 193)
        main.putShort(10, (0x0200 or if (password != null) 0x0100 else 0).toShort()) // the 1Table stream; encrypted
        // The text length in characters; the single piece covers exactly this many.
        main.putInt(76, DOC_TEXT.length)
        // Every character is below 256, so ISO-8859-1 gives one byte each and the byte count
        // equals DOC_TEXT.length.
        DOC_TEXT.toByteArray(Charsets.ISO_8859_1).copyInto(main.array(), 1024)
        // RC4 protection puts its header at the head of the table stream, the piece table after it.
        val header = if (password != null) rc4Header(password) else null
        // Where the piece table starts in the table stream: 0 without a password, or 104, just
        // after the RC4 header.
        val clxAt = header?.first?.size ?: 0
        // The clx is one piece table, 21 bytes in all: type byte 2, its 16-byte length, character
        // positions 0 and 40, then one 8-byte piece descriptor. The descriptor's offset 2048
        // carries the 0x40000000 flag for 8-bit text, which MS-DOC halves to byte 1024, where the
        // text was copied.
        val clx = ByteBuffer.allocate(5 + 16).order(ByteOrder.LITTLE_ENDIAN)
            .put(2).putInt(16).putInt(0).putInt(DOC_TEXT.length).putShort(0).putInt(0x40000000 or 2048).putShort(0)
        // Records where the clx starts in the table stream and its length, 21.
        main.putInt(418, clxAt).putInt(422, clx.capacity())
        var table = (header?.first ?: ByteArray(0)) + clx.array()
        var word = main.array()
        if (header != null) {
            // ByteBuffer.allocate backs the buffer with the same array word refers to, so this
            // write still reaches word before it is enciphered. Offset 14 lies in the first 68
            // bytes, which stay clear.
            main.putInt(14, clxAt)
            // The first 68 bytes of the main stream stay as written; everything after them, the
            // text included, is enciphered.
            word = rc4Streams(word, 68, header.second)
            // In the table stream the clear part is the RC4 header itself, clxAt bytes long, so
            // the header stays readable while the piece table after it is enciphered.
            table = rc4Streams(table, clxAt, header.second)
        }
        return compound(listOf("WordDocument" to word, "1Table" to table))
    }

    /** The CryptoAPI RC4 header for [password], and the password hash the block keys come from. */
    private fun rc4Header(password: String): Pair<ByteArray, ByteArray> {
        // A fresh salt for each call; the hash is SHA-1 of the salt followed by the password as
        // UTF-16LE.
        val salt = bytes(16)
        val hash = sha("SHA-1", salt, password.toByteArray(Charsets.UTF_16LE))
        val verifier = bytes(16)
        // The 16 random verifier bytes and their 20-byte SHA-1 go through one RC4 stream keyed for
        // block 0. The hash is therefore enciphered with the keystream that continues after the
        // verifier, and both must be read back in that same way.
        val sealed = rc4(hash, 0).update(verifier + sha("SHA-1", verifier))
        // The header is 104 bytes: 12 for version, flags and header size, the 32-byte header of
        // eight ints, then salt size, salt, sealed verifier, hash size and sealed hash.
        val out = ByteBuffer.allocate(104).order(ByteOrder.LITTLE_ENDIAN)
        out.putShort(4).putShort(2).putInt(0).putInt(32) // version 4.2, header of 32 bytes
        out.putInt(0x4).putInt(0).putInt(0x6801).putInt(0x8004).putInt(128).putInt(1).putInt(0).putInt(0)
        // sealed is 36 bytes: its first 16 are the verifier and the last 20 are its hash.
        out.putInt(16).put(salt).put(sealed, 0, 16).putInt(20).put(sealed, 16, 20)
        // The hash goes back along with the header so that rc4Streams can key every block from it.
        return out.array() to hash
    }

    /**
     * The block key is SHA-1 of the password hash followed by the block number, cut to its first
     * 16 bytes. A new Cipher for each block restarts the keystream.
     */
    private fun rc4(hash: ByteArray, block: Int): Cipher = Cipher.getInstance("RC4").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(sha("SHA-1", hash, le32(block)).copyOf(16), "RC4"))
    }

    /** [stream] enciphered 512 bytes a block, each block with its own key, the first [clear] bytes left as they are. */
    private fun rc4Streams(stream: ByteArray, clear: Int, hash: ByteArray): ByteArray {
        val out = stream.copyOf()
        // One pass per 512-byte block, rounded up: a 1,064-byte stream has blocks 0, 1 and 2, the
        // last one 40 bytes long.
        for (block in 0 until (stream.size + 511) / 512) {
            val from = block * 512
            // update writes the enciphered block straight into out at the same offset; RC4 leaves
            // the length unchanged.
            rc4(hash, block).update(stream, from, minOf(512, stream.size - from), out, from)
        }
        // The first clear bytes are copied back over their enciphered form. They read as written,
        // yet the keystream for block 0 still started at byte 0.
        stream.copyInto(out, 0, 0, clear)
        return out
    }

    /** [zipped] with agile protection (AES-256, SHA-512), as Word writes a password-protected file. */
    fun agileDocx(zipped: ByteArray, password: String, spins: Int = 1000): ByteArray {
        // keySalt seeds the package's per-segment IVs. passwordSalt seeds the password hash and is
        // the IV for the three key-encryptor values. fileKey is the random key the package is
        // encrypted with.
        val keySalt = bytes(16)
        val passwordSalt = bytes(16)
        val fileKey = bytes(32)
        // The password hash is SHA-512 of the salt and the UTF-16LE password. It then runs spins
        // rounds, each hashing the 4-byte round number followed by the previous hash.
        var h = sha("SHA-512", passwordSalt, password.toByteArray(Charsets.UTF_16LE))
        for (i in 0 until spins) h = sha("SHA-512", le32(i), h)
        // Each hex string becomes 8 bytes, two digits per byte. The key is SHA-512 of the spun
        // hash followed by those bytes, cut to 32 bytes for AES-256.
        fun key(block: String) = sha("SHA-512", h, block.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).copyOf(32)
        val input = bytes(16)
        // All three values share one IV, passwordSalt, but each uses its own derived key; their
        // sizes of 16, 64 and 32 bytes need no padding.
        val verifierInput = aes("CBC", key("feb1ab5af7218e97"), passwordSalt, input)
        val verifierValue = aes("CBC", key("d74d2ced0fab6838"), passwordSalt, sha("SHA-512", input))
        val keyValue = aes("CBC", key("14bb1d44831772c7"), passwordSalt, fileKey)
        // One attribute set describes both keyData and the password key encryptor: 16-byte salts
        // and blocks, 256-bit keys and 64-byte hashes.
        val attrs = "saltSize=\"16\" blockSize=\"16\" keyBits=\"256\" hashSize=\"64\" cipherAlgorithm=\"AES\" " +
            "cipherChaining=\"ChainingModeCBC\" hashAlgorithm=\"SHA512\""
        val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
            "<encryption xmlns=\"http://schemas.microsoft.com/office/2006/encryption\" " +
            "xmlns:p=\"http://schemas.microsoft.com/office/2006/keyEncryptor/password\">" +
            "<keyData $attrs saltValue=\"${b64(keySalt)}\"/><keyEncryptors>" +
            "<keyEncryptor uri=\"http://schemas.microsoft.com/office/2006/keyEncryptor/password\">" +
            "<p:encryptedKey spinCount=\"$spins\" $attrs saltValue=\"${b64(passwordSalt)}\" " +
            "encryptedVerifierHashInput=\"${b64(verifierInput)}\" encryptedVerifierHashValue=\"${b64(verifierValue)}\" " +
            "encryptedKeyValue=\"${b64(keyValue)}\"/></keyEncryptor></keyEncryptors></encryption>"
        val info = le32(0x00040004) + le32(0x40) + xml.toByteArray()
        val pkg = ByteArrayOutputStream()
        // The package starts with the plain zip length as 8 bytes, low byte first, because the
        // last segment is padded past that length.
        pkg.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(zipped.size.toLong()).array())
        // The zip is cut into 4096-byte segments, each encrypted on its own: 5,000 bytes give one
        // 4,096-byte segment and one of 904 bytes, zero-padded to 912.
        zipped.toList().chunked(4096).forEachIndexed { i, segment ->
            val iv = sha("SHA-512", keySalt, le32(i)).copyOf(16)
            pkg.write(aes("CBC", fileKey, iv, segment.toByteArray().copyOf((segment.size + 15) / 16 * 16)))
        }
        return compound(listOf("EncryptionInfo" to info, "EncryptedPackage" to pkg.toByteArray()))
    }

    /** An ODT whose content.xml is encrypted as ODF 1.2 does: PBKDF2 over SHA-256 of the password, AES-256-CBC. */
    fun encryptedOdt(password: String, iterations: Int = 1000): ByteArray {
        // The same content.xml the plain ODT carries; its size before deflating goes into the
        // manifest.
        val content = odtContent()
        // Raw deflate (nowrap true) writes no zlib header or checksum, and the content is deflated
        // before it is encrypted.
        val deflated = ByteArrayOutputStream().also { out ->
            java.util.zip.DeflaterOutputStream(out, Deflater(Deflater.DEFAULT_COMPRESSION, true)).use { it.write(content) }
        }.toByteArray()
        val salt = bytes(16)
        val iv = bytes(16)
        // The start key is SHA-256 of the password, which Kotlin's toByteArray encodes as UTF-8.
        // pbkdf2 then stretches it with the salt to 32 bytes for AES-256.
        val key = pbkdf2(sha("SHA-256", password.toByteArray()), salt, iterations)
        // Padding is 1 to 16 bytes: random bytes, then a last byte giving the count. 100 deflated
        // bytes get 12, that is 11 random bytes plus the byte 12, for 112 in all.
        val pad = 16 - deflated.size % 16
        val sealed = aes("CBC", key, iv, deflated + bytes(pad - 1) + byteArrayOf(pad.toByte()))
        val ns = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"
        // The manifest carries the IV, the SHA-256 start key, PBKDF2 with its salt and iteration
        // count, and a SHA-256 checksum over the first 1024 deflated bytes, or over all of them if
        // there are fewer.
        val manifest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest xmlns:manifest=\"$ns\">" +
            "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>" +
            "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\" manifest:size=\"${content.size}\">" +
            "<manifest:encryption-data manifest:checksum-type=\"$ns#sha256-1k\" manifest:checksum=\"${b64(sha("SHA-256", deflated.copyOf(minOf(1024, deflated.size))))}\">" +
            "<manifest:algorithm manifest:algorithm-name=\"http://www.w3.org/2001/04/xmlenc#aes256-cbc\" manifest:initialisation-vector=\"${b64(iv)}\"/>" +
            "<manifest:start-key-generation manifest:start-key-generation-name=\"http://www.w3.org/2000/09/xmldsig#sha256\" manifest:key-size=\"32\"/>" +
            "<manifest:key-derivation manifest:key-derivation-name=\"PBKDF2\" manifest:key-size=\"32\" manifest:iteration-count=\"$iterations\" manifest:salt=\"${b64(salt)}\"/>" +
            "</manifest:encryption-data></manifest:file-entry></manifest:manifest>"
        // content.xml is stored because its bytes are already deflated and encrypted; the manifest
        // is deflated as usual.
        return zip(
            listOf(MIMETYPE, "content.xml" to sealed, "META-INF/manifest.xml" to manifest.toByteArray()),
            stored = setOf("mimetype", "content.xml"),
        )
    }

    /** PBKDF2 with HMAC-SHA1 (RFC 8018) over a binary key, which the JDK's factory takes only as characters. */
    private fun pbkdf2(secret: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
        // doFinal resets the MAC after each use, so one instance serves every round.
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        // SHA-1 gives 20 bytes per block, so blocks 1 and 2 make 40 and the first 32 are kept. The
        // block number goes in as a 4-byte big-endian int.
        return (1..2).flatMap { block ->
            var u = mac.doFinal(salt + byteArrayOf(0, 0, 0, block.toByte()))
            val t = u.copyOf()
            // Each block is the XOR of iterations MACs: with 1000 iterations, the first MAC and
            // 999 more; with 1, only the first.
            repeat(iterations - 1) { u = mac.doFinal(u); for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte() }
            t.toList()
        }.take(32).toByteArray()
    }
}
