/*
 * Checks that NotificationParams.openSecretBox opens fixed boxes under the key bytes 0..31 and the
 * nonce bytes 100..123, and returns null for altered, truncated or null input or a short nonce.
 */
package app.notification

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SecretBoxTest {
    private val box = NotificationParams(ByteArray(32) { it.toByte() })
    private val nonce = ByteArray(24) { (100 + it).toByte() }

    /**
     * Reads two hex digits per byte, so "f4" becomes 244, stored as the signed byte -12.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    private val long = hex(
        "1af2cc4bc09929b8a165f47171f2a40f02b89bca3eb3c8eeb8f4299f3b89ad172ebb2ab4f0b35d0cbe15588f1696d797" +
            "884ed63b6b12bdc3dd3f3d492c3ef34af1a19c2b26b30f683bd8693fe78fa05b03ca0e2e8c790ecdf1c655b90c8ea3dc" +
            "04c6df54f3aa2d55cac2d37c24bbbb999aa88b188bbc5ca06b1215e0d031fb57085ee439a35e367e38f574d8986ca843" +
            "3e818f9bb34b9b8ec5aaa1b351446edaf3ba648cb9b2e48b33903de9faa5576f21de898b797475c03a49498df5154c48" +
            "4c1344ae4d5491adfdc29638f8e4a0ff70ac408e0b6bea13"
    )

    @Test
    fun opensBoxesSealedWithTheKey() {
        // Each box is 16 bytes longer than what it opens to: 16 bytes give empty output, 21 give
        // "hello", 216 give 200.
        assertArrayEquals(ByteArray(0), box.openSecretBox(hex("f401c66aeafb589f8bbe1d5f7d0d30f7"), nonce))
        assertArrayEquals("hello".toByteArray(), box.openSecretBox(hex("7a5549a7a08ea6c7b6c2307641eb0e5d6591b1aa76"), nonce))
        assertArrayEquals(ByteArray(200) { it.toByte() }, box.openSecretBox(long, nonce))
    }

    @Test
    fun refusesTamperedOrMalformedBoxes() {
        // Flips the low bit of the first, the 21st and the last byte.
        for (i in intArrayOf(0, 20, long.size - 1)) {
            assertNull(box.openSecretBox(long.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }, nonce))
        }
        // 15 bytes are fewer than the 16 that even the empty box has.
        assertNull(box.openSecretBox(long.copyOf(15), nonce))
        assertNull(box.openSecretBox(long, nonce.copyOf(23)))
        assertNull(box.openSecretBox(null, nonce))
    }
}
