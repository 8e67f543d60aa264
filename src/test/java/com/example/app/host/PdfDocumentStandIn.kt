/*
 * Host stand-in for android.graphics.pdf.PdfDocument, whose native document Robolectric does not
 * have ("document is closed!"). Each page gets a canvas that Robolectric's legacy graphics record;
 * finishPage keeps the page's size and the text drawn on it, and writeTo writes a real, minimal PDF
 * (PDF 1.4, Helvetica, WinAnsi text) with those pages. Registered in robolectric.properties.
 */
package com.example.app.host

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @RealObject private lateinit var real: PdfDocument

    private class Page(val width: Int, val height: Int, val content: String)

    private val pages = mutableListOf<Page>()
    private var current: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(Canvas(), info)
        current = page
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        require(page === current) { "invalid page" }
        val info = page.info
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        val content = StringBuilder()
        for (i in 0 until canvas.textHistoryCount) {
            val e = canvas.getDrawnTextEvent(i)
            // Robolectric's legacy Paint(Paint) drops the text size: such text gets Android's default 12.
            val size = e.paint.textSize.takeIf { it > 0f } ?: 12f
            val width = e.text.length * size / 2 // about Helvetica's mean width
            val x = e.x - when (e.paint.textAlign) { Paint.Align.RIGHT -> width; Paint.Align.CENTER -> width / 2; else -> 0f }
            content.append("BT /F1 $size Tf $x ${info.pageHeight - e.y} Td (${pdfText(e.text)}) Tj ET\n")
        }
        pages += Page(info.pageWidth, info.pageHeight, content.toString())
        current = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.mapIndexed { i, p -> PdfDocument.PageInfo.Builder(p.width, p.height, i + 1).create() }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String) { offsets += pdf.size(); pdf.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1)) }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { i, p ->
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.width} ${p.height}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>")
            obj("<< /Length ${p.content.length} >>\nstream\n${p.content}endstream")
        }
        val xref = pdf.size()
        val table = offsets.joinToString("") { "%010d 00000 n \n".format(it) }
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n${table}trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        pdf.writeTo(out)
    }

    @Implementation
    fun close() {
        closed = true
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField(real, "mCloseGuard"), "close")
    }

    // Text as a PDF literal string in WinAnsi, one char a byte (unmappable chars become '?').
    private fun pdfText(s: String): String =
        String(s.toByteArray(charset("windows-1252")), Charsets.ISO_8859_1)
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
}
