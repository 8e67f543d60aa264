/*
 * The app's start under Robolectric (the host here): boots KhataApplication and MainActivity, then
 * plays the web page's part. It reads bridge calls from the file named by -Dbridge.calls, one a
 * line: a method name and its arguments as JSON values (`setNetworkMode "OFFLINE"`). Each call goes
 * to the object MainActivity registered on its WebView, and the console prints the answer, the
 * toasts shown, the intents started and the JavaScript the native side sent to the page.
 * `!work` runs the WorkManager work that is due; `!api method args` calls the app's PosApi (see
 * callApi); `#` starts a comment.
 * Its name keeps it out of the default test run: mvn -B test -Dtest=BridgeConsole -Dbridge.calls=FILE
 */
package com.example.app.start

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.app.KhataApplication
import com.example.app.data.remote.CartItem
import com.example.app.data.remote.Product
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeConsole.RecordingWebView::class])
class BridgeConsole {

    /** Keeps every script sent to the page, where Robolectric's own shadow keeps the last. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
            script?.let { scripts += it }
            super.evaluateJavascript(script, callback)
        }
    }

    private val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }

    @Test
    fun run() {
        val path = System.getProperty("bridge.calls") ?: error("Name the file of bridge calls with -Dbridge.calls=FILE")
        val app = RuntimeEnvironment.getApplication() as KhataApplication
        val host = shadowOf(RuntimeEnvironment.getApplication())
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // The device's Wi-Fi reports internet access, as a phone's does (Robolectric's has none).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Android")
            ?: error("MainActivity registered no bridge")
        val page = Shadow.extract<RecordingWebView>(activity.webView)
        println("started: ${activity.javaClass.simpleName}, page ${shadowOf(activity.webView).lastLoadedUrl}")

        var toastsSeen = 0
        // Read as the run goes, so the file may be a pipe that someone writes to while the app runs.
        for (raw in File(path).bufferedReader().lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val answer = try {
                if (line == "!work") runDueWork(app) else if (line.startsWith("!api ")) callApi(app, line.removePrefix("!api ")) else call(bridge, line)
            } catch (e: Throwable) {
                val cause = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e
                "THREW ${cause.javaClass.simpleName}: ${cause.message}"
            }
            settle()
            println("< $answer")
            val toasts = host.shownToasts
            toasts.drop(toastsSeen).forEach { println("  toast: ${toastText.get(shadowOf(it))}") }
            toastsSeen = toasts.size
            while (true) {
                val intent = host.nextStartedActivity ?: break
                println("  intent: $intent ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
            }
            page.scripts.forEach { println("  js: $it") }
            page.scripts.clear()
        }
    }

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
        return workManager.getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get()
            .filter { it.id in ran }
            .joinToString("; ") { "${(it.tags.firstOrNull { tag -> '.' in tag } ?: it.tags.first()).substringAfterLast('.')}=${it.state}" }
            .ifEmpty { "no work due" }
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
