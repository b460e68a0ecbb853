/*
 * Connects the student handoff to Android: it gathers inbox PDFs into an export file, shares it or
 * sends it to the package in StudentHandoffLayout.ZOTERO_ID through a view intent, and takes in
 * handoff files that arrive by intent or from the file picker. init must run first, because
 * receive and receivePicked return false while center is null, and init builds the center once and
 * only in editions that read the handoff. Incoming content is copied to a temporary file in the
 * handoff-work cache folder, passed to the center, and deleted in a finally block. AndroidLanding
 * is the landing the center is built with: it indexes inbox PDFs by SHA-1, copies imported PDFs
 * into the inbox, and applies archives either through an open reader or directly to the sidecar
 * files.
 */
package com.bradania.zotero.handoff

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable
import androidx.core.content.FileProvider
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.archive.ArchiveFile
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.help.Guide
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.SamplePaper
import com.bradania.zotero.sync.PaperSyncGate
import com.bradania.zotero.util.displayName
import com.bradania.zotero.util.shareFiles
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** ربطُ المناولة مع زوتيرو على أندرويد: التصدير والإرسال والاستقبال. */
object StudentHandoffAndroid {

    /** إضافةٌ في قصد المناولة تطلب عرضَ الاستضافة. */
    const val EXTRA_OFFER = "com.bradania.read.extra.OFFER"

    /** The cache folder of the app's own papers: those brought onto the device and those a handoff landed. */
    const val INBOX = "inbox"

    /** مجلدُ العمل لنسخ ملفات المناولة المؤقتة. */
    private const val WORK = "handoff-work"

    /** مجلدُ ملف التصدير. */
    private const val EXPORT = "export"

    /** يمنع التهيئة أكثر من مرة. */
    @Volatile
    private var initialized = false

    /** مركزُ المناولة؛ `null` قبل [init] أو في إصدارٍ لا يقرأ المناولة. */
    @Volatile
    var center: StudentHandoffCenter? = null
        /**
         * Only init assigns the center; other code reads it and treats null as handoff being
         * unavailable.
         */
        private set

    /** وصفُ قصد فتح ملف المناولة في زوتيرو. */
    val intentPlan = IntentPlan(
        action = Intent.ACTION_VIEW,
        mimeType = "application/vnd.bradania.read+zip",
        packageName = StudentHandoffLayout.ZOTERO_ID,
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION,
        offerExtra = "com.bradania.read.extra.OFFER"
    )

    /** يُهيّئ المركز مرةً واحدة. */
    fun init(context: Context) {
        // The flag is set before the edition check, so a second call returns here even when the
        // first call built no center.
        if (initialized) return
        initialized = true
        val app = context.applicationContext
        // لا نبني المركز إن لم يكن هذا الإصدار يقرأ المناولة.
        if (!BradaniaEdition.current.readsStudentHandoff) return
        // The work-folder lambda calls mkdirs on each call, so the folder exists again even if the
        // cache was cleared in between.
        center = StudentHandoffCenter(
            app.getSharedPreferences("handoff", Context.MODE_PRIVATE),
            StudentHandoffLayout.ZOTERO_ID,
            { null },
            { AndroidLanding(app) },
            { labels(app) },
            { File(app.cacheDir, WORK).apply { mkdirs() } }
        )
    }

    /** أوراقُ صندوق الوارد للتصدير، بلا الأوراق النموذجية. */
    fun papers(context: Context): List<StudentHandoffBuilder.Paper> {
        // Guide records are looked up under filesDir, keyed by the PDF's file name without
        // extension.
        val sidecarRoot = context.filesDir
        val inbox = File(context.cacheDir, INBOX)
        // Titles come from the open-documents session, matched by absolute path; a PDF that is not
        // open falls back to its file name stem.
        val names = OpenDocumentsSession.papers.associate { it.file.absolutePath to it.title }
        val seen = HashSet<String>()
        // Only regular files ending in .pdf, in any letter case, are used; a missing inbox makes
        // listFiles return null, and that yields an empty list.
        return inbox.listFiles { f -> f.isFile && f.name.endsWith(".pdf", ignoreCase = true) }
            ?.filter { !SamplePaper.isSample(context, it) }
            ?.sortedBy { it.name }
            ?.map { pdf ->
                val raw = pdf.nameWithoutExtension
                // معرّفٌ آمن من الاسم؛ يُضاف إليه جزءٌ من الهاش عند التصادم.
                var id = if (StudentHandoffLayout.isSafeFileId(raw)) raw else StudentHandoffLayout.safeFileId(raw)
                // Sorting by name above makes collisions resolve the same way each time: the first
                // name keeps the plain id. For example, if two raw names map to the same safe id
                // "paper", the second becomes "paper-" plus the first 8 hex digits of the SHA-1 of
                // its raw name, with the prefix capped at 70 characters.
                if (!seen.add(id)) {
                    id = "${id.take(70)}-${StudentHandoffJSON.sha1(raw.toByteArray()).take(8)}"
                    seen.add(id)
                }
                // A paper without a guide record is still exported; its guide and guide timestamp
                // are null.
                val asset = StudentHandoffBuilder.guideRecordOf(sidecarRoot, raw)
                StudentHandoffBuilder.Paper(
                    fileId = id, title = names[pdf.absolutePath] ?: raw,
                    addedAtMillis = pdf.lastModified(), pdf = pdf,
                    guide = asset?.json,
                    guideUpdatedAtMillis = asset?.updatedAtMillis
                )
            } ?: emptyList()
    }

    /** يبني ملفَّ التصدير على خيط الإدخال والإخراج. */
    suspend fun exportFile(context: Context): StudentHandoffBuilder.Exported? =
        withContext(Dispatchers.IO) {
            // The export folder is created before the builder writes the file into it.
            val dir = File(context.cacheDir, EXPORT).apply { mkdirs() }
            StudentHandoffBuilder.exportFile(
                papers = papers(context), source = StudentHandoffBuilder.source,
                payload = StudentHandoffBuilder.corePayload, workDir = dir
            )
        }

    /** يُشارك الملفَّ عبر لوحة المشاركة. */
    fun share(context: Context, file: File) =
        shareFiles(context, listOf(file), "application/vnd.bradania.read+zip")

    /** هل زوتيرو مثبّتٌ على هذا الجهاز؟ */
    fun isZoteroInstalled(context: Context): Boolean = try {
        // getPackageInfo throws NameNotFoundException when the package is absent, and that is the
        // only signal used here.
        context.packageManager.getPackageInfo(StudentHandoffLayout.ZOTERO_ID, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /** قصدُ فتح الملف في زوتيرو عبر مزوّد الملفات. */
    fun handoffIntent(context: Context, file: File): Intent =
        handoffIntent(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))

    /** قصدُ فتح العنوان في زوتيرو حسب [intentPlan]. */
    fun handoffIntent(uri: Uri): Intent {
        val plan = intentPlan
        // Data and type are set in one call because setData alone clears the type and setType
        // alone clears the data.
        return Intent(plan.action)
            .setDataAndType(uri, plan.mimeType)
            .setPackage(plan.packageName)
            .addFlags(plan.flags)
            .putExtra(plan.offerExtra, true)
    }

    /** يُرسل الملف إلى زوتيرو؛ `false` إن لم يكن مثبّتاً أو تعذّر الفتح. */
    fun sendToZotero(context: Context, file: File): Boolean {
        // The install check comes first; any exception from startActivity, such as a missing
        // activity, becomes false.
        if (!isZoteroInstalled(context)) return false
        return runCatching {
            context.startActivity(handoffIntent(context, file))
            true
        }.getOrDefault(false)
    }

    /** صفحةُ زوتيرو على الموقع بلغة المستخدم. */
    fun zoteroPageUrl(locale: Locale): String =
        "https://reader-site.example${Guide.langPath(Guide.siteLang(locale))}/zotero/"

    /** عرضٌ أو إرسالٌ بنوع المناولة أو باسمٍ ينتهي بلاحقتها. */
    fun isHandoffIntent(action: String?, type: String?, displayName: String?): Boolean {
        // Only view and send actions can carry a handoff; anything else is rejected before the
        // type or name is checked.
        if (action != Intent.ACTION_VIEW && action != Intent.ACTION_SEND) return false
        if (type == "application/vnd.bradania.read+zip") return true
        // Lower-casing with Locale.ROOT avoids locale-specific case rules, so "Notes.RECTOLYREAD"
        // matches in every locale.
        return displayName?.lowercase(Locale.ROOT)?.endsWith(".rectolyread") == true
    }

    /** يستقبل ملفَّ المناولة من قصد عرضٍ أو إرسال؛ `false` إن لم يكن قصدَ مناولة. */
    suspend fun receive(context: Context, intent: Intent?): Boolean {
        // With no center, a real handoff intent is reported as not handled.
        val center = center ?: return false
        intent ?: return false

        // A view intent carries the URI in its data, a send intent carries it in EXTRA_STREAM; an
        // extra that is not a Uri gives null and the method returns false.
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        } ?: return false

        val resolver = context.contentResolver
        // If the display-name lookup fails, the name is empty, so only the MIME type can mark the
        // intent as a handoff.
        val name = runCatching { resolver.displayName(uri, "") }.getOrDefault("")
        if (!isHandoffIntent(intent.action, intent.type, name)) return false

        // نسخةُ عملٍ على القرص تُحذف بعد الاستقبال.
        val copy = withContext(Dispatchers.IO) { copyIn(resolver, uri, context) }
        // A failed copy is still counted as handled: the center's fileProblem flag is set, and
        // true is returned because the intent was a handoff.
        if (copy == null) {
            center.fileProblem = true
            return true
        }
        try {
            // The offer flag defaults to false when the sender omitted EXTRA_OFFER.
            center.receiveFile(copy, intent.getBooleanExtra(EXTRA_OFFER, false))
        } finally {
            // Deletion runs even if receiveFile throws, and the exception still propagates to the
            // caller.
            withContext(Dispatchers.IO) { copy.delete() }
        }
        return true
    }

    /** يستقبل ملفاً اختاره المستخدم من منتقي الملفات؛ `false` لاسمٍ ليس لملف مناولة. */
    suspend fun receivePicked(context: Context, name: String, bytes: ByteArray): Boolean {
        val center = center ?: return false
        // Picked files are checked by the center's own name rule, not by isHandoffIntent.
        if (!center.isHandoffFileName(name)) return false

        val copy = withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, WORK).apply { mkdirs() }
            // A random UUID name keeps concurrent receives from writing the same work file.
            val fileName = "${UUID.randomUUID()}.rectolyread"
            File(dir, fileName).apply { writeBytes(bytes) }
        }
        try {
            // A picked file never carries an offer, so false is always passed.
            center.receiveFile(copy, false)
        } finally {
            withContext(Dispatchers.IO) { copy.delete() }
        }
        return true
    }

    /** ينسخ المحتوى إلى ملف عمل، ويُعيد `null` عند تعذّر القراءة. */
    private fun copyIn(resolver: ContentResolver, uri: Uri, context: Context): File? =
        runCatching {
            val dir = File(context.cacheDir, WORK).apply { mkdirs() }
            val copy = File(dir, "${UUID.randomUUID()}.rectolyread")
            // A null stream returns null from copyIn directly; any thrown exception also becomes
            // null through getOrNull.
            val input = resolver.openInputStream(uri) ?: return null
            input.use { stream ->
                FileOutputStream(copy).use { stream.copyTo(it) }
            }
            copy
        }.getOrNull()

    /**
     * Maps field keys to localized strings, plus the note title and summary, for the importer.
     */
    private fun labels(context: Context) = StudentHandoffImporter.Labels(
        mapOf(
            "question" to context.getString(R.string.ai_cards_field_question),
            "method" to context.getString(R.string.ai_cards_field_method),
            "data" to context.getString(R.string.ai_cards_field_data),
            "findings" to context.getString(R.string.ai_cards_field_findings),
            "limitations" to context.getString(R.string.ai_cards_field_limitations)
        ),
        context.getString(R.string.handoff_note_title),
        context.getString(R.string.handoff_note_summary)
    )

    /** يضع الأوراق المستوردة في صندوق الوارد ويطبّق عليها الأرشيف. */
    class AndroidLanding(private val context: Context) : StudentHandoffImporter.Landing {

        // Each access builds a new File and calls mkdirs, so the inbox is recreated if it was
        // removed.
        private val inbox: File get() = File(context.cacheDir, INBOX).also { it.mkdirs() }

        /** أوراق صندوق الوارد بهاشها؛ أول ورقةٍ تفوز عند التكرار. */
        override fun localBySha1(): Map<String, StudentHandoffImporter.Placed> {
            // LinkedHashMap keeps file-name order, and putIfAbsent keeps the first PDF for a
            // repeated hash.
            val map = LinkedHashMap<String, StudentHandoffImporter.Placed>()
            val files = inbox.listFiles { f -> f.isFile && f.name.endsWith(".pdf", ignoreCase = true) } ?: emptyArray()
            for (pdf in files.sortedBy { it.name }) {
                if (SamplePaper.isSample(context, pdf)) continue
                // A PDF whose hash cannot be computed is skipped rather than failing the whole
                // index.
                val hash = runCatching { StudentHandoffJSON.sha1(pdf) }.getOrNull() ?: continue
                map.putIfAbsent(hash, StudentHandoffImporter.Placed(pdf.nameWithoutExtension, pdf))
            }
            return map
        }

        override fun place(fileId: String, title: String, pdf: File): StudentHandoffImporter.Placed {
            // If "abc.pdf" exists, the target becomes "abc-" plus the first 8 characters of a
            // random UUID, followed by ".pdf". The returned Placed carries that new stem, so it
            // can differ from fileId.
            var target = File(inbox, "$fileId.pdf")
            // اسمٌ جديد إن كان الملف موجوداً.
            if (target.exists()) {
                target = File(inbox, "$fileId-${UUID.randomUUID().toString().take(8)}.pdf")
            }
            pdf.copyTo(target, overwrite = true)
            return StudentHandoffImporter.Placed(target.nameWithoutExtension, target)
        }

        // Returns the raw sidecar bytes, or null when no sidecar file exists.
        override fun existingAnnotations(placed: StudentHandoffImporter.Placed): ByteArray? =
            AnnotationSidecarStore.sidecarFor(placed.pdf).takeIf { it.isFile }?.readBytes()

        /** يطبّق عبر القارئ المفتوح إن وُجد، وإلا على الملفات الجانبية مباشرة. */
        override suspend fun apply(
            placed: StudentHandoffImporter.Placed,
            archive: ByteArray,
            annotations: Boolean,
            ink: Boolean
        ): Boolean {
            val target = placed.pdf
            // The first lambda hands the archive to an open reader's importArchive; the second
            // writes to the sidecar stores on the IO dispatcher.
            val applied = PaperSyncGate.whileClosed(
                target,
                { paper -> paper.importArchive(archive, annotations, ink, false) },
                {
                    withContext(Dispatchers.IO) {
                        if (annotations) {
                            // The settings object turns off binding ({"bindToZotero": false}) and
                            // is passed as UTF-8 JSON bytes.
                            val settings = JSONObject().put("bindToZotero", false).toString()
                                .toByteArray(Charsets.UTF_8)
                            AnnotationSidecarStore(target).update { current ->
                                BradaniaCore.archiveApply(current, archive, settings)
                                    ?: error("not a readable archive")
                            }
                        }
                        if (ink) {
                            // Ink is taken out of the same archive and merged with the current ink
                            // sidecar.
                            val inkBytes = ArchiveFile.inkBytes(archive)
                            InkSidecarStore(target).update { current ->
                                BradaniaCore.mergeInk(current, inkBytes)
                            }
                        }
                        true
                    }
                }
            )
            // When the outcome is LEFT_TO_READER, the failure is logged with the paper's stem and
            // false is returned, whatever ok says.
            if (applied.outcome == PaperSyncGate.Outcome.LEFT_TO_READER) {
                DiagnosticLog.recordFailure(
                    "handoff", "a reader has the paper and did not take it",
                    target.nameWithoutExtension
                )
                return false
            }
            return applied.ok
        }

        // Adding the paper to the session also lets papers() use this title in later exports.
        override fun landed(placed: StudentHandoffImporter.Placed, title: String) {
            OpenDocumentsSession.add(
                OpenPaper(placed.pdf, null, null, title)
            )
        }
    }

    /** وصفُ قصد المناولة. */
    data class IntentPlan(
        val action: String,
        val mimeType: String,
        val packageName: String,
        val flags: Int,
        val offerExtra: String
    )
}
