/*
 * Host part of the WebView on top of Robolectric's ShadowWebView: keeps every script sent to the
 * page (Robolectric keeps the last), finishes loading HTML it is given as a WebView does (its client
 * hears onPageFinished), and gives a print adapter for its page. Registered in robolectric.properties.
 */
package com.example.app.host

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        script?.let { scripts += it }
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter {
        val page = lastLoadDataWithBaseURL?.data ?: lastLoadedUrl
        return object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) = Unit
            override fun onWrite(pages: Array<out PageRange>?, out: ParcelFileDescriptor?, cancel: CancellationSignal?, callback: WriteResultCallback?) = Unit
            override fun toString() = "page $page"
        }
    }
}
