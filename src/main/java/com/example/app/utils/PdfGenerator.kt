/*
 * Draws an invoice receipt as a one-page PDF (a taller page when the items need it) in the cache
 * folder shared_files/, and offers it to other apps through the app's FileProvider.
 */
package com.example.app.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.example.app.bridge.InvoiceReceipt
import com.example.app.data.remote.SessionStore
import java.io.File
import java.util.Locale

class PdfGenerator(private val activity: Activity, private val session: SessionStore) {

    fun generateAndSharePdf(receipt: InvoiceReceipt) {
        val items = receipt.items.orEmpty()
        val width = 300
        val height = maxOf(420, 230 + items.size * 34)
        val document = PdfDocument()
        val page = document.startPage(PdfDocument.PageInfo.Builder(width, height, 1).create())
        val canvas = page.canvas
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9f; color = Color.BLACK }
        val bold = Paint(body).apply { typeface = Typeface.DEFAULT_BOLD }
        val title = Paint(bold).apply { textSize = 14f; textAlign = Paint.Align.CENTER }
        val right = Paint(body).apply { textAlign = Paint.Align.RIGHT }
        val boldRight = Paint(bold).apply { textAlign = Paint.Align.RIGHT }
        val rule = Paint().apply { color = Color.GRAY; strokeWidth = 0.5f }
        var y = 30f

        canvas.drawText(session.storeName, width / 2f, y, title); y += 20
        canvas.drawText("Bill No: ${receipt.billNo ?: "-"}", 16f, y, body); y += 14
        canvas.drawText("Date: ${receipt.date ?: receipt.createdAt ?: "-"}", 16f, y, body); y += 14
        canvas.drawText("Customer: ${receipt.customerName ?: "Walk-in"}", 16f, y, body); y += 10
        canvas.drawLine(16f, y, width - 16f, y, rule); y += 14
        canvas.drawText("Item", 16f, y, bold)
        canvas.drawText("Amount", width - 16f, y, boldRight); y += 6
        canvas.drawLine(16f, y, width - 16f, y, rule); y += 14
        for (item in items) {
            val qty = item.quantity ?: 0
            val price = item.price ?: 0.0
            canvas.drawText((item.productName ?: item.name ?: "Item").take(40), 16f, y, body); y += 12
            canvas.drawText("$qty x ${money(price)}", 24f, y, body)
            canvas.drawText(money(qty * price), width - 16f, y, right); y += 16
        }
        canvas.drawLine(16f, y, width - 16f, y, rule); y += 16
        canvas.drawText("Total", 16f, y, bold)
        canvas.drawText(money(receipt.totalAmount ?: receipt.total ?: 0.0), width - 16f, y, boldRight); y += 24
        canvas.drawText("Thank you for shopping with us!", width / 2f, y, Paint(body).apply { textAlign = Paint.Align.CENTER })
        document.finishPage(page)

        val dir = File(activity.cacheDir, "shared_files").apply { mkdirs() }
        val safeBill = (receipt.billNo ?: System.currentTimeMillis().toString()).replace(Regex("[^A-Za-z0-9_-]"), "_")
        val file = File(dir, "invoice_$safeBill.pdf")
        file.outputStream().use { document.writeTo(it) }
        document.close()

        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, "Share invoice PDF"))
    }

    private fun money(amount: Double) = "Rs " + String.format(Locale.US, "%,.2f", amount)
}
