/*
 * Prints an invoice receipt on a paired Bluetooth thermal printer: the receipt becomes ESC/POS
 * bytes (a 32-column layout), which go over an RFCOMM socket (Serial Port Profile) on a background
 * thread. The outcome is told in a toast.
 */
package com.example.app.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.widget.Toast
import com.example.app.bridge.InvoiceReceipt
import com.example.app.data.remote.SessionStore
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID

class PrinterHandler(private val activity: Activity, private val session: SessionStore) {
    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val WIDTH = 32
        private val INIT = byteArrayOf(0x1B, 0x40)
        private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0)
        private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 1)
        private val BOLD_ON = byteArrayOf(0x1B, 0x45, 1)
        private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0)
        private val DOUBLE_HEIGHT = byteArrayOf(0x1D, 0x21, 0x01)
        private val NORMAL_SIZE = byteArrayOf(0x1D, 0x21, 0x00)
        private val FEED_AND_CUT = byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 0x42, 0)
    }

    @SuppressLint("MissingPermission")
    fun printEscPos(receipt: InvoiceReceipt, device: BluetoothDevice) {
        val bytes = buildReceipt(receipt)
        Thread {
            val message = try {
                device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                    socket.connect()
                    socket.outputStream.apply { write(bytes); flush() }
                }
                "Receipt sent to ${device.name ?: device.address}"
            } catch (e: Exception) {
                "Print error: ${e.message}"
            }
            activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
        }.start()
    }

    private fun buildReceipt(receipt: InvoiceReceipt): ByteArray {
        val out = ByteArrayOutputStream()
        fun text(line: String) = out.write((line + "\n").toByteArray(Charsets.US_ASCII))
        fun columns(left: String, right: String) =
            text(left.take(WIDTH - right.length - 1).padEnd(WIDTH - right.length) + right)
        val rule = "-".repeat(WIDTH)

        out.write(INIT)
        out.write(ALIGN_CENTER); out.write(BOLD_ON); out.write(DOUBLE_HEIGHT)
        text(session.storeName)
        out.write(NORMAL_SIZE); out.write(BOLD_OFF); out.write(ALIGN_LEFT)
        text("Bill: ${receipt.billNo ?: "-"}")
        text("Date: ${receipt.date ?: receipt.createdAt ?: "-"}")
        text("Customer: ${receipt.customerName ?: "Walk-in"}")
        text(rule)
        for (item in receipt.items.orEmpty()) {
            val qty = item.quantity ?: 0
            val price = item.price ?: 0.0
            text((item.productName ?: item.name ?: "Item").take(WIDTH))
            columns("  $qty x ${amount(price)}", amount(qty * price))
        }
        text(rule)
        out.write(BOLD_ON)
        columns("TOTAL", amount(receipt.totalAmount ?: receipt.total ?: 0.0))
        out.write(BOLD_OFF)
        out.write(ALIGN_CENTER)
        text("Thank you!")
        out.write(FEED_AND_CUT)
        return out.toByteArray()
    }

    private fun amount(value: Double) = String.format(Locale.US, "%.2f", value)
}
