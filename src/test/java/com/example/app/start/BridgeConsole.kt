/*
 * The app's start under Robolectric (the host here): boots KhataApplication and MainActivity, then
 * plays the web page's part. It reads bridge calls from the file named by -Dbridge.calls, one a
 * line: a method name and its arguments as JSON values (`setNetworkMode "OFFLINE"`). Each call goes
 * to the object MainActivity registered on its WebView, and the console prints the answer, the
 * toasts shown, the intents started (with the file behind a shared stream), the print jobs, the
 * bytes sent to a Bluetooth printer, the screen (status bar, spinner, page loads) when it changes
 * and the JavaScript the native side sent to the page. `#` starts a comment; `{{key}}` is replaced
 * by that key's value in the latest JSON answer having it. Lines playing the device's part:
 *   !work                        runs the WorkManager work that is due, then prints heartbeat_state
 *   !grant [NAME...] / !deny [NAME...]  grants / refuses permissions (CAMERA or android.permission.CAMERA),
 *                                with no name those of the open permission request, and answers that request
 *   !bluetooth on|off [NAME=ADDRESS...]  switches the Bluetooth adapter and pairs these devices
 *   !choose N                    picks item N of the dialog on screen
 *   !result OK|CANCELED [URI] [{extras}]  the app started for a result answers: URI as its data, or
 *                                written to the EXTRA_OUTPUT it was given (a camera), and the extras
 *   !rows URI [{"column": value}, ...]  rows the content resolver answers for URI (the contacts app's data)
 *   !fileinput TYPE              the page's file input opens the chooser; prints what the page receives
 *   !pull                        the user pulls the page down to refresh
 *   !api method args             calls the app's PosApi (see callApi)
 * The calls file is read as the run goes, so it may be a named pipe written while the app runs.
 * The device stand-ins (Keystore, PdfDocument, print service, WebView) are in com.example.app.host.
 * Its name keeps it out of the default test run: mvn -B test -Dtest=BridgeConsole -Dbridge.calls=FILE
 */
package com.example.app.start

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.app.KhataApplication
import com.example.app.control.ControlDatabase
import com.example.app.data.remote.CartItem
import com.example.app.data.remote.Product
import com.example.app.host.AndroidKeyStoreStandIn
import com.example.app.host.PrintManagerStandIn
import com.example.app.host.RecordingWebView
import com.example.app.ui.MainActivity
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BridgeConsole {
    private val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
    private val app get() = RuntimeEnvironment.getApplication() as KhataApplication
    private lateinit var activity: MainActivity
    private var permissionRequest: Intent? = null
    private var startedForResult: Intent? = null
    private val seen = mutableMapOf<String, String>()

    @Test
    fun run() {
        val path = System.getProperty("bridge.calls") ?: error("Name the file of bridge calls with -Dbridge.calls=FILE")
        val host = shadowOf(RuntimeEnvironment.getApplication())
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // The device's Wi-Fi reports internet access, as a phone's does (Robolectric's has none).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Android")
            ?: error("MainActivity registered no bridge")
        val page = Shadow.extract<RecordingWebView>(activity.webView)
        println("started: ${activity.javaClass.simpleName}, page ${shadowOf(activity.webView).lastLoadedUrl}")

        var toastsSeen = 0
        var printsSeen = 0
        var screen = screen()
        // Read as the run goes, so the file may be a pipe that someone writes to while the app runs.
        for (raw in File(path).bufferedReader().lineSequence()) {
            val line = raw.trim().replace(Regex("\\{\\{(\\w+)}}")) { seen[it.groupValues[1]] ?: it.value }
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val answer = try {
                if (line.startsWith("!api ")) callApi(app, line.removePrefix("!api "))
                else if (line.startsWith("!")) device(line) else call(bridge, line)
            } catch (e: Throwable) {
                val cause = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e
                "THREW ${cause.javaClass.simpleName}: ${cause.message}"
            }
            settle()
            println("< $answer")
            runCatching { JSONObject(answer) }.getOrNull()?.let { o -> o.keys().forEach { seen[it] = o.get(it).toString() } }
            val toasts = host.shownToasts
            toasts.drop(toastsSeen).forEach { println("  toast: ${toastText.get(shadowOf(it))}") }
            toastsSeen = toasts.size
            while (true) {
                val intent = host.nextStartedActivity ?: break
                if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                    permissionRequest = intent
                    println("  permission request: ${intent.getStringArrayExtra(NAMES)!!.joinToString()}")
                    continue
                }
                startedForResult = intent
                println("  intent: $intent ${intent.data ?: ""} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
                val shared = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: intent
                shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { println("  shared: ${describe(it)}") }
            }
            PrintManagerStandIn.jobs.drop(printsSeen).forEach { println("  print job: $it") }
            printsSeen = PrintManagerStandIn.jobs.size
            printerBytes()?.let { println("  printer received ${it.size} bytes: ${escPos(it)}") }
            screen().takeIf { it != screen }?.let { screen = it; println("  screen: $it") }
            page.scripts.forEach { println("  js: ${it.take(300)}") }
            page.scripts.clear()
        }
    }

    /** A line playing the device's part (see the header). */
    private fun device(line: String): String {
        val words = line.split(Regex("\\s+"))
        val arg = line.substringAfter(' ', "").trim()
        return when (words[0]) {
            "!work" -> runDueWork(app)
            "!grant", "!deny" -> {
                val grant = words[0] == "!grant"
                val request = permissionRequest
                val named = words.drop(1).map { if ('.' in it) it else "android.permission.$it" }.toTypedArray()
                val asked = request?.getStringArrayExtra(NAMES) ?: emptyArray()
                val names = named.ifEmpty { asked }
                if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
                if (request == null) return "${if (grant) "granted" else "denied"} ${names.joinToString()}"
                permissionRequest = null
                val results = asked.map { ContextCompat.checkSelfPermission(app, it) }.toIntArray()
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                    Intent().putExtra(NAMES, asked).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
                "answered ${asked.zip(results.toList()).joinToString { (n, r) -> "$n=${if (r == 0) "granted" else "denied"}" }}"
            }
            "!bluetooth" -> {
                val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
                adapter.setEnabled(words.getOrNull(1) == "on")
                adapter.setBondedDevices(words.drop(2).map { pair ->
                    ShadowBluetoothDevice.newInstance(pair.substringAfter('=')).also { shadowOf(it).setName(pair.substringBefore('=')) }
                }.toSet())
                "bluetooth ${words.getOrNull(1)}, paired ${words.drop(2)}"
            }
            "!choose" -> {
                val dialog = ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog ?: return "no dialog on screen"
                val list = dialog.listView ?: return "the dialog has no list"
                list.performItemClick(null, words[1].toInt(), words[1].toLong())
                "chose ${list.adapter.getItem(words[1].toInt())}"
            }
            "!result" -> {
                val request = startedForResult ?: return "no app was started"
                val code = if (words.getOrNull(1) == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED
                val uri = words.getOrNull(2)?.takeIf { !it.startsWith("{") }?.let(Uri::parse)
                val data = Intent()
                request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.takeIf { uri != null }?.let { out ->
                    app.contentResolver.openOutputStream(out)!!.use { o -> app.contentResolver.openInputStream(uri!!)!!.use { it.copyTo(o) } }
                } ?: uri?.let { data.data = it }
                arg.indexOf('{').takeIf { it >= 0 }?.let { i ->
                    val extras = JSONObject(arg.substring(i))
                    extras.keys().forEach { data.putExtra(it, extras.get(it).toString()) }
                }
                startedForResult = null
                shadowOf(activity).receiveResult(request, code, data)
                "answered ${request.action} with ${words.getOrNull(1)} $data"
            }
            "!rows" -> {
                val rows = JSONArray(arg.substringAfter(' ', "[]"))
                val columns = (0 until rows.length()).flatMap { rows.getJSONObject(it).keys().asSequence().toList() }.distinct()
                shadowOf(app.contentResolver).setCursor(Uri.parse(words[1]), RoboCursor().apply {
                    setColumnNames(columns)
                    setResults(Array(rows.length()) { r -> Array<Any?>(columns.size) { rows.getJSONObject(r).opt(columns[it])?.toString() } })
                })
                "${rows.length()} rows for ${words[1]}"
            }
            "!fileinput" -> {
                val params = object : WebChromeClient.FileChooserParams() {
                    override fun getMode() = MODE_OPEN
                    override fun getAcceptTypes() = arrayOf(words.getOrElse(1) { "" })
                    override fun isCaptureEnabled() = false
                    override fun getTitle() = null
                    override fun getFilenameHint() = null
                    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
                }
                val opened = shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, { value ->
                    println("  page file input received: ${value?.joinToString { describe(it) }}")
                }, params)
                "chooser opened: $opened"
            }
            "!pull" -> {
                activity.swipeRefreshLayout.isRefreshing = true
                ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.swipeRefreshLayout, "mListener").onRefresh()
                "pulled"
            }
            else -> "NO DEVICE LINE ${words[0]}"
        }
    }

    /** A content URI and the file behind it: its size and how it begins. */
    private fun describe(uri: Uri): String {
        val bytes = runCatching { app.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
            .getOrElse { return "$uri (unreadable: ${it.message})" }
        val head = String(bytes.copyOf(minOf(bytes.size, 60)), Charsets.ISO_8859_1).replace(Regex("[^\\x20-\\x7e]"), ".")
        return "$uri, ${bytes.size} bytes: $head"
    }

    /** What the app wrote to the Bluetooth socket since the last look. */
    private fun printerBytes(): ByteArray? {
        val socket = ReflectionHelpers.getStaticField<android.bluetooth.BluetoothSocket?>(ShadowBluetoothDevice::class.java, "bluetoothSocket") ?: return null
        val sink = shadowOf(socket).outputStreamSink
        val out = java.io.ByteArrayOutputStream()
        while (sink.available() > 0) out.write(sink.read())
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }

    private fun escPos(bytes: ByteArray) = bytes.joinToString("") { b ->
        val c = b.toInt() and 0xFF
        if (c in 0x20..0x7E) c.toChar().toString() else if (c == 0x0A) "\\n" else "\\x%02X".format(c)
    }

    private fun screen() = "status bar #%06X, spinner %s, page reloads %d".format(
        activity.window.statusBarColor and 0xFFFFFF,
        if (activity.swipeRefreshLayout.isRefreshing) "on" else "off",
        shadowOf(activity.webView).reloadInvocations,
    )

    private fun arguments(line: String): List<Any?> {
        val tokener = JSONTokener(line.substringAfter(' ', ""))
        val args = mutableListOf<Any?>()
        while (tokener.more()) {
            args += tokener.nextValue()
            tokener.skipTo(' ')
        }
        return args
    }

    /**
     * `!api method args`: calls that method of the app's PosApi (the shop API client) with the
     * arguments as JSON values and a callback, and answers with what the callback was given. A cart
     * is a JSON array of {"product": {...}, "quantity": n}; a product is a JSON object.
     */
    private fun callApi(app: KhataApplication, line: String): String {
        val api = app.container.posApi
        val name = line.substringBefore(' ')
        val args = arguments(line)
        val method = api.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size + 1 }
            ?: return "NO API METHOD $name/${args.size}"
        var answer: List<Any?>? = null
        val callback = Proxy.newProxyInstance(method.parameterTypes.last().classLoader, arrayOf(method.parameterTypes.last())) { _, m, a ->
            if (m.name == "invoke") { answer = a?.toList() ?: emptyList(); Unit } else if (m.name == "toString") "callback" else null
        }
        val values = method.parameterTypes.dropLast(1).mapIndexed { i, type ->
            val value = args[i].takeUnless { it == JSONObject.NULL }
            when {
                type == Product::class.java -> product(value as JSONObject)
                Collection::class.java.isAssignableFrom(type) -> (value as JSONArray).let { cart ->
                    (0 until cart.length()).map { CartItem(product(cart.getJSONObject(it).getJSONObject("product")), cart.getJSONObject(it).optInt("quantity", 1)) }
                }
                type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
                else -> value?.toString()
            }
        }
        method.invoke(api, *values.toTypedArray(), callback)
        repeat(400) {
            if (answer != null) return answer!!.joinToString(" | ")
            ShadowLooper.idleMainLooper()
            Thread.sleep(25)
        }
        return "NO ANSWER in 10 s"
    }

    private fun product(json: JSONObject) = Product(
        json.optString("id"), json.optString("name"), json.optString("sku"), json.optDouble("price"), json.optDouble("stock", 0.0)
    )

    private fun call(bridge: Any, line: String): String {
        val name = line.substringBefore(' ')
        val args = arguments(line)
        val method = bridge.javaClass.methods.firstOrNull {
            it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: return "NO BRIDGE METHOD $name/${args.size}"
        val result = method.invoke(bridge, *convert(method, args))
        return if (method.returnType == Void.TYPE) "(void)" else result.toString()
    }

    /** JSON values to the parameter types, as the WebView's bridge converts JavaScript values. */
    private fun convert(method: Method, args: List<Any?>): Array<Any?> =
        method.parameterTypes.mapIndexed { i, type ->
            val value = args[i].takeUnless { it == JSONObject.NULL }
            when (type) {
                String::class.java -> value?.let { if (it is JSONObject || it is JSONArray) it.toString() else it.toString() }
                Int::class.javaPrimitiveType -> (value as Number).toInt()
                Long::class.javaPrimitiveType -> (value as Number).toLong()
                Double::class.javaPrimitiveType -> (value as Number).toDouble()
                Boolean::class.javaPrimitiveType -> value as Boolean
                else -> value
            }
        }.toTypedArray()

    /** Runs each enqueued piece of work whose time has come, then reports every work's state. */
    private fun runDueWork(app: KhataApplication): String {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app) ?: error("no test driver")
        val query = WorkQuery.fromStates(WorkInfo.State.ENQUEUED)
        val ran = mutableSetOf<java.util.UUID>()
        // Work that the first run enqueues (a pull after a push) is due in the same round.
        repeat(5) {
            val due = workManager.getWorkInfos(query).get().filter { it.id !in ran }
            for (info in due) {
                ran += info.id
                driver.setAllConstraintsMet(info.id)
                driver.setInitialDelayMet(info.id)
                if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
                settle()
            }
        }
        // What the device control work left, as ControlDatabase keeps it.
        ControlDatabase(app).use { db ->
            db.readableDatabase.rawQuery("SELECT last_result, last_success_at FROM heartbeat_state WHERE id = 1", null).use {
                if (it.moveToFirst()) println("  heartbeat_state: ${it.getString(0)}, last success ${it.getLong(1)}")
            }
        }
        return workManager.getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get()
            .filter { it.id in ran }
            .joinToString("; ") { "${(it.tags.firstOrNull { tag -> '.' in tag } ?: it.tags.first()).substringAfterLast('.')}=${it.state}" }
            .ifEmpty { "no work due" }
    }

    private companion object {
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }

    /** Lets background threads and coroutine workers finish and the main looper drain. */
    private fun settle() {
        repeat(20) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(25)
        }
        ShadowLooper.idleMainLooper()
    }
}
