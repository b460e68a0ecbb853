package com.bradania.zotero.diagnostics

import android.os.Build
import java.util.Locale

// Identifies the sending device for a report: the platform, the user-visible Android
// version, and the locale code.
fun androidDiagnosticSender(locale: Locale): DiagnosticUpload.Sender =
    DiagnosticUpload.Sender(
        platform = "android",
        os = "Android ${Build.VERSION.RELEASE}",
        locale = DiagnosticUpload.localeCode(locale),
    )
