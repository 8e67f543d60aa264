/*
 * Builds and signs the canonical text of a device request, using SHA-256 hashes as lowercase hex,
 * always 64 characters.
 */
package com.example.app.control

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature

object DeviceProtocol{
 fun hash(bytes:ByteArray)=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(""){"%02x".format(it.toInt() and 0xff)}
 fun hash(text:String)=hash(text.toByteArray(StandardCharsets.UTF_8))
 /**
  * Eleven fields are joined by newlines, with the body replaced by its hash; field order is part
  * of the signed message.
  */
 fun canonical(path:String,installationId:String,deviceId:String,bindingId:String,keyId:String,credentialHash:String,timestamp:String,nonce:String,body:ByteArray):String=listOf("KW-DEVICE-V1","POST",path,installationId,deviceId,bindingId,keyId,credentialHash,timestamp,nonce,hash(body)).joinToString("\n")
 fun sign(message:String,key:PrivateKey):ByteArray=Signature.getInstance("SHA256withECDSA").run{initSign(key);update(message.toByteArray(StandardCharsets.UTF_8));sign()}
}
