/*
 * Drives the bridge's device and sharing calls on a Robolectric activity and checks what reaches
 * the screen, the page and other apps. Each test calls a bridge method, then plays the user or the
 * other app: answerPermissions grants or refuses the pending permission request, answer hands a
 * result back to the activity, and settle lets queued work finish before the asserts. Shared files
 * are read back through the FileProvider URI inside the chooser intent. Page callbacks are read as
 * the last script the RecordingWebView recorded. Backup tests install the keystore from
 * com.example.app.host and sign in to a store before backing up.
 */
package com.example.app

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ValueCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.example.app.host.AndroidKeyStoreStandIn
import com.example.app.host.PrintManagerStandIn
import com.example.app.host.RecordingWebView
import com.example.app.ui.MainActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Device and sharing jobs through the bridge, with Robolectric and com.example.app.host playing the device. */
class DeviceJobsTest : BridgeHarness() {
    /**
     * Invoice used by the printing and receipt tests: one line of 2 × 60.25 = 120.50, a total of
     * 150.50 and no date field, which is why the receipt prints "Date: -".
     */
    private val invoice = """{"bill_no":"B-7","customer_name":"Asha","total_amount":150.5,"items":[{"product_name":"Rice 1kg","quantity":2,"price":60.25}]}"""

    @Before fun start() {
        // FileProvider keeps the roots of the first test's data folders; each test has new ones.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * Only the most recent toast is read, so each check must come right after the call that shows
     * its toast.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The last script the bridge evaluated on the page; picker, scanner and SMS results reach
     * window callbacks this way.
     */
    private fun lastScript() = Shadow.extract<RecordingWebView>(activity.webView).scripts.last()
    /**
     * Twenty rounds of draining the main looper with a 25 ms sleep between them, about half a
     * second in all, give work on other threads time to post its result back to the main thread.
     */
    private fun settle() = repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(25) }
    /**
     * Pops the next activity started on the application, so each call consumes one start, in start
     * order.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity
    /**
     * Drains every pending start-for-result and returns the newest one's intent; the sequence
     * stops at the first null, and last() throws if nothing was started for a result.
     */
    private fun lastForResult(): Intent = generateSequence { shadowOf(activity).nextStartedActivityForResult }.last().intent
    /**
     * Delivers a result for request to the activity, as if the started activity had finished, then
     * settles so the handler's follow-up work runs.
     */
    private fun answer(request: Intent, code: Int, data: Intent = Intent()) { shadowOf(activity).receiveResult(request, code, data); settle() }

    /** The user answers the open permission request; gives back the permissions asked for. */
    private fun answerPermissions(grant: Boolean): List<String> {
        // The permission request is itself a start-for-result, and its intent carries the names
        // asked for.
        val request = lastForResult()
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting in the shadow application as well means later permission checks pass, not only
        // this one result.
        if (grant) shadowOf(app).grantPermissions(*names)
        // The reply repeats every requested name with one result each, 0 for granted and -1 for
        // denied, under the platform's permission-request extra keys.
        answer(request, RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (grant) 0 else -1 }))
        // Returned in request order, so tests can check which permissions were asked and in what
        // order.
        return names.toList()
    }

    /** The file behind the FileProvider URI of the share sheet started last. */
    private fun shared(type: String): ByteArray {
        // The share sheet is a chooser, and the send intent with the type and the stream sits
        // inside it under EXTRA_INTENT.
        val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(type, send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must be a URI of the app's own FileProvider authority.
        assertEquals("com.example.app.fileprovider", uri.authority)
        // Reading through the content resolver checks that the URI resolves to the bytes that were
        // written.
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /**
     * Signs in as admin u1 of the given store and requires this exact success reply; the backup
     * tests need a signed-in store.
     */
    private fun signIn(store: String) = assertEquals("""{"success":true}""",
        bridge.saveSessionChecked("tok", """{"id":"u1","store_id":"$store","role":"ADMIN"}""", "{}"))

    @Test fun reportsAreSharedAsCacheFiles() {
        // The CSV text is shared unchanged and is also kept in the cache folder under the name
        // given.
        bridge.exportAndShareCsv("date,total\n2026-12-18,300\n", "report.csv")
        assertEquals("date,total\n2026-12-18,300\n", String(shared("text/csv")))
        assertEquals("date,total\n2026-12-18,300\n", File(activity.cacheDir, "report.csv").readText())

        // Eighty sale rows, bill numbers B-1 to B-80 and amounts 1 to 80, more than one PDF page
        // holds.
        val txns = JSONArray((1..80).map { JSONObject().put("type", "SALE").put("bill_no", "B-$it").put("amount", it).put("method", "CASH") })
        bridge.exportAndSharePdf(JSONObject().put("transactions", txns).toString(), "Daily Report")
        val pdf = String(shared("application/pdf"), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        // The word boundary keeps the "/Type /Pages" tree node out of the count, so 3 means the 80
        // rows ran onto three pages.
        assertEquals(3, Regex("/Type /Page\\b").findAll(pdf).count())
        // The header carries the title and a generation stamp, and the last row, B-80, must
        // appear, so no row is lost at a page break.
        assertTrue(pdf.contains("(Daily Report  |  Generated ") && pdf.contains("| SALE | B-80 | CASH |"))
    }

    @Test fun fileNamesLeavingTheCacheAreRefused() {
        // Each of the three export paths checks the name before writing, and a name with .. is
        // refused with a toast naming that path.
        bridge.exportAndShareCsv("x", "../evil.csv")
        assertEquals("Failed to export CSV: Invalid file name", toast())
        bridge.exportAndSharePdf("{}", "../../evil")
        assertEquals("Failed to export PDF: Invalid file name", toast())
        bridge.shareBase64Image("aGVsbG8=", "../x.png")
        assertEquals("Failed to share image: Invalid file name", toast())
        // Refused exports start no share sheet and write nothing one level above the cache.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(activity.cacheDir.parentFile, "evil.csv").exists())
    }

    @Test fun printReceiptSendsEscPosToTheChosenPairedPrinter() {
        // The shadow adapter is switched on and bonded to one named printer, so the app has a
        // printer to offer in its chooser.
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        val printer = ShadowBluetoothDevice.newInstance("66:22:33:44:55:66").also { shadowOf(it).setName("PT-210") }
        adapter.setEnabled(true)
        adapter.setBondedDevices(setOf(printer))
        bridge.printReceipt(invoice)
        // Printing first asks for Bluetooth connect and scan; the returned list shows both were
        // asked, in that order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), answerPermissions(true))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Tapping the first and only printer in the dialog starts the write, and settle lets it
        // finish before the toast is read.
        settle()

        assertEquals("Receipt sent to PT-210", toast())
        // Reads back the bytes the app wrote to the printer socket's output stream.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val text = String(ByteArray(sink.available()).also { sink.read(it) }, Charsets.US_ASCII)
        // The receipt opens with printer control bytes, then the shop name on its own line.
        assertTrue(text.startsWith("\u001B@\u001Ba\u0001\u001BE\u0001\u001D!\u0001Khata Wallah\n"))
        assertTrue(text.contains("Bill: B-7\nDate: -\nCustomer: Asha\n"))
        // The item line shows quantity and unit price, then the line amount 2 × 60.25 = 120.50,
        // padded to the same width as the TOTAL line for 150.50 so the amounts line up.
        assertTrue(text.contains("Rice 1kg\n  2 x 60.25               120.50\n"))
        // After the total, the receipt must end with the closing control bytes.
        assertTrue(text.contains("TOTAL                     150.50\n") && text.endsWith("\u001Bd\u0003\u001DVB\u0000"))
    }

    @Test fun printReceiptSaysWhenBluetoothIsOffOrNoPrinterIsPaired() {
        // Permissions are granted up front, so no request appears and the Bluetooth checks run at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // With the adapter off, the app stops at the first check with a toast.
        adapter.setEnabled(false)
        bridge.printReceipt(invoice)
        assertEquals("Please enable Bluetooth first", toast())
        // With the adapter on but nothing bonded, the app shows a toast instead of an empty
        // printer chooser, so no dialog exists.
        adapter.setEnabled(true)
        bridge.printReceipt(invoice)
        assertEquals("No paired Bluetooth printers found. Pair a printer in Android settings.", toast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun receiptsAreSharedAsRealFilesAndPrinted() {
        // The receipt PDF shows the customer and the line amount 2 × 60.25 = 120.50.
        bridge.sharePdf(invoice)
        val pdf = String(shared("application/pdf"), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(Customer: Asha)") && pdf.contains("(Rs 120.50)"))
        bridge.shareInvoiceImage(invoice)
        // The invoice image is a PNG 1080 pixels wide.
        assertEquals(1080, ImageIO.read(shared("image/png").inputStream()).width)
        // A data URL: the prefix up to the comma is dropped and the base64 part is shared as raw
        // bytes under a wildcard image type.
        bridge.shareReceiptImage("data:image/png;base64,iVBORw0KGgo=", "B-7")
        assertArrayEquals(Base64.decode("iVBORw0KGgo=", 0), shared("image/*"))

        // The HTML is printed through a page load, so settle lets that load finish before
        // printPage adds the next job.
        bridge.printInvoiceHtml("<p>Invoice B-7</p>", "Invoice B-7")
        settle()
        bridge.printPage()
        // Each print job is recorded as title, arrow and source; the HTML job comes just before
        // the job for the page itself, whose source is the web app's URL.
        assertEquals("Invoice B-7 <- page <p>Invoice B-7</p>", PrintManagerStandIn.jobs.takeLast(2).first())
        assertTrue(PrintManagerStandIn.jobs.last().endsWith(" <- page ${ServerSettings.webAppUrl}"))
    }

    @Test fun pickersAnswerThePage() {
        bridge.scanBarcode()
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermissions(true))
        // The scan text holds a quote and a backslash, and the script shows both escaped inside a
        // JavaScript string literal, so the text can't end the call early.
        answer(lastForResult(), RESULT_OK, Intent().putExtra("SCAN_RESULT", "89\"01\\x"))
        assertEquals("""window.onBarcodeScanned && window.onBarcodeScanned("89\"01\\x");""", lastScript())

        // Contacts permission is granted ahead of time, so pickContact goes straight to the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        bridge.pickContact()
        val contact = Uri.parse("content://com.android.contacts/contacts/7")
        // The contact row says it has a phone number, which leads the app on to the phone table
        // row.
        rows(contact, listOf("_id", "display_name", "has_phone_number"), "7", "Ravi \"RK\"", "1")
        rows(Phone.CONTENT_URI, listOf("data1"), "+91 98000 00000")
        answer(lastForResult(), RESULT_OK, Intent().setData(contact))
        assertEquals("""window.onContactPicked && window.onContactPicked("Ravi \"RK\"", "+91 98000 00000");""", lastScript())

        bridge.pickImage()
        // The picked file holds two ASCII characters; the page gets them base64-encoded in a data
        // URL labelled image/jpeg, although the file name ends in .png.
        answer(lastForResult(), RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "p.png").apply { writeText("hi") })))
        assertEquals("""window.onImagePicked && window.onImagePicked("data:image/jpeg;base64,aGk=");""", lastScript())
        bridge.openCamera()
        val capture = lastForResult()
        // The camera writes its photo to the URI the app put in EXTRA_OUTPUT; the result intent
        // carries nothing, so the app must read from that URI.
        app.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write("ok".toByteArray()) }
        answer(capture, RESULT_OK)
        assertEquals("""window.onImagePicked && window.onImagePicked("data:image/jpeg;base64,b2s=");""", lastScript())

        // Starts as an empty array rather than null, so a null afterwards shows the callback was
        // called with null.
        var received: Array<Uri>? = emptyArray()
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, ValueCallback { received = it }, null)
        // Cancelling the chooser must still answer the WebView's callback, with null.
        answer(lastForResult(), RESULT_CANCELED)
        assertNull(received)
    }

    /**
     * Makes the content resolver answer queries on uri with a single row of values under columns.
     */
    private fun rows(uri: Uri, columns: List<String>, vararg values: String) =
        shadowOf(app.contentResolver).setCursor(uri, RoboCursor().apply { setColumnNames(columns); setResults(arrayOf(arrayOf<Any>(*values))) })

    /**
     * Each refusal shows a toast naming its feature, and the final checks show that no picker,
     * scanner or printer dialog opened afterwards.
     */
    @Test fun refusedPermissionsAreToldAndOpenNothing() {
        bridge.printReceipt(invoice)
        answerPermissions(false)
        assertEquals("Bluetooth permission is required for printing", toast())
        bridge.scanBarcode()
        answerPermissions(false)
        assertEquals("Camera permission is required to scan barcodes", toast())
        bridge.pickContact()
        answerPermissions(false)
        assertEquals("Contacts permission is required to pick a customer", toast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun shareAndLinksStartTheirIntents() {
        bridge.shareText("hello")
        // shareText wraps a plain text intent in a chooser.
        assertEquals("hello", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        bridge.openWhatsAppChat("919800000000", "Hi & bye")
        // The message is percent-encoded in the chat link: a space becomes %20 and & becomes %26.
        assertEquals("https://wa.me/919800000000?text=Hi%20%26%20bye", started().dataString)
        bridge.openUrlNative("intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end")
        // An intent URI opens what it describes: its scheme and host become the data, and its
        // package is kept.
        started().let { assertEquals("zxing://scan/", it.dataString); assertEquals("com.google.zxing.client.android", it.`package`) }
        // A link naming a component of this app opens no component, only what a browser may open.
        bridge.openUrlNative("intent:#Intent;component=com.example.app/.ui.MainActivity;S.k=v;end")
        started().let { assertNull(it.component); assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE)) }
        // Not an intent URI that parses: the link opens as a plain VIEW.
        bridge.openUrlNative("intent://x#Intent;launchFlags=oops;end")
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("intent://x#Intent;launchFlags=oops;end", it.dataString) }
    }

    @Test fun backupRestoresIntoTheActiveStore() {
        // Backups need a working AndroidKeyStore, so it is installed before sign-in.
        AndroidKeyStoreStandIn.install()
        signIn("S1")
        bridge.cacheData("before", """{"v":1}""")
        // The silent backup replies with JSON that names the file it wrote.
        val backup = File(JSONObject(bridge.performSilentBackup()).getString("file"))
        // Written after the backup, so the restore should remove it.
        bridge.cacheData("after", """{"v":2}""")
        bridge.openBackupPicker()
        answer(lastForResult(), RESULT_OK, Intent().setData(Uri.fromFile(backup)))

        assertEquals("Backup restored successfully!", toast())
        // Restore replaces the store's cached data: the key written after the backup is gone
        // (empty string), and the earlier one is back with value 1, nested under data.
        assertEquals("", bridge.getCachedData("after"))
        assertEquals(1, JSONObject(bridge.getCachedData("before")).getJSONObject("data").getInt("v"))
        // The page reloads exactly once, so it reads the restored data.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test fun aKeystoreFaultFailsTheBackupAndKeepsTheStoredPassphrase() {
        AndroidKeyStoreStandIn.install()
        signIn("S1")
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = "KhataWallah_DB_Key_v1"
        // Keeps the current key, or null when there is none, so the finally block can put the
        // keystore back.
        val before = keys.getKey(alias, null)
        // Nothing stored yet and the key can't encrypt: no backup under a passphrase kept nowhere.
        keys.setKeyEntry(alias, SecretKeySpec(ByteArray(5), "AES"), null, null)
        try {
            assertFalse(JSONObject(bridge.performSilentBackup()).getBoolean("success"))
        } finally {
            // Puts the saved key back, or removes the test key when there was none before.
            if (before != null) keys.setKeyEntry(alias, before, null, null) else keys.deleteEntry(alias)
        }
        // With the key back, the backup succeeds; this file is restored at the end.
        val backup = File(JSONObject(bridge.performSilentBackup()).getString("file"))
        // The key is missing for one call: that backup fails and the stored passphrase stays.
        val key = keys.getKey(alias, null)
        keys.deleteEntry(alias)
        assertFalse(JSONObject(bridge.performSilentBackup()).getBoolean("success"))
        // With the key back, the earlier backup must restore, which shows the failed call left the
        // stored passphrase in place.
        keys.setKeyEntry(alias, key, null, null)
        bridge.openBackupPicker()
        answer(lastForResult(), RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        assertEquals("Backup restored successfully!", toast())
    }

    @Test fun whatIsNoBackupOfThisStoreIsRefused() {
        AndroidKeyStoreStandIn.install()
        signIn("S1")
        val backup = File(JSONObject(bridge.performSilentBackup()).getString("file"))
        // A copy of a genuine backup with one byte changed; with the junk file and the genuine
        // one, all three must fail the same way.
        val tampered = File(app.cacheDir, "t.kwb").apply { writeBytes(backup.readBytes().also { it[40] = (it[40] + 1).toByte() }) }
        val junk = File(app.cacheDir, "junk.kwb").apply { writeText("not a backup") }
        // After switching to S2, even the genuine backup belongs to another store.
        signIn("S2")
        bridge.cacheData("kept", """{"v":3}""")
        for (file in listOf(junk, tampered, backup)) {
            bridge.openBackupPicker()
            answer(lastForResult(), RESULT_OK, Intent().setData(Uri.fromFile(file)))
            assertEquals("Failed to restore backup. Invalid or corrupted file.", toast())
        }
        // The S2 value written before the attempts survives, and the page is never reloaded.
        assertEquals(3, JSONObject(bridge.getCachedData("kept")).getJSONObject("data").getInt("v"))
        assertEquals(0, shadowOf(activity.webView).reloadInvocations)
    }

    @Test fun shellHelpersReachTheScreenAndThePage() {
        bridge.showToast("Hello")
        assertEquals("Hello", toast())
        // The spinner is turned on first, so the call has something to stop.
        activity.swipeRefreshLayout.isRefreshing = true
        bridge.stopRefreshSpinner()
        assertFalse(activity.swipeRefreshLayout.isRefreshing)
        // A status padded with spaces still sets a status-bar colour, and conflict sets a
        // different one.
        bridge.setSystemStatus(" offline ")
        assertEquals(Color.parseColor("#616161"), activity.window.statusBarColor)
        bridge.setSystemStatus("conflict")
        assertEquals(Color.parseColor("#C62828"), activity.window.statusBarColor)

        bridge.startSmsRetriever()
        settle()
        // After start and settle, the last script already calls the callback with null; the
        // message itself arrives later through the broadcast below.
        assertEquals("window.onSmsRetrieved && window.onSmsRetrieved(null);", lastScript())
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION) // Play services, the sender, holds it
        // The broadcast carries a success status and the message text, and the page gets that text
        // with its quotes escaped.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your OTP is \"1234\""))
        settle()
        assertEquals("""window.onSmsRetrieved && window.onSmsRetrieved("Your OTP is \"1234\"");""", lastScript())
    }
}
