/*
 * Checks the bridge's customer, credit ledger, expense and invoice calls against the signed-in
 * store's local data. Each test starts signed in with products imported, writes through bridge
 * calls that take and return JSON, and reads back through the list and detail calls. Writes reply
 * with success, duplicate or an error string. The invoice snapshot adds server rows without
 * replacing a local sale that has the same id.
 */
package com.example.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Customers, credit ledger entries, expenses and invoices. */
class LedgerTest : BridgeHarness() {

    @Before
    fun signedIn() {
        // Runs before each test: writes need a signed-in session, and the sale tests sell products
        // p1 and p2.
        signIn()
        importProducts()
    }

    /**
     * Finds one customer in the credit list by id; first throws if no row has that id.
     */
    private fun customer(id: String) = json(bridge.getUdharCustomerList()).getJSONArray("customers").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("id") == id }
    }

    @Test
    fun customersAndTheirCreditLedger() {
        // The first create returns success, and the same id again returns duplicate instead of
        // adding a second row.
        assertTrue(json(bridge.createCustomer("""{"id":"c1","full_name":"Asha","phone_number":"9000000001"}""")).getBoolean("success"))
        bridge.createCustomer("""{"id":"c2","full_name":"Bilal","phone_number":"9000000002"}""")
        assertTrue(json(bridge.createCustomer("""{"id":"c1","full_name":"Asha","phone_number":"9000000001"}""")).getBoolean("duplicate"))
        // The snapshot adds one server customer, so c1, c2 and sc1 make three.
        assertTrue(bridge.importCustomersSnapshot("""[{"id":"sc1","full_name":"Server Cust","phone_number":"9000000003","total_due_amount":70}]"""))
        assertEquals(3, json(bridge.getAdminCustomersDto()).getJSONObject("summary").getInt("total_customers"))

        // A credit of 50 on a zero balance gives 50, and the payment of 20 below brings it down to
        // 30.
        val credit = json(bridge.createUdharTransaction("""{"id":"u1","customer_id":"c2","type":"CREDIT_GIVEN","amount":50,"description":"Loan"}"""))
        assertEquals(50.0, credit.getJSONObject("data").getDouble("new_balance"), 0.0)
        val paid = json(bridge.createUdharTransaction("""{"id":"u2","customer_id":"c2","type":"PAYMENT_RECEIVED","amount":20,"payment_method":"cash"}"""))
        assertEquals(30.0, paid.getJSONObject("data").getDouble("new_balance"), 0.0)
        // A payment of 100 against a due of 30 is refused; neither it nor the two failures after
        // it change the balance, which is still 30 below.
        assertTrue(json(bridge.createUdharTransaction("""{"id":"u3","customer_id":"c2","type":"PAYMENT_RECEIVED","amount":100}""")).getString("error").startsWith("PAYMENT_EXCEEDS_DUE"))
        assertEquals("unsupported udhar type", json(bridge.createUdharTransaction("""{"id":"u4","customer_id":"c2","type":"GIFT","amount":1}""")).getString("error"))
        assertTrue(json(bridge.createUdharTransaction("""{"id":"u5","customer_id":"zz","type":"CREDIT_GIVEN","amount":1}""")).getString("error").startsWith("CUSTOMER_NOT_FOUND"))

        val bilal = customer("c2")
        assertEquals(30.0, bilal.getDouble("total_due_amount"), 0.0)
        assertEquals(0, bilal.getInt("is_blocked"))
        // The row carries a creation timestamp starting with 20.
        assertTrue(bilal.getString("created_at").startsWith("20"))
        // Both customer lists return the same JSON text.
        assertEquals(bridge.getUdharCustomerList(), bridge.getOfflineCustomers())
        // Only the two accepted entries are in the ledger.
        assertEquals(2, json(bridge.getCustomerTransactions("c2")).getJSONArray("transactions").length())
        assertEquals(0.0, json(bridge.getCustomerAdvanceBalance("c2")).getDouble("available_balance"), 0.0)
        assertEquals("CUSTOMER_NOT_FOUND", json(bridge.getCustomerInsights("nobody", 30)).getString("error"))
    }

    @Test
    fun customerInsightsCountSalesAndCredit() {
        bridge.createCustomer("""{"id":"c1","full_name":"Asha","phone_number":"9000000001"}""")
        // A sale of 80: 50 paid by UPI and 30 put on credit.
        bridge.createSale("""{"id":"sale-1","total_amount":80,"customer_id":"c1","udhar_amount":30,"items":[{"product_id":"p1","product_name":"Rice","quantity":1,"price":60},{"product_id":"p2","product_name":"Salt","quantity":1,"price":20}],"payments":[{"payment_method":"UPI","amount":50}]}""")
        val summary = json(bridge.getCustomerInsights("c1", 30)).getJSONObject("summary")
        assertEquals(1, summary.getInt("orders"))
        assertEquals(80.0, summary.getDouble("spend"), 0.0)
        // Insights count one order, spend of the full 80 and outstanding of the 30 on credit.
        assertEquals(30.0, summary.getDouble("outstanding"), 0.0)
    }

    @Test
    fun expensesAreRecordedDeletedAndImported() {
        // The same rent JSON is posted twice, and the second reply is duplicate.
        val rent = """{"id":"e1","category":"Rent","amount":500,"expense_date":"2026-12-18","description":"Shop rent"}"""
        assertTrue(json(bridge.createExpense(rent)).getBoolean("success"))
        bridge.createExpense("""{"id":"e2","category":"Tea","amount":30,"expense_date":"2026-12-18"}""")
        assertTrue(json(bridge.createExpense(rent)).getBoolean("duplicate"))
        assertEquals("expense_date is required", json(bridge.createExpense("""{"id":"e3","category":"Tea","amount":30}""")).getString("error"))
        assertTrue(json(bridge.deleteExpense("""{"id":"e2"}""")).getBoolean("success"))
        // Deleting an unknown id returns an error ending with that id.
        assertEquals("EXPENSE_NOT_FOUND:e9", json(bridge.deleteExpense("""{"id":"e9"}""")).getString("error"))
        assertTrue(bridge.importExpensesSnapshot("""[{"id":"srv-1","category":"Power","amount":900,"expense_date":"2026-12-01"}]"""))

        val expenses = json(bridge.getExpensesDto()).getJSONArray("expenses")
        // e2 was deleted, so the local e1 and the imported srv-1 remain.
        assertEquals(setOf("e1", "srv-1"), (0 until expenses.length()).map { expenses.getJSONObject(it).getString("id") }.toSet())
    }

    @Test
    fun invoiceSnapshotNeverOverwritesALocalSale() {
        // Local sale-1 of 80, with two items and one cash payment.
        bridge.createSale("""{"id":"sale-1","total_amount":80,"items":[{"product_id":"p1","product_name":"Rice","quantity":1,"price":60},{"product_id":"p2","product_name":"Salt","quantity":1,"price":20}],"payments":[{"payment_method":"CASH","amount":80}]}""")
        // The snapshot holds a new inv-9 and a sale-1 that claims a total of 1 from the server.
        assertTrue(bridge.importInvoicesSnapshot("""[{"id":"inv-9","bill_no":"B9","total_amount":99,"created_at":"2026-12-01T10:00:00.000Z"},{"id":"sale-1","bill_no":"SERVER","total_amount":1}]"""))

        // Two invoices, not three: the server's sale-1 adds no row, and the local detail keeps
        // total 80, two items and one payment.
        assertEquals(2, json(bridge.getLocalInvoicesDto()).getJSONArray("invoices").length())
        val detail = json(bridge.getLocalInvoiceDetail("sale-1"))
        assertEquals(80.0, detail.getDouble("total_amount"), 0.0)
        assertEquals(2, detail.getJSONArray("items").length())
        assertEquals(1, detail.getJSONArray("payments").length())
        assertTrue(json(bridge.getLocalInvoiceDetail("nope")).has("error"))
    }
}
