package com.bradania.zotero.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.bradania.zotero.R

// Keyed composable lambda singletons shared by the reader screen.
internal object `ComposableSingletons$ReaderScreenKt` {
    /**
     * The first argument is the key the runtime uses to identify this lambda, and it matches the
     * number in the property name, so keep keys unique within this object. Passing false leaves
     * the instance untracked, which holds only while the block captures no outer state.
     */
    internal val `lambda$-3029345`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-3029345, false, @Composable { it: RowScope ->
            Text(stringResource(R.string.common_ok))
        }) as @Composable RowScope.() -> Unit

    /**
     * The cast hands callers the plain composable function type. The RowScope receivers above and
     * below fit slots such as Material3 button content.
     */
    internal val `lambda$-1072458549`: @Composable () -> Unit =
        composableLambdaInstance(-1072458549, false, @Composable {
            // The second argument is the content description, so accessibility services announce
            // this localized label. stringResource reads it during composition, so a configuration
            // change shows new text.
            Icon(Icons.Outlined.ViewSidebar, stringResource(R.string.reader_sidebar_toggle))
        }) as @Composable () -> Unit

    internal val `lambda$1817172597`: @Composable () -> Unit =
        composableLambdaInstance(1817172597, false, @Composable {
            Icon(Icons.AutoMirrored.Outlined.Undo, stringResource(R.string.reader_undo))
        }) as @Composable () -> Unit

    internal val `lambda$854567582`: @Composable () -> Unit =
        composableLambdaInstance(854567582, false, @Composable {
            Icon(Icons.AutoMirrored.Outlined.Redo, stringResource(R.string.reader_redo))
        }) as @Composable () -> Unit

    internal val `lambda$-754262948`: @Composable () -> Unit =
        composableLambdaInstance(-754262948, false, @Composable {
            Icon(Icons.Outlined.Search, stringResource(R.string.reader_find))
        }) as @Composable () -> Unit

    internal val `lambda$-2137935177`: @Composable () -> Unit =
        composableLambdaInstance(-2137935177, false, @Composable {
            Icon(Icons.Outlined.Sync, stringResource(R.string.reader_sync))
        }) as @Composable () -> Unit

    internal val `lambda$1135444472`: @Composable () -> Unit =
        composableLambdaInstance(1135444472, false, @Composable {
            Text(stringResource(R.string.reader_import_archive))
        }) as @Composable () -> Unit

    internal val `lambda$-1847811873`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1847811873, false, @Composable { it: RowScope ->
            Text(stringResource(R.string.reader_import_apply))
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$607599517`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(607599517, false, @Composable { it: RowScope ->
            Text(stringResource(R.string.reader_cancel))
        }) as @Composable RowScope.() -> Unit

    /**
     * Only this label and the exporting label set labelLarge explicitly.
     */
    internal val `lambda$-276284038`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-276284038, false, @Composable { it: RowScope ->
            Text(stringResource(R.string.reading_unavailable_document), style = MaterialTheme.typography.labelLarge)
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$-319645726`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-319645726, false, @Composable { it: RowScope ->
            Text(stringResource(R.string.reader_keep_local))
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$236415883`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(236415883, false, @Composable { it: RowScope ->
            Text(stringResource(R.string.reader_ink_erasure_apply))
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$-575192668`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-575192668, false, @Composable { it: RowScope ->
            Text(stringResource(R.string.reader_exporting), style = MaterialTheme.typography.labelLarge)
        }) as @Composable RowScope.() -> Unit
}
