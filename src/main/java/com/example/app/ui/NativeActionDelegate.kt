/*
 * Connects native pickers, the camera and the barcode scanner to global JavaScript handlers in the
 * activity's WebView. Each launcher is registered while the delegate is being constructed, so the
 * delegate must be built during activity setup. The launch methods run later, and their results
 * return through the registered callbacks. Text results are escaped into JavaScript string
 * literals. Images are read into base64 data URLs on a background thread and posted back to the UI
 * thread. Backup restore writes into the container's active database for the session's store.
 */
package com.example.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.ContactsContract
import android.util.Base64
import android.webkit.ValueCallback
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.app.KhataApplication
import com.example.app.data.local.BackupManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File

/**
 * Owns the Activity Result launchers and the helpers that bridge native
 * capabilities (barcode scanner, file picker, contacts, camera, image picker,
 * backup files) to JavaScript calls back into the WebView.
 */
class NativeActionDelegate(private val activity: MainActivity) {
    /**
     * openCamera sets this before launching the camera, and the camera result callback reads it
     * back.
     */
    var currentPhotoUri: Uri? = null
    /**
     * fileChooserLauncher hands this callback exactly one value and then clears it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    val barcodeLauncher: ActivityResultLauncher<ScanOptions> =
        activity.registerForActivityResult(ScanContract()) { result ->
            if (result.contents != null) {
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again. For example, a"b becomes a\"b inside the literal.
                val code = result.contents.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r")
                // The && guard makes the call do nothing if the page has not defined the handler.
                activity.webView.evaluateJavascript(
                    "window.onBarcodeScanned && window.onBarcodeScanned(\"$code\");",
                    null,
                )
            }
        }

    val backupRestoreLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let {
                val app = activity.application as KhataApplication
                val storeId = app.container.sessionStore.storeId
                if (storeId != null) {
                    // This throws unless the active database belongs to the session's store, so a
                    // restore never lands in another store's file.
                    val dbHelper = app.container.requireActiveDatabase(storeId)
                    if (BackupManager.restoreBackup(activity, it, dbHelper)) {
                        toast("Backup restored successfully!")
                        // Reloading makes the page read its data again from the restored database.
                        activity.webView.reload()
                    } else {
                        toast("Failed to restore backup. Invalid or corrupted file.")
                    }
                } else {
                    toast("Failed to restore backup. No active store session.")
                }
            }
        }

    val fileChooserLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                filePathCallback?.onReceiveValue(arrayOf(uri))
            } else {
                // A null array tells the WebView the chooser was cancelled, so the web input is
                // never left waiting.
                filePathCallback?.onReceiveValue(null)
            }
            filePathCallback = null
        }

    val contactLauncher: ActivityResultLauncher<Void?> =
        activity.registerForActivityResult(ActivityResultContracts.PickContact()) { uri ->
            if (uri != null) {
                var cursor: Cursor? = null
                var phoneCursor: Cursor? = null
                try {
                    val resolver = activity.contentResolver
                    // The picked URI returns the contact row, but phone numbers live in a separate
                    // table that is queried below by contact ID.
                    cursor = resolver.query(uri, null, null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                        val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)

                        val id = cursor.getString(idIndex)
                        val name = cursor.getString(nameIndex)
                        val hasPhoneIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                        // Any value above zero means the contact has at least one number;
                        // otherwise phoneNumber stays empty.
                        val hasPhone = cursor.getString(hasPhoneIndex).toInt()

                        var phoneNumber = ""
                        if (hasPhone > 0) {
                             phoneCursor = resolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                arrayOf(id),
                                null
                             )
                             // Only the first matching number is used. If no rows match, the
                             // handler receives an empty string for the phone.
                             if (phoneCursor != null && phoneCursor.moveToFirst()) {
                                val phoneIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                phoneNumber = phoneCursor.getString(phoneIndex)
                             }
                        }

                        // Uses the same escape order as the barcode result. A null display name
                        // becomes an empty string.
                        val escapedName = name?.replace("\\", "\\\\")?.replace("\"", "\\\"") ?: ""
                        val escapedPhone = phoneNumber.replace("\\", "\\\\").replace("\"", "\\\"")

                        activity.webView.evaluateJavascript(
                            "window.onContactPicked && window.onContactPicked(\"$escapedName\", \"$escapedPhone\");",
                            null
                        )
                    }
                } catch (e: Exception) {
                    // Any failure in either lookup becomes a toast instead of escaping the result
                    // callback.
                    toast("Error reading contact: ${e.message}")
                } finally {
                    phoneCursor?.close()
                    cursor?.close()
                }
            }
        }

    val imagePickerLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                // Read the stream off the UI thread
                Thread {
                    try {
                        val inputStream = activity.contentResolver.openInputStream(uri)
                        // The whole image is read into memory, because it is sent to the page as a
                        // single data URL.
                        val bytes = inputStream?.readBytes()
                        inputStream?.close()

                        if (bytes != null) {
                            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                            // When the resolver reports no type, the URL falls back to image/jpeg.
                            val mimeType = activity.contentResolver.getType(uri) ?: "image/jpeg"
                            val fullDataUrl = "data:$mimeType;base64,$base64"

                            // evaluateJavascript must run on the UI thread, so the result is
                            // posted back there from the worker thread.
                            activity.runOnUiThread {
                                activity.webView.evaluateJavascript(
                                    "window.onImagePicked && window.onImagePicked(\"$fullDataUrl\");",
                                    null
                                )
                            }
                        }
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            toast("Error reading image: ${e.message}")
                        }
                    }
                }.start()
            }
        }

    val cameraLauncher: ActivityResultLauncher<Uri> =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success && currentPhotoUri != null) {
                Thread {
                    try {
                        // The camera app wrote the photo to the URI given at launch, so it is read
                        // back from that same URI.
                        val inputStream = activity.contentResolver.openInputStream(currentPhotoUri!!)
                        val bytes = inputStream?.readBytes()
                        inputStream?.close()

                        if (bytes != null) {
                            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                            // The type is fixed as JPEG because openCamera always creates a .jpg
                            // file.
                            val fullDataUrl = "data:image/jpeg;base64,$base64"

                            activity.runOnUiThread {
                                activity.webView.evaluateJavascript(
                                    "window.onImagePicked && window.onImagePicked(\"$fullDataUrl\");",
                                    null
                                )
                            }
                        }
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            toast("Error reading captured image: ${e.message}")
                        }
                    }
                }.start()
            }
        }

    private fun toast(msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

    fun launchBarcodeScanner() {
        val options = ScanOptions()
        options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
        options.setPrompt("Scan a product barcode")
        options.setBeepEnabled(true)
        // The result arrives in barcodeLauncher's callback. A cancelled scan leaves contents null,
        // and nothing is sent to the page.
        barcodeLauncher.launch(options)
    }

    /**
     * Any file type can be chosen. restoreBackup returning false produces the failure toast.
     */
    fun openBackupPicker() = backupRestoreLauncher.launch("*/*")

    fun launchContactPicker() {
        // Without permission, the method only requests it and returns. onContactsPermissionResult
        // then opens the picker once the permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), MainActivity.REQUEST_CONTACTS)
            return
        }
        contactLauncher.launch(null)
    }

    fun onContactsPermissionResult(granted: Boolean) {
        // If permission is refused, the toast explains why no picker appeared.
        if (granted) contactLauncher.launch(null)
        else toast("Contacts permission is required to pick a customer")
    }

    fun launchImagePicker() = imagePickerLauncher.launch("image/*")

    fun openCamera() {
        try {
            // The photo goes to a time-stamped temporary file in the app's external pictures
            // directory.
            val photoFile = File.createTempFile(
                "JPEG_${System.currentTimeMillis()}_",
                ".jpg",
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            )
            // The camera app needs a content URI it can write to. The authority is built from the
            // package name and must match a configured FileProvider.
            val photoUri: Uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                photoFile
            )
            currentPhotoUri = photoUri
            cameraLauncher.launch(photoUri)
        } catch (e: Exception) {
            // Failures such as an unavailable directory or an unmatched authority show a toast,
            // and the camera is not launched.
            toast("Could not create file for camera: ${e.message}")
        }
    }
}
