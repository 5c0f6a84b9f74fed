package crypto

/**
 * Poly1305 state for one 32-byte one-time key, with the accumulator and r as ten 13-bit limbs.
 * The caller queues a partial last block in buffer and finishes the tag itself.
 */
class Poly1305Mac(key: ByteArray) {
    @JvmField
    val accumulator = IntArray(10)

    /** The eight 16-bit little-endian words of key bytes 16–31. */
    @JvmField
    val pad = IntArray(8) { (key[16 + 2 * it].toInt() and 0xff) or ((key[17 + 2 * it].toInt() and 0xff) shl 8) }

    @JvmField
    val buffer = ByteArray(16)

    @JvmField
    var leftover = 0

    /** 1 while the padded last block is hashed: it then gets no 2^128 bit. */
    @JvmField
    var finalBlock = 0

    // r is key bytes 0–15, clamped: the top 4 bits of bytes 3, 7, 11 and 15 and the low 2 bits of
    // bytes 4, 8 and 12 are cleared.
    private val r = limbs(key.copyOf(16).also { clamped ->
        for (i in intArrayOf(3, 7, 11, 15)) clamped[i] = (clamped[i].toInt() and 0x0f).toByte()
        for (i in intArrayOf(4, 8, 12)) clamped[i] = (clamped[i].toInt() and 0xfc).toByte()
    }, 0, 0)

    /**
     * For each 16-byte block of m from offset: adds it to the accumulator, then multiplies by r
     * modulo 2^130 − 5.
     */
    fun blocks(m: ByteArray, offset: Int, bytes: Int) {
        // A full block gets bit 128, which is bit 11 of limb 9 since 9 × 13 = 117. The padded last
        // block gets none.
        val highBit = if (finalBlock == 1) 0 else 1 shl 11
        val h = accumulator
        var at = offset
        var left = bytes
        while (left >= 16) {
            val block = limbs(m, at, highBit)
            // Limbs may pass 13 bits here, and the product loop carries the excess in Long sums.
            for (i in 0 until 10) h[i] += block[i]
            // A product limb past limb 9 stands for 2^130 times it, which is 5 times it mod p.
            val d = LongArray(10)
            var carry = 0L
            for (i in 0 until 10) {
                var sum = carry
                for (j in 0 until 10) {
                    sum += h[j].toLong() * (if (j <= i) r[i - j] else 5 * r[i + 10 - j])
                }
                carry = sum ushr 13
                d[i] = sum and 0x1fff
            }
            // The carry out of limb 9 is worth 2^130, so it re-enters limb 0 times 5. After this
            // d[1] may hold more than 13 bits.
            carry = carry * 5 + d[0]
            d[0] = carry and 0x1fff
            d[1] += carry ushr 13
            for (i in 0 until 10) h[i] = d[i].toInt()
            at += 16
            left -= 16
        }
    }

    /** Ten 13-bit limbs of the 16 little-endian bytes at offset, plus highBit in limb 9 (bit 128). */
    private fun limbs(bytes: ByteArray, offset: Int, highBit: Int) = IntArray(10) { i ->
        val bit = 13 * i
        // For example, limb 1 starts at bit 13, so it takes bytes 1–3 shifted right by 5.
        var word = 0
        for (k in 0 until 3) {
            val at = bit / 8 + k
            // Bytes past 15 count as zero, so limb 9 reads only bytes 14 and 15.
            if (at < 16) word = word or ((bytes[offset + at].toInt() and 0xff) shl (8 * k))
        }
        ((word ushr (bit % 8)) and 0x1fff) or (if (i == 9) highBit else 0)
    }
}
