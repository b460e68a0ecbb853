package com.bradania.zotero.rename

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import com.bradania.zotero.ui.BradaniaTheme
import com.bradania.zotero.util.displayName

/** Share/open-with target that renames one incoming PDF. */
class RenamePdfActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = incomingUri()
        val name = uri?.let { displayName(contentResolver, it, DEFAULT_NAME) } ?: DEFAULT_NAME
        setContent { BradaniaTheme { RenamePdfScreen(uri, name) { finish() } } }
    }

    private fun incomingUri(): Uri? = when (intent?.action) {
        Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        Intent.ACTION_VIEW -> intent.data
        else -> null
    }

    private companion object {
        const val DEFAULT_NAME = "paper.pdf"
    }
}
