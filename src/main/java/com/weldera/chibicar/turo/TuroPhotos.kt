package com.weldera.chibicar.turo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

// Takes camera output in and turns it into stamped photos in the store.
class TuroPhotos(private val app: Context, private val store: TuroStore) {

    companion object {
        // Longest edge of a stamped photo.
        const val MAX_PX = 2048

        // Paints the stamp lines onto a band at the bottom of the photo.
        fun draw(b: Bitmap, lines: List<String>) {
            val c = Canvas(b)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                isFakeBoldText = true
                // About 1/48th of the long edge.
                textSize = Math.max(b.width, b.height) / 48f
            }

            // Shrinks to fit rather than running off the edge.
            val widest = lines.maxOf { paint.measureText(it) }
            // This leaves a 3% margin on each side. For example, a 2000 px line on a 1536 px wide
            // photo scales the text by 1443.84/2000, about 0.72.
            val maxW = b.width * 0.94f
            if (widest > maxW) paint.textSize *= maxW / widest

            // These follow the text size after any shrink. With 40 px text and three lines, pad is
            // 24, line height 54 and band height 186.
            val pad = paint.textSize * 0.6f
            val lineH = paint.textSize * 1.35f
            val blockH = lineH * lines.size + pad

            // A dark translucent band behind the text.
            val top = b.height - blockH
            // ARGB with alpha 0xB0, about 69% opaque black.
            val band = Paint().apply { color = 0xB0000000.toInt() }

            c.drawRect(0f, top, b.width.toFloat(), b.height.toFloat(), band)

            lines.forEachIndexed { i, line ->
                c.drawText(line, pad, top + pad / 3 + lineH * (i + 0.85f), paint)
            }
        }

        // Decodes a downsampled copy whose long edge is under twice px, or
        // null when the file cannot be read.
        fun thumb(f: File, px: Int): Bitmap? = runCatching {
            val opts = BitmapFactory.Options()
            var sample = 1
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(f.path, opts)
            // For example, a 4000 px edge with px 256 stops at sample 8, giving 500 px.
            while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= px) sample *= 2
            BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull()
    }

    // A fresh name for the camera to write the unstamped photo into.
    fun newRaw(): String {
        store.photos.mkdirs()
        // Two calls in the same millisecond give the same name.
        return "raw_${System.currentTimeMillis()}.jpg"
    }

    /**
     * A missing or empty file means the camera wrote nothing.
     */
    fun taken(raw: String): Boolean = store.photo(raw)?.let { it.length() > 0 } ?: false

    // Content uri for a stored photo, through the app's FileProvider.
    fun uri(name: String): Uri? = store.photo(name)?.let {
        FileProvider.getUriForFile(app, TuroShare.authority(app), it)
    }

    // Stamps the raw photo into a new file and returns its reference, or
    // null when there was nothing to stamp or it failed. The raw file is
    // deleted either way.
    fun stamp(raw: String, label: String, time: Long, place: Location?): PhotoRef? {
        val source = store.photo(raw) ?: return null
        val ref = runCatching {
            val src = decode(source) ?: return@runCatching null

            // The random suffix makes a clash between stamps with the same time less likely.
            val ref = PhotoRef(
                path = "p_${time}_${(0..9999).random()}.jpg",
                time = time,
                lat = place?.latitude,
                lon = place?.longitude,
                accuracyM = place?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
                label = label
            )

            draw(src, TuroStamp.lines(ref))

            // A null file here throws inside runCatching, so stamp returns null.
            FileOutputStream(store.photo(ref.path)!!).use {
                src.compress(Bitmap.CompressFormat.JPEG, 88, it)
            }
            src.recycle()
            ref
        }.getOrNull()

        // This runs after decoding and also on failure, so the raw file is not kept.
        source.delete()
        return ref
    }

    // A mutable copy scaled down to MAX_PX and rotated upright from the EXIF
    // orientation.
    private fun decode(f: File): Bitmap? {
        if (f.length() == 0L) return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opts)
        if (opts.outWidth <= 0) return null

        var sample = 1
        // For example, an 8000 px long edge gives sample 2 (4000 px), and the scale below brings
        // it to 2048.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_PX) sample *= 2

        val raw = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null

        val degrees = runCatching {
            when (ExifInterface(f.path)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }.getOrDefault(0f)

        // Never above 1, so small photos are not enlarged.
        val scale = min(1f, MAX_PX / Math.max(raw.width, raw.height).toFloat())
        val out = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, Matrix().apply {
            postScale(scale, scale)
            // Rotation comes after scaling, and for 90 or 270 degrees the width and height swap.
            postRotate(degrees)
        }, true)
        // Drawing needs a mutable bitmap separate from the decoded one.
        val result = if (out.isMutable && out !== raw) out else out.copy(Bitmap.Config.ARGB_8888, true)
        if (raw !== result && raw !== out) raw.recycle()
        return result
    }
}
