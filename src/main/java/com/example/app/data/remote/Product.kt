package com.example.app.data.remote

// ── Parsed product ───────────────────────────────────────────────────────────

data class Product(
    val id: String,
    val name: String,
    val sku: String,
    val price: Double,
    val stock: Double,
    val image: String = "",
    val isTrending: Boolean = false,
    val category: String = "",
)
