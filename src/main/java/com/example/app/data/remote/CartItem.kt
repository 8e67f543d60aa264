/*
 * Pairs a Product with a mutable quantity that defaults to one.
 */
package com.example.app.data.remote

data class CartItem(val product: Product, var quantity: Int = 1)
