/*
 * Ties the stored device identity to an EC P-256 signing key in the Android Keystore under alias.
 * getOrCreate returns the saved identity only while the key's public key still hashes to its
 * keyId. sign needs that key, so it fails until getOrCreate has made it.
 */
package com.example.app.control

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID

class DeviceIdentityManager(private val db:ControlDatabase,private val alias:String="KW_Device_Signing_v1"){
 fun getOrCreate(legacyDeviceId:String):DeviceIdentity=synchronized(this){
  val ks=KeyStore.getInstance("AndroidKeyStore").apply{load(null)}
  db.identity()?.let{id->
   val cert=ks.getCertificate(alias)?:throw IllegalStateException("DEVICE_KEY_RECOVERY_REQUIRED")
   check(DeviceProtocol.hash(cert.publicKey.encoded)==id.keyId){"DEVICE_KEY_RECOVERY_REQUIRED"};return id
  }
  // If the alias already holds a key but no identity is stored, that key is reused rather than
  // replaced.
  if(!ks.containsAlias(alias))KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore").apply{initialize(KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).setUserAuthenticationRequired(false).build());generateKeyPair()}
  val pub=ks.getCertificate(alias).publicKey.encoded
  // A legacy id that parses as a UUID is kept in canonical form; anything else gets a random UUID.
  val identity=DeviceIdentity(runCatching{UUID.fromString(legacyDeviceId).toString()}.getOrElse{UUID.randomUUID().toString()},DeviceProtocol.hash(pub),Base64.encodeToString(pub,Base64.NO_WRAP))
  db.saveIdentity(identity);return identity
 }
 fun sign(message:String):ByteArray{
  val key=KeyStore.getInstance("AndroidKeyStore").apply{load(null)}.getKey(alias,null) as? PrivateKey ?: throw IllegalStateException("DEVICE_KEY_RECOVERY_REQUIRED")
  return DeviceProtocol.sign(message,key)
 }
}
