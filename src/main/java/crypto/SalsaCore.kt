package crypto

/**
 * The Salsa20 core and HSalsa20, on little-endian 32-bit words, as the Salsa20 definition gives them.
 */
object SalsaCore {
    /**
     * Sixteen ASCII bytes, read as the four sigma words.
     */
    @JvmField
    val SIGMA = "expand 32-byte k".toByteArray(Charsets.US_ASCII)

    /**
     * One 64-byte keystream block into out, from 16 input bytes (8 nonce bytes, then the 8-byte
     * little-endian block counter), the 32-byte key and sigma.
     */
    @JvmStatic
    fun salsa(out: ByteArray, input: ByteArray, key: ByteArray, sigma: ByteArray) = core(out, input, key, sigma, false)

    /**
     * 32 bytes into out from the first 16 bytes of input, the 32-byte key and sigma.
     */
    @JvmStatic
    fun hsalsa(out: ByteArray, input: ByteArray, key: ByteArray, sigma: ByteArray) = core(out, input, key, sigma, true)

    private fun core(out: ByteArray, input: ByteArray, key: ByteArray, sigma: ByteArray, hashOnly: Boolean) {
        // The state: sigma on the diagonal, the key around it, the input in words 6–9.
        val start = IntArray(16)
        for (i in 0 until 4) {
            // 5 × i places sigma on words 0, 5, 10 and 15.
            start[5 * i] = word(sigma, 4 * i)
            start[1 + i] = word(key, 4 * i)
            // Input bytes 0–15 fill words 6–9, and the key's second half fills words 11–14.
            start[6 + i] = word(input, 4 * i)
            start[11 + i] = word(key, 16 + 4 * i)
        }
        // x is scrambled while start stays intact for the final addition.
        val x = start.copyOf()
        // Ten double rounds: a column round, then a row round, each of four quarter rounds.
        repeat(10) {
            // Column round: for i = 1 the words are 5, 9, 13 and 1.
            for (i in 0 until 4) quarterRound(x, 4 * i + i, 4 * ((i + 1) % 4) + i, 4 * ((i + 2) % 4) + i, 4 * ((i + 3) % 4) + i)
            // Row round: for i = 1 the words are 5, 6, 7 and 4.
            for (i in 0 until 4) quarterRound(x, 4 * i + i, 4 * i + (i + 1) % 4, 4 * i + (i + 2) % 4, 4 * i + (i + 3) % 4)
        }
        if (hashOnly) {
            // HSalsa20 keeps words 0, 5, 10, 15, 6, 7, 8 and 9, without adding the start state.
            intArrayOf(0, 5, 10, 15, 6, 7, 8, 9).forEachIndexed { i, w -> putWord(out, 4 * i, x[w]) }
        } else {
            // The additions wrap modulo 2^32, as Int overflow does.
            for (i in 0 until 16) putWord(out, 4 * i, x[i] + start[i])
        }
    }

    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        // Each step uses the word the step before just changed, so the four must stay in this
        // order.
        x[b] = x[b] xor (x[a] + x[d]).rotateLeft(7)
        x[c] = x[c] xor (x[b] + x[a]).rotateLeft(9)
        x[d] = x[d] xor (x[c] + x[b]).rotateLeft(13)
        x[a] = x[a] xor (x[d] + x[c]).rotateLeft(18)
    }

    private fun word(bytes: ByteArray, offset: Int): Int {
        var w = 0
        for (k in 0 until 4) w = w or ((bytes[offset + k].toInt() and 0xff) shl (8 * k))
        return w
    }

    private fun putWord(bytes: ByteArray, offset: Int, w: Int) {
        for (k in 0 until 4) bytes[offset + k] = (w ushr (8 * k)).toByte()
    }
}
