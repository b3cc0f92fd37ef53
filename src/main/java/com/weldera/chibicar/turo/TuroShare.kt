package com.weldera.chibicar.turo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hand a PDF or a line of text to whatever app the user picks. Always a chooser, we never decide
 * where a document goes. Never throws: failures are reported as false.
 */
object TuroShare {

    /** FileProvider authority for this app's Turo files. */
    fun authority(c: Context): String = "${c.packageName}.turo.files"

    /** True when a chooser was handed over. */
    fun pdf(c: Context, f: File, title: String): Boolean = try {
        // Throws for a file outside the provider's configured paths, which ends up as false below.
        val uri: Uri = FileProvider.getUriForFile(c, authority(c), f)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant covers only data and clip URIs, not extras, so without this the receiving
        // app could not open the stream.
        send.clipData = ClipData.newRawUri(title, uri)
        // Outside an activity, starting one needs a new task.
        c.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Throwable) {
        false
    }

    /** Copy text to the clipboard. True when it landed. */
    fun copy(c: Context, label: String, text: String): Boolean = try {
        val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        true
    } catch (_: Throwable) {
        false
    }
}
