/*
 * Stateless RSA helper; a fresh Cipher is made per call, so callers share nothing.
 */
package expo.modules.tabapay

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * Encrypts [data] (e.g. card details) with an RSA public key given as Base64 X.509 DER, by OAEP;
 * the cipher text comes back as Base64.
 */
fun encryptDataWithPublicKey(data: String, key: String): String {
  val der = Base64.decode(key, Base64.DEFAULT)
  val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
  val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
  cipher.init(Cipher.ENCRYPT_MODE, publicKey)
  // OAEP with SHA-1 caps the input at the key size minus 42 bytes, e.g. 214 bytes for a 2048-bit
  // key; longer data makes doFinal throw.
  return Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
}
