/*
 * Stands in for the native core library `bradania_jni` (libbradania_jni.so) that
 * com.bradania.zotero.core.BradaniaCore, com.bradania.zotero.pdf.PdfiumProbe and
 * com.bradania.zotero.pdf.SoftDarkProbe load.
 *
 * Each JNI entry point is a thin shim: it hands its arguments on, unchanged, to the static
 * method of the same name and signature on bradania.jni.Core (stubs/bradania/jni/Core.kt),
 * where the work is done. FindClass from a native method uses the class loader of the class
 * that declared it, so the call lands in the same class loader (Robolectric's sandbox under
 * tests). Portable C only: built by the Maven build with gcc on Arm64 and x86-64 Linux.
 */
#include <jni.h>

#define TARGET "bradania/jni/Core"

/* The static method `name` of the target class, or NULL with a Java exception pending. */
static jmethodID target(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, TARGET);
    if (*cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* One entry point of `owner` returning `ret`, forwarded with CallStatic<kind>Method. */
#define FORWARD(owner, ret, kind, name, sig, params, ...)                                   \
    JNIEXPORT ret JNICALL Java_com_bradania_zotero_##owner##_##name params {               \
        jclass cls;                                                                        \
        jmethodID m = target(env, &cls, #name, sig);                                       \
        if (m == NULL) return (ret)0;                                                      \
        return (ret)(*env)->CallStatic##kind##Method(env, cls, m, __VA_ARGS__);            \
    }

#define VOID_FORWARD(owner, name, sig, params, ...)                                         \
    JNIEXPORT void JNICALL Java_com_bradania_zotero_##owner##_##name params {              \
        jclass cls;                                                                        \
        jmethodID m = target(env, &cls, #name, sig);                                       \
        if (m == NULL) return;                                                             \
        (*env)->CallStaticVoidMethod(env, cls, m, __VA_ARGS__);                            \
    }

#define P(...) (JNIEnv *env, jclass self, __VA_ARGS__)

/* byte[] in, byte[] out: one, two or three byte arrays. */
#define BYTES1(name) FORWARD(core_BradaniaCore, jbyteArray, Object, name, "([B)[B", P(jbyteArray a), a)
#define BYTES2(name) FORWARD(core_BradaniaCore, jbyteArray, Object, name, "([B[B)[B", P(jbyteArray a, jbyteArray b), a, b)
#define BYTES3(name) \
    FORWARD(core_BradaniaCore, jbyteArray, Object, name, "([B[B[B)[B", P(jbyteArray a, jbyteArray b, jbyteArray c), a, b, c)

/* ----- annotation documents ----- */
BYTES1(nativeAnnotationsEmpty)
BYTES1(nativeAnnotationsLoad)
BYTES2(nativeAnnotationsAdd)
BYTES2(nativeAnnotationsDelete)
BYTES2(nativeAnnotationsRestore)
BYTES1(nativeAnnotationsAnchors)
BYTES2(nativeAnnotationsSetAnchors)
BYTES2(nativeAnnotationsSetGlyphs)
BYTES2(nativeAnnotationsTakeOutMarginStamps)
BYTES2(nativeAnnotationsReanchor)
BYTES2(nativeAnnotationsUpdateText)
BYTES2(nativeAnnotationsUpdateGeometry)
BYTES3(nativeAnnotationsRevert)
BYTES2(nativeAnnotationsRename)
BYTES2(nativeAnnotationsSetColor)
BYTES2(nativeAnnotationsMoveSticky)
BYTES3(nativeAnnotationsResolve)
BYTES3(nativeArchiveMake)
BYTES3(nativeArchiveApply)

/* ----- ink documents ----- */
BYTES1(nativeInkEmpty)
BYTES1(nativeInkLoad)
BYTES2(nativeInkAddStroke)
BYTES2(nativeInkRemoveStroke)
BYTES2(nativeInkSetZoteroKeys)
BYTES2(nativeInkAddReadingStroke)
BYTES2(nativeInkRewriteReadingBucket)
BYTES2(nativeInkSetReadingState)
BYTES2(nativeInkFoldReadingState)
BYTES2(nativeInkSetPaperCard)
BYTES2(nativeInkSetNoteStrokes)
BYTES2(nativeInkRetireNotes)
BYTES2(nativeInkWithoutNotes)
BYTES2(nativeMergeInk)
BYTES2(nativeMergeInkRound)
BYTES2(nativeInkSameContent)
BYTES1(nativeInkIdentityPolicy)
BYTES1(nativeInkFoldGenerations)
BYTES1(nativeInkWrittenBasis)
BYTES1(nativeInkPlace)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeInkSchema, "()[B", (JNIEnv *env, jclass self), NULL)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeUlid, "()[B", (JNIEnv *env, jclass self), NULL)

/* ----- the library server's wire and the sync round ----- */
BYTES1(nativeZoteroAnnotationsDecode)
BYTES1(nativeZoteroInkDecode)
BYTES1(nativeZoteroInkWrite)
BYTES1(nativeZoteroInkPatch)
BYTES2(nativeSyncMergeRemote)
BYTES2(nativeSyncPlanDeletes)
BYTES1(nativeSyncPendingPushes)
BYTES2(nativeSyncCreateBody)
BYTES2(nativeSyncUpdateBody)
BYTES2(nativeSyncApply)

/* ----- translation (instance methods of the object: `self` is its INSTANCE) and reading ----- */
BYTES1(nativeTranslationKey)
BYTES2(nativeTranslationShareMerge)
BYTES1(nativeReadingPrepare)
BYTES2(nativeReadingAudit)
BYTES1(nativeReadingEndnoteIds)

/* ----- the PDF processor ----- */
FORWARD(core_BradaniaCore, jlong, Long, nativePdfOpen, "([B)J", P(jbyteArray bytes), bytes)
FORWARD(core_BradaniaCore, jlong, Long, nativePdfOpenPath, "([B)J", P(jbyteArray path), path)
FORWARD(core_BradaniaCore, jlong, Long, nativePdfOpenFd, "(I)J", P(jint fd), fd)
FORWARD(core_BradaniaCore, jint, Int, nativePdfPageCount, "(J)I", P(jlong h), h)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativePdfPageGlyphs, "(JI)[B", P(jlong h, jint page), h, page)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativePdfGlyphRuns, "(JI[B)[B", P(jlong h, jint page, jbyteArray rects), h, page, rects)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativePdfEmbeddedStructure, "(JI)[B", P(jlong h, jint pages), h, pages)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativePdfPageArtifacts, "(JI)[B", P(jlong h, jint page), h, page)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativePdfFontNames, "(JII)[B", P(jlong h, jint pages, jint names), h, pages, names)
VOID_FORWARD(core_BradaniaCore, nativePdfClose, "(J)V", P(jlong h), h)

/* ----- line records ----- */
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeLinesAssemble, "(JI)[B", P(jlong h, jint page), h, page)
FORWARD(core_BradaniaCore, jlong, Long, nativeLinesOpen, "(JI[B)J", P(jlong pdf, jint page, jbyteArray table), pdf, page, table)
FORWARD(core_BradaniaCore, jlong, Long, nativeLinesRestate, "(J[B)J", P(jlong source, jbyteArray table), source, table)
FORWARD(core_BradaniaCore, jint, Int, nativeLinesCount, "(J)I", P(jlong h), h)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeLinesUnits, "(JI)[B", P(jlong h, jint row), h, row)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeLinesUnitsRange, "(JII)[B", P(jlong h, jint first, jint count), h, first, count)
FORWARD(core_BradaniaCore, jint, Int, nativeLinesCall, "(JI[I)I", P(jlong h, jint predicate, jintArray args), h, predicate, args)
FORWARD(core_BradaniaCore, jdouble, Double, nativeLinesCallF64, "(JI[I[D)D",
        P(jlong h, jint predicate, jintArray args, jdoubleArray reals), h, predicate, args, reals)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeLinesSpacing, "(J[I)[B", P(jlong h, jintArray codes), h, codes)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeLinesCallRows, "(JI[I)[B", P(jlong h, jint predicate, jintArray args), h, predicate, args)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeLinesLearnBands, "(J[I)[B", P(jlong h, jintArray args), h, args)
FORWARD(core_BradaniaCore, jbyteArray, Object, nativeLinesMarkPieces, "(J[ID)[B", P(jlong h, jintArray args, jdouble body), h, args, body)
VOID_FORWARD(core_BradaniaCore, nativeLinesClose, "(J)V", P(jlong h), h)

/* ----- pdf/PdfiumProbe and pdf/SoftDarkProbe: the PDFBox-backed pdfium replacement hands out
 * page handles only, so what a page paints is read; the probes that need a text page's or a
 * document's handle are never reached and have no entry here; soft dark gets no page objects. ----- */
FORWARD(pdf_PdfiumProbe, jboolean, Boolean, nativeAvailable, "()Z", (JNIEnv *env, jclass self), NULL)
FORWARD(pdf_PdfiumProbe, jfloatArray, Object, nativePaintedRects, "(J)[F", P(jlong page), page)
FORWARD(pdf_SoftDarkProbe, jfloatArray, Object, nativePageObjects, "(J)[F", P(jlong page), page)
