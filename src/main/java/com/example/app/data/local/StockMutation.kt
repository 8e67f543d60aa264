package com.example.app.data.local

/**
 * Stock change for a single product, applied while a sale is recorded.
 */
data class StockMutation(
    val productId: String,
    val quantity: Double
)
