package com.example.app

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The page cache, catalogue, sales, cancellations, returns and payments. */
class CatalogueAndSaleTest : BridgeHarness() {
    private val twoLineCreditSale = """{"id":"sale-1","total_amount":140,"customer_id":"c1","customer_name":"Asha","payment_status":"PARTIAL","udhar_amount":40,
        "items":[{"product_id":"p1","product_name":"Rice","quantity":2,"price":60},{"product_id":"p2","product_name":"Salt","quantity":1,"price":20}],
        "payments":[{"payment_method":"CASH","amount":100}]}"""
    private val cashSale = """{"id":"sale-2","total_amount":60,"items":[{"product_id":"p1","product_name":"Rice","quantity":1,"price":60}],"payments":[{"payment_method":"UPI","amount":60}]}"""

    @Before
    fun signedInWithProducts() {
        signIn()
        importProducts()
    }

    private fun due(customer: String): Double {
        val list = json(bridge.getUdharCustomerList()).getJSONArray("customers")
        return (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("id") == customer }.getDouble("total_due_amount")
    }

    private fun addCustomer() = bridge.createCustomer("""{"id":"c1","full_name":"Asha","phone_number":"9000000001"}""")

    @Test
    fun pageCacheKeepsWhatThePageStored() {
        bridge.cacheData("dashboard", """{"sales":3}""")
        assertEquals(3, json(bridge.getCachedData("dashboard")).getJSONObject("data").getInt("sales"))
        assertEquals("", bridge.getCachedData("missing"))
    }

    @Test
    fun catalogueSearchFollowsRenames() {
        assertEquals(2, JSONArray(bridge.getProducts(10, 0, null)).length())
        assertEquals("p1", JSONArray(bridge.getProducts(10, 0, "rice")).getJSONObject(0).getString("id"))
        assertEquals("p2", json(bridge.getAdminProductsDto("salt")).getJSONArray("products").getJSONObject(0).getString("id"))
        assertTrue(bridge.upsertProductSnapshot("""{"id":"p3","name":"Sugar","price":45,"stock":7}"""))
        assertEquals(3, JSONArray(bridge.getOfflineProducts()).length())

        // A server snapshot keeps the local stock, and search sees the new name only.
        assertTrue(bridge.mergeProductSnapshotPreserveStock("""{"id":"p1","name":"Basmati","sku":"BAS1","price":65,"stock":999}"""))
        assertEquals(10.0, stock("p1"), 0.0)
        assertEquals("p1", JSONArray(bridge.getProducts(10, 0, "basmati")).getJSONObject(0).getString("id"))
        assertEquals(0, JSONArray(bridge.getProducts(10, 0, "rice")).length())

        assertTrue(bridge.removeCachedProduct("p3"))
        assertEquals(2, JSONArray(bridge.getPosProductsDto(null)).length())
    }

    @Test
    fun fullSnapshotWaitsForPendingOperations() {
        addCustomer()
        assertFalse(bridge.replaceProductsSnapshot("""[{"id":"p9","name":"Oil","price":150,"stock":3}]"""))
        assertEquals(2, JSONArray(bridge.getPosProductsDto(null)).length())
    }

    @Test
    fun saleMovesStockAndCreditAndKeepsOneInvoiceNumber() {
        addCustomer()
        val first = json(bridge.createSale(twoLineCreditSale))
        assertTrue(first.getBoolean("success"))
        val replay = json(bridge.createSale(twoLineCreditSale))
        assertTrue(replay.getBoolean("duplicate"))
        assertEquals(first.getString("local_operation_id"), replay.getString("local_operation_id"))
        assertEquals(first.getString("bill_no"), replay.getString("bill_no"))
        val second = json(bridge.createSale(cashSale))
        assertTrue(first.getString("bill_no").endsWith("000001"))
        assertTrue(second.getString("bill_no").endsWith("000002"))

        assertEquals(7.0, stock("p1"), 0.0)
        assertEquals(4.0, stock("p2"), 0.0)
        assertEquals(40.0, due("c1"), 0.0)
        assertEquals(40.0, bridge.getSaleOutstanding("sale-1"), 0.0)
        assertEquals("HASH_MISMATCH", json(bridge.createSale(twoLineCreditSale.replace("\"quantity\":1", "\"quantity\":3"))).getString("error"))
    }

    @Test
    fun failedSaleChangesNothing() {
        val unknown = """{"id":"sale-9","total_amount":80,"items":[{"product_id":"p1","product_name":"Rice","quantity":1,"price":60},{"product_id":"px","product_name":"?","quantity":1,"price":20}]}"""
        assertEquals("PRODUCT_NOT_FOUND:px", json(bridge.createSale(unknown)).getString("error"))
        assertEquals("sale id is required", json(bridge.createSale("""{"total_amount":10}""")).getString("error"))
        assertEquals("customer_id is required when udhar_amount > 0", json(bridge.createSale(cashSale.replace("\"total_amount\":60", "\"total_amount\":60,\"udhar_amount\":5"))).getString("error"))
        assertEquals(10.0, stock("p1"), 0.0)
        assertEquals(0, bridge.getPendingOutboxCount())
    }

    @Test
    fun cancelPutsStockAndCreditBack() {
        addCustomer()
        bridge.createSale(twoLineCreditSale)
        val cancel = json(bridge.cancelSale("""{"sale_id":"sale-1","reason":"mistake"}"""))
        assertTrue(cancel.getBoolean("success"))
        assertTrue(json(bridge.cancelSale("""{"sale_id":"sale-1","reason":"mistake"}""")).getBoolean("duplicate"))
        assertEquals(10.0, stock("p1"), 0.0)
        assertEquals(5.0, stock("p2"), 0.0)
        assertEquals(0.0, due("c1"), 0.0)
        assertEquals("CANCELLED", json(bridge.getLocalInvoiceDetail("sale-1")).getString("lifecycle_status"))
        assertEquals("SALE_NOT_FOUND:nope", json(bridge.cancelSale("""{"sale_id":"nope"}""")).getString("error"))
    }

    @Test
    fun returnsStayWithinWhatWasSold() {
        addCustomer()
        bridge.createSale(cashSale)
        bridge.createSale(twoLineCreditSale)
        val tooMany = json(bridge.createReturn("""{"id":"r1","sale_id":"sale-2","items":[{"product_id":"p1","quantity":2}],"financial_action":{"type":"REFUND","amount":60,"method":"CASH"}}"""))
        assertTrue(tooMany.getString("error").startsWith("RETURN_EXCEEDS_REMAINING"))
        val refund = json(bridge.createReturn("""{"id":"r1","sale_id":"sale-2","items":[{"product_id":"p1","quantity":1}],"financial_action":{"type":"REFUND","amount":60,"method":"CASH"}}"""))
        assertEquals(60.0, refund.getJSONObject("data").getDouble("return_value"), 0.0)
        assertTrue(json(bridge.createReturn("""{"id":"r2","sale_id":"sale-2","items":[{"product_id":"p1","quantity":1}],"financial_action":{"type":"NO_REFUND"}}""")).getString("error").startsWith("RETURN_EXCEEDS_REMAINING"))
        assertEquals(8.0, stock("p1"), 0.0)

        // Returning salt from the credit sale takes it off the customer's due.
        val reversal = json(bridge.createReturn("""{"id":"r3","sale_id":"sale-1","items":[{"product_id":"p2","quantity":1}],"financial_action":{"type":"UDHAR_REVERSAL","amount":20}}"""))
        assertTrue(reversal.toString(), reversal.getBoolean("success"))
        assertEquals(20.0, due("c1"), 0.0)
        assertEquals(5.0, stock("p2"), 0.0)
        val tooMuchRefund = json(bridge.createReturn("""{"id":"r4","sale_id":"sale-1","items":[{"product_id":"p1","quantity":1}],"financial_action":{"type":"REFUND","amount":500,"method":"CASH"}}"""))
        assertTrue(tooMuchRefund.getString("error").startsWith("RETURN_FINANCIAL_EXCEEDS_VALUE"))
    }

    @Test
    fun paymentsSettleTheSale() {
        addCustomer()
        bridge.createSale(twoLineCreditSale)
        val payment = json(bridge.createPayment("""{"id":"pay-1","sale_id":"sale-1","amount":15,"payment_method":"CASH"}"""))
        assertTrue(payment.getBoolean("success"))
        assertEquals(payment.getString("local_operation_id"), json(bridge.createPayment("""{"id":"pay-1","sale_id":"sale-1","amount":15,"payment_method":"CASH"}""")).getString("local_operation_id"))
        assertEquals(25.0, bridge.getSaleOutstanding("sale-1"), 0.0)
        bridge.createPayment("""{"id":"pay-2","sale_id":"sale-1","amount":25,"payment_method":"UPI"}""")
        assertEquals(0.0, bridge.getSaleOutstanding("sale-1"), 0.0)
        assertEquals("PAID", json(bridge.getLocalInvoiceDetail("sale-1")).getString("payment_status"))
        assertEquals("amount must be > 0", json(bridge.createPayment("""{"id":"pay-3","sale_id":"sale-1","amount":0}""")).getString("error"))
    }
}
