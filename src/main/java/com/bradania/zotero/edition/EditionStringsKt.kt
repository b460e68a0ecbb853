@file:JvmName("EditionStringsKt")

package com.bradania.zotero.edition

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/** Edition-aware [stringResource]. */
@Composable
@ReadOnlyComposable
fun editionStringResource(
    @StringRes id: Int,
): String = stringResource(EditionStrings.resolve(LocalContext.current, id))

/** Edition-aware [stringResource] with format arguments. */
@Composable
@ReadOnlyComposable
fun editionStringResource(
    @StringRes id: Int,
    vararg formatArgs: Any,
): String = stringResource(EditionStrings.resolve(LocalContext.current, id), *formatArgs)

/** Edition-aware [getString]. */
fun Context.editionString(
    @StringRes id: Int,
    vararg formatArgs: Any,
): String = getString(EditionStrings.resolve(this, id), *formatArgs)
