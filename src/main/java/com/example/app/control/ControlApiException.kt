/*
 * Carries the HTTP status and a short error code, which is also the exception message.
 */
package com.example.app.control

class ControlApiException(
    val status: Int,
    val code: String
) : Exception(code)
