/*
 * Turns a list of DocBlock items into paged drawing. render walks the blocks in order and hands
 * each one to a Pen, which tracks the vertical position y and opens a new page through the Pages
 * interface when the next piece would pass the bottom limit. Every block first asks the Pen for
 * its height with need, then draws at pen.y and advances y, so y and the current canvas are the
 * shared state. Text is measured with StaticLayout before drawing, so heights are known up front.
 * write runs render against an Android PdfDocument and saves the result to a file.
 */
package com.weldera.chibicar.turo

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Lays out DocBlock lists on A4 pages (595 x 842 points). */
object RentalPdf {
    const val W = 595
    const val H = 842

    private const val M = 36f

    interface Pages {
        fun start(number: Int): Canvas
        fun finish()
    }

    /** Draw the blocks onto whatever page system fits the host. */
    fun render(blocks: List<DocBlock>, pages: Pages, photo: (PhotoRef) -> File?) {
        // The Pen starts without a page. The first block's need call opens page 1, and close at
        // the end stamps and finishes the last page.
        val pen = Pen(pages)
        for (b in blocks) when (b) {
            is DocBlock.Title -> pen.text(b.text, paint(18f, bold = true), before = 0f)
            is DocBlock.Head -> {
                // Never a heading alone on the bottom of a page.
                pen.need(60f)
                pen.text(b.text, paint(13f, bold = true, c = 0xFF1F4FB0.toInt()), before = 12f)
            }
            is DocBlock.Text -> pen.text(b.text, paint(10f, bold = b.strong), before = 4f)
            is DocBlock.Row -> {
                val c1 = 150f
                // The label column is 150 points and the rest of the 523-point text width is split
                // evenly, e.g. 373 / 2 = 186.5 per cell for two cells. Each layout is 6 points
                // narrower than its column to leave a gap.
                val cn = (W - 2 * M - c1) / b.cells.size
                val layouts = listOf(layout(b.label, paint(10f, bold = true), c1 - 6)) +
                    b.cells.map { layout(it, paint(10f, b.head), cn - 6) }
                // The row height is the tallest wrapped cell plus 6. Text starts 3 points down,
                // which leaves 3 above and below, and the grey rule is drawn at the new y.
                val h = layouts.maxOf { it.height } + 6f
                pen.need(h)
                layouts.forEachIndexed { i, l ->
                    val x = if (i == 0) 0f else c1 + (i - 1) * cn
                    draw(pen, l, x + M, pen.y + 3)
                }
                pen.y += h
                pen.canvas.drawLine(M, pen.y, W - M, pen.y, Paint().apply { color = 0xFFCCCCCC.toInt(); strokeWidth = 0.7f })
            }
            is DocBlock.Photos -> photos(pen, b, photo)
        }
        pen.close()
    }

    /** Writes to [target] through a .part file; returns the file or null (never throws). */
    fun write(blocks: List<DocBlock>, target: File, photo: (PhotoRef) -> File?): File? =
        runCatching {
            // Any failure inside runCatching is logged and turned into null. The finally block
            // closes the PdfDocument whether rendering or saving failed.
            val doc = PdfDocument()
            try {
                render(blocks, PdfPages(doc), photo)
                target.parentFile?.mkdirs()
                // Written to a .part file first, then moved over the target.
                val part = File("${target.path}.part")
                FileOutputStream(part).use(doc::writeTo)
                // The target is replaced only after the whole document is written, so a failed
                // write leaves an existing target untouched.
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } finally {
                doc.close()
            }
            target
        }.onFailure { Log.w("ChibiCarTuro", "PDF is not written", it) }.getOrNull()

    private fun photos(pen: Pen, b: DocBlock.Photos, photo: (PhotoRef) -> File?) {
        // Two columns with a 12-point gutter gives (523 - 12) / 2 = 255.5 points each. Items are
        // photo-and-caption pairs, laid out two per row.
        val colW = (W - 2 * M - 12f) / 2
        val slot = 200f // fixed photo band per cell keeps rows aligned
        for (pair in b.items.chunked(2)) {
            val layouts = pair.map { layout(it.second, paint(8f), colW) }
            // The height covers the photo band, 10 points and the tallest caption, so a pair and
            // its captions move to a new page together.
            val h = slot + 10f + layouts.maxOf { it.height }
            pen.need(h)
            pair.forEachIndexed { i, (ref, _) ->
                val x = M + i * (colW + 12f)
                val bmp = photo(ref)?.let { TuroPhotos.thumb(it, 1000) }
                if (bmp != null) {
                    // The bitmap is scaled to fit the 255.5 x 200 box and keeps its aspect ratio.
                    // A 1000 x 750 bitmap gets s = min(0.2555, 0.2667) = 0.2555 and is drawn at
                    // 255.5 x 191.6.
                    val s = minOf(colW / bmp.width, slot / bmp.height)
                    pen.canvas.drawBitmap(bmp, null,
                        RectF(x, pen.y + 4, x + bmp.width * s, pen.y + 4 + bmp.height * s),
                        Paint(Paint.FILTER_BITMAP_FLAG))
                } else {
                    // With no file or bitmap, a cross is drawn as a placeholder and the caption is
                    // still drawn.
                    pen.canvas.drawText("×", x, pen.y + 20, paint(14f))
                }
                draw(pen, layouts[i], x, pen.y + slot + 6)
            }
            pen.y += h
        }
    }

    private fun paint(size: Float, bold: Boolean = false, c: Int = 0xFF000000.toInt()) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; isFakeBoldText = bold; color = c }

    private fun layout(t: String, p: TextPaint, w: Float): StaticLayout =
        StaticLayout.Builder.obtain(t, 0, t.length, p, w.toInt()).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()

    private fun draw(pen: Pen, l: StaticLayout, x: Float, y: Float) {
        pen.canvas.save(); pen.canvas.translate(x, y); l.draw(pen.canvas); pen.canvas.restore()
    }

    private fun Pen.text(t: String, p: TextPaint, before: Float) {
        val l = layout(t, p, W - 2 * M)
        // need reserves the gap and the text together, so they stay on one page. On a fresh page
        // the gap is still added below the top margin.
        need(before + l.height); y += before; draw(this, l, M, y); y += l.height
    }

    private class Pen(private val pages: Pages) {
        var y = M
        private var page: Canvas? = null
        private var pageNumber = 0

        /**
         * The canvas is only usable after need has opened a page and before close.
         */
        val canvas get() = checkNotNull(page)

        /**
         * 792 is 50 points above the 842-point page bottom. A null page also forces the first page
         * open.
         */
        fun need(h: Float) { if (page == null || y + h > 792f) next() }

        private fun next() { close(); pageNumber++; page = pages.start(pageNumber); y = M }

        fun close() {
            // The page is cleared after finishing, so a second call does nothing. next() relies on
            // this before starting a new page.
            val c = page ?: return
            c.drawText("ChibiCar · $pageNumber", M, H - 18f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 8f; color = 0xFF888888.toInt() })
            pages.finish(); page = null
        }
    }

    private class PdfPages(private val doc: PdfDocument) : Pages {
        /**
         * The page is kept between start and finish because finishPage needs the Page object, not
         * its canvas.
         */
        private var page: PdfDocument.Page? = null
        override fun start(number: Int): Canvas {
            val p = doc.startPage(PdfDocument.PageInfo.Builder(W, H, number).create())
            page = p; return p.canvas
        }
        override fun finish() { doc.finishPage(page); page = null }
    }
}
