/*
 * Holds the installation id, key id and public key text stored in the identity table.
 */
package com.example.app.control

data class DeviceIdentity(
    val installationId: String,
    val keyId: String,
    val publicKeySpki: String
)
