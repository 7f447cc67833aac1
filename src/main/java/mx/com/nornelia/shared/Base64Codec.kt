/*
 * Wraps the JDK's basic Base64 codec; decode throws IllegalArgumentException on whitespace or
 * invalid characters.
 */
package mx.com.nornelia.shared

import java.util.Base64

object Base64Codec {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)
}
