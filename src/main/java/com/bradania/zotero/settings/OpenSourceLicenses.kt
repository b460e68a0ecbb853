/*
 * Lists third-party components with their license names, links and license texts, and shows them
 * in a scrollable dialog opened from a settings row. LICENSED_COMPONENTS is the only source the
 * dialog uses. Each time the dialog opens, it reads the asset files of every component once into a
 * map keyed by component. Each entry then renders the component's name, its license and link, and
 * the text stored for it. licenseText reads each asset through the application context's
 * AssetManager and joins whatever it could read.
 */
package com.bradania.zotero.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.zotero.R
import com.bradania.zotero.ui.HorizontalDivider
import com.bradania.zotero.ui.LicensedModels

/**
 * Button content with a RowScope receiver, shaped for the content slot of a TextButton.
 */
internal val openSourceAccountDoneLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.account_done))
}

/**
 * Third-party components listed on the open source licenses screen, each with the asset files
 * holding its license texts ([LicensedComponent.assets]).
 */
internal val LICENSED_COMPONENTS = listOf(
    LicensedComponent(
        name = "PDFium",
        license = "BSD 3-Clause License",
        url = "https://pdfium.googlesource.com/pdfium/",
        assets = listOf("licenses/pdfium-LICENSE.txt"),
    ),
    LicensedComponent(
        name = "PdfiumAndroid",
        license = "Apache License 2.0",
        url = "https://github.com/johngray1965/PdfiumAndroid",
        assets = listOf("licenses/pdfiumandroid-LICENSE.txt"),
    ),
    LicensedComponent(
        name = "OkHttp",
        license = "Apache License 2.0",
        url = "https://square.github.io/okhttp/",
        assets = listOf("licenses/apache-2.0.txt"),
    ),
    LicensedComponent(
        name = "ZXing Core",
        license = "Apache License 2.0",
        url = "https://github.com/zxing/zxing",
        assets = listOf("licenses/apache-2.0.txt"),
    ),
    LicensedComponent(
        name = "AndroidX, Jetpack Compose, Kotlin coroutines",
        license = "Apache License 2.0",
        url = "https://developer.android.com/jetpack/androidx",
        assets = listOf("licenses/apache-2.0.txt"),
    ),
    LicensedComponent(
        name = "Swift runtime, swift-corelibs-foundation",
        license = "Apache License 2.0 with Runtime Library Exception",
        url = "https://swift.org",
        assets = listOf("licenses/swift-LICENSE.txt"),
    ),
    LicensedComponent(
        name = "libc++ (LLVM)",
        license = "Apache License 2.0 with LLVM Exceptions",
        url = "https://libcxx.llvm.org",
        assets = listOf("licenses/libcxx-LICENSE.txt"),
    ),
    LicensedComponent(
        name = "ICU",
        license = "Unicode License v3",
        url = "https://icu.unicode.org",
        assets = listOf("licenses/icu-LICENSE.txt"),
    ),
    LicensedComponent(
        name = "ML Kit (digital ink and text recognition)",
        license = "Google APIs Terms of Service, with the third-party notices of its package",
        url = "https://developers.google.com/ml-kit/terms",
        assets = listOf("licenses/mlkit-third-party-LICENSES.txt"),
    ),
    LicensedComponent(
        name = "Sentry for Android",
        license = "MIT License",
        url = "https://github.com/getsentry/sentry-java",
        assets = listOf(
            "licenses/sentry-LICENSE.txt",
            "licenses/sentry-THIRD-PARTY-NOTICES.md",
        ),
    ),
    LicensedComponent(
        name = "TelemetryDeck Kotlin SDK",
        license = "MIT License",
        url = "https://github.com/TelemetryDeck/KotlinSDK",
        assets = listOf("licenses/telemetrydeck-LICENSE.txt"),
    ),
    LicensedComponent(
        name = "ONNX Runtime",
        license = "MIT License",
        url = "https://github.com/microsoft/onnxruntime",
        assets = listOf("licenses/onnxruntime-LICENSE.txt"),
    ),
    LicensedComponent(
        name = "all-MiniLM-L6-v2 (sentence-transformers)",
        license = "Apache License 2.0",
        url = "https://huggingface.co/sentence-transformers/all-MiniLM-L6-v2",
        assets = listOf(
            "embedding/all-MiniLM-L6-v2/NOTICE.txt",
            "licenses/apache-2.0.txt",
        ),
    ),
    LicensedComponent(LicensedModels.LLAMA_CPP),
    LicensedComponent(LicensedModels.LLAMA_CPP_THIRD_PARTY),
    LicensedComponent(LicensedModels.TRANSLATION_MODEL),
    LicensedComponent(LicensedModels.EMBEDDING_MODEL),
)

@Composable
fun OpenSourceLicensesRow() {
    // Destructured state: reading dialogVisible during composition subscribes the row to it, and
    // setDialogVisible writes it.
    val (dialogVisible, setDialogVisible) = remember { mutableStateOf(false) }

    // selectable with selected = false gives the row click handling and click semantics but no
    // selected state.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(
                selected = false,
                onClick = { setDialogVisible(true) },
            )
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.settings_open_source_licenses),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.primary,
        )
    }

    // The dialog is composed only while visible, so its remembered license map is built again each
    // time it opens.
    if (dialogVisible) {
        OpenSourceLicensesDialog(onClose = { setDialogVisible(false) })
    }
}

@Composable
private fun OpenSourceLicensesDialog(onClose: () -> Unit) {
    // Reading assets needs only the application context, and that is the context the loader below
    // captures.
    val context = LocalContext.current.applicationContext
    // Built with no key during the dialog's first composition, so every asset is read on the main
    // thread before the dialog first draws. Assets shared by several components are read again for
    // each one: licenses/apache-2.0.txt is opened separately for each of the four literal entries
    // that list it.
    val licenses = remember {
        LICENSED_COMPONENTS.associateWith { component -> licenseText(context, component) }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // maxHeight from this scope caps the surface at 90% of the available height, next to a
        // 640dp width cap.
        BoxWithConstraints {
            Surface(
                modifier = Modifier
                    .padding(16.dp)
                    .widthIn(max = 640.dp)
                    .heightIn(max = maxHeight * .9f),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.background,
                tonalElevation = 2.dp,
            ) {
                Column {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.settings_open_source_licenses),
                            modifier = Modifier
                                .weight(1f)
                                .semantics { heading() },
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // This close button uses a "✕" glyph rather than a text label. Back and
                        // taps outside the dialog also reach onClose through onDismissRequest.
                        TextButton(onClick = onClose) {
                            Text("✕")
                        }
                    }

                    Column(
                        Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                    ) {
                        // Dividers are placed only between entries, never before the first one.
                        LICENSED_COMPONENTS.forEachIndexed { index, component ->
                            if (index > 0) HorizontalDivider(Modifier.padding(vertical = 12.dp))
                            Text(
                                text = component.name,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.semantics { heading() },
                            )
                            Text(
                                text = "${component.license} · ${component.url}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // orEmpty covers a missing key. A component whose assets all failed
                            // maps to an empty string and shows only its name and license line.
                            // With two assets where only the second opens, that text appears
                            // alone, because joinToString adds no separator around a single
                            // element.
                            Text(
                                text = licenses[component].orEmpty(),
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

// Joins the trimmed texts of all readable license assets; unreadable ones are skipped.
private fun licenseText(context: Context, component: LicensedComponent): String = component.assets
    .mapNotNull { asset ->
        runCatching { context.assets.open(asset).bufferedReader().use { it.readText().trim() } }
            .getOrNull()
    }
    .joinToString("\n\n")
