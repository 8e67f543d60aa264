/*
 * Sends a WebView's page to the Android print system once it finishes loading, under the given job
 * name or a default when that name is blank.
 */
package com.example.app.bridge

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

class PrintInvoiceWebViewClient(
    private val webAppInterface: WebAppInterface,
    private val jobName: String,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // With a null view there is nothing to print.
        val webView = view ?: return
        try {
            val printManager = webAppInterface.act.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val safeName = if (jobName.isBlank()) "Khata Wallah Invoice" else jobName
            // The name is cut to 80 characters and used as both the adapter's document name and
            // the print job name.
            val adapter: PrintDocumentAdapter = webView.createPrintDocumentAdapter(safeName.take(80))
            printManager.print(safeName.take(80), adapter, PrintAttributes.Builder().build())
        } catch (error: Exception) {
            webAppInterface.act.toast("Print error: ${error.message}")
        }
    }
}
