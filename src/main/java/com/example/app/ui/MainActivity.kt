/*
 * The app's one screen: a WebView inside a SwipeRefreshLayout that shows the shop's web app and
 * registers WebAppInterface as the page's bridge ("Android"). NativeActionDelegate is built in
 * onCreate, so its result launchers are registered before the activity starts. The bridge calls
 * back into this activity for toasts, permissions, printing, the SMS retriever and the status bar.
 */
package com.example.app.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.app.KhataApplication
import com.example.app.ServerSettings
import com.example.app.bridge.WebAppInterface
import com.example.app.data.remote.SessionStore
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.lang.ref.WeakReference
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        /** The activity on screen, read by workers that tell the page about finished work. */
        var instance: WeakReference<MainActivity>? = null
        const val REQUEST_BARCODE_CAMERA = 91
        private const val REQUEST_BLUETOOTH = 95
        const val REQUEST_CONTACTS = 96
    }

    val session: SessionStore get() = (application as KhataApplication).container.sessionStore
    lateinit var webView: WebView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var nativeActionDelegate: NativeActionDelegate
    private var pendingBluetoothAction: (() -> Unit)? = null
    private var smsReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        nativeActionDelegate = NativeActionDelegate(this)

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefreshLayout.isRefreshing = false
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // A chooser still open gets its cancel first, so no page input is left waiting.
                nativeActionDelegate.filePathCallback?.onReceiveValue(null)
                nativeActionDelegate.filePathCallback = callback
                val type = params?.acceptTypes?.firstOrNull { it.isNotBlank() } ?: "*/*"
                nativeActionDelegate.fileChooserLauncher.launch(type)
                return true
            }
        }

        swipeRefreshLayout = SwipeRefreshLayout(this)
        swipeRefreshLayout.addView(webView)
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
        setContentView(swipeRefreshLayout)

        webView.loadUrl(ServerSettings.webAppUrl)
    }

    override fun onDestroy() {
        smsReceiver?.let { runCatching { unregisterReceiver(it) } }
        smsReceiver = null
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /** Runs the block at once where no runtime Bluetooth permission exists or both are granted. */
    fun checkBluetoothPermissions(block: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val missing = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isNotEmpty()) {
                pendingBluetoothAction = block
                ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_BLUETOOTH)
                return
            }
        }
        block()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            REQUEST_CONTACTS -> nativeActionDelegate.onContactsPermissionResult(granted)
            REQUEST_BARCODE_CAMERA ->
                if (granted) nativeActionDelegate.launchBarcodeScanner()
                else toast("Camera permission is required to scan barcodes")
            REQUEST_BLUETOOTH -> {
                val action = pendingBluetoothAction
                pendingBluetoothAction = null
                if (granted) action?.invoke() else toast("Bluetooth permission is required for printing")
            }
        }
    }

    fun printCurrentWebView() {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = "${session.storeName} ${webView.title ?: ""}".trim().take(80)
        printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
    }

    /**
     * Listens for the one SMS that the retriever hands over (an OTP for sign-up or password reset)
     * and passes its text to window.onSmsRetrieved; a failure or a time-out passes null.
     */
    fun startSmsRetriever() {
        if (smsReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                    val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
                    val message = if (status?.statusCode == CommonStatusCodes.SUCCESS)
                        intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) else null
                    sendSmsResult(message)
                }
            }
            ContextCompat.registerReceiver(
                this, receiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED
            )
            smsReceiver = receiver
        }
        try {
            SmsRetriever.getClient(this).startSmsRetriever()
                .addOnFailureListener { sendSmsResult(null) }
        } catch (e: Exception) {
            sendSmsResult(null)
        }
    }

    private fun sendSmsResult(message: String?) {
        val arg = message?.let { JSONObject.quote(it) } ?: "null"
        webView.evaluateJavascript("window.onSmsRetrieved && window.onSmsRetrieved($arg);", null)
    }

    /** Colours the status bar after the page's connection or sync status. */
    fun setStatusBarColorForStatus(status: String) {
        window.statusBarColor = when (status.trim().uppercase()) {
            "ONLINE", "SYNCED" -> Color.parseColor("#2E7D32")
            "SYNCING", "PENDING" -> Color.parseColor("#F9A825")
            "OFFLINE" -> Color.parseColor("#616161")
            "ERROR", "FAILED", "CONFLICT" -> Color.parseColor("#C62828")
            else -> Color.parseColor("#0D47A1")
        }
    }
}
