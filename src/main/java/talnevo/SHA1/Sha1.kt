/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the 20-byte digest as Base64 text.
 */
package talnevo.SHA1

import java.security.MessageDigest
import java.util.Base64
import kotlin.text.Charsets

fun sha1(toHash: String): String {
    val encoder = Base64.getEncoder()
    val digest = MessageDigest.getInstance("SHA-1")
    val hash = digest.digest(toHash.toByteArray(Charsets.UTF_8))
    return encoder.encodeToString(hash)
}
