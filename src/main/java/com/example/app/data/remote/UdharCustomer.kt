package com.example.app.data.remote

/** Udhar (credit) customer with outstanding due amount and trust score */
data class UdharCustomer(
    val id: String,
    val name: String,
    val phone: String,
    val due: Double,
    val score: Int
)
