package com.bradania.zotero.ai

import android.content.Context
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/** Android wiring for Paper Cards: the local device cache + the keeper. */
object AndroidPaperCards {

    /** The on-device Paper Card cache in the active account's files directory. */
    fun localStore(context: Context): PaperCardLocalStore =
        PaperCardLocalStore.at(File(AccountStore.filesDir(context.applicationContext, AccountStore.activeIdOrAnonymous), "paper-cards"))

    /** The keeper: writes a kept card through the Android sidecar writer and the device cache. */
    fun keeper(context: Context): PaperCardSidecar.Keeper =
        PaperCardSidecar.Keeper(AndroidPaperCardSidecar(AndroidPaperCardPush.queue(context)), localStore(context))
}
