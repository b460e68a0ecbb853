/*
 * Lets Compose code read a file's page labels, which load in the background.
 */
@file:JvmName("PageLabelsKt")

package com.bradania.zotero.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import java.io.File

/**
 * Returns NONE until loading finishes, and reloads when the file changes.
 */
@Composable
fun rememberPageLabels(file: File): PageLabels =
    produceState(PageLabels.NONE, file) { value = PageLabels.of(file) }.value
