// Stand-in for ML Kit Translation (com.google.mlkit:translate), which no registry here serves:
// only the members the app calls. No language pack exists here, so every language tag maps to
// none and a translator always fails; the app reads that as "the system translator is not
// available" and never downloads a pack.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.sdkinternal.ModelType

/** ML Kit's language codes. */
object TranslateLanguage {
    /** The ML Kit language for a BCP-47 tag; none here, since no pack can be had. */
    @JvmStatic
    fun fromLanguageTag(tag: String): String? = null
}

/** A downloadable language pack. */
class TranslateRemoteModel private constructor(language: String) :
    RemoteModel(language, null, ModelType.TRANSLATE) {
    /** Builds the pack for one language. */
    class Builder(private val language: String) {
        fun build(): TranslateRemoteModel = TranslateRemoteModel(language)
    }
}

/** The options of one translator: its source and target languages. */
class TranslatorOptions private constructor() {
    /** Collects the language pair. */
    class Builder {
        fun setSourceLanguage(language: String): Builder = this
        fun setTargetLanguage(language: String): Builder = this
        fun build(): TranslatorOptions = TranslatorOptions()
    }
}

/** One translator for a language pair. */
interface Translator : AutoCloseable {
    /** Translates [text]; fails here, since no pack is installed. */
    fun translate(text: String): Task<String>
    override fun close()
}

/** The entry point handing out translators. */
object Translation {
    /** A translator that reports the pack as unavailable on every call. */
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        override fun translate(text: String): Task<String> =
            Tasks.forException(MlKitException("no translation pack on this device", MlKitException.UNAVAILABLE))
        override fun close() {}
    }
}
