/*
 * Turns method calls and their answers into bytes and back. encode runs a writer over a
 * DataOutputStream and wraps the bytes; readValue walks a ByteBuffer using the same type bytes
 * that writeValue wrote. Decoding therefore has to read values in exactly the order they were
 * written, and it consumes the buffer as it goes. Envelopes start with 0 for success and 1 for
 * error, and decodeEnvelope turns an error envelope into a thrown CallError. Callers share the one
 * instance in INSTANCE.
 */
package channels

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Binary codec of null, Boolean, Int, Long, Double, String, ByteArray, List and Map values: a type
 * byte, then the value. Sizes are 4-byte ints, and Strings are UTF-8.
 */
class StandardCodec private constructor() {
    /** An error envelope, as decodeEnvelope meets it. */
    class CallError(val code: String, message: String?, val details: Any?) : RuntimeException(message)

    /**
     * The method name goes first as a String value, then the arguments; decodeMethodCall reads
     * them back in that order.
     */
    fun encodeMethodCall(call: MethodInvocation): ByteBuffer = encode { writeValue(it, call.method); writeValue(it, call.arguments) }

    /**
     * Reads from the buffer's current position and moves it on; this fails unless the first value
     * is a String.
     */
    fun decodeMethodCall(message: ByteBuffer): MethodInvocation = MethodInvocation(readValue(message) as String, readValue(message))

    /**
     * Envelope byte 0 marks success, and the result follows as one value.
     */
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode { it.writeByte(0); writeValue(it, result) }

    /**
     * Byte 1 marks an error and is followed by code, message and details, the order decodeEnvelope
     * reads them.
     */
    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer = encode {
        it.writeByte(1)
        writeValue(it, code)
        writeValue(it, message)
        writeValue(it, details)
    }

    /**
     * The result of a success envelope; an error envelope throws CallError.
     */
    fun decodeEnvelope(envelope: ByteBuffer): Any? {
        // Any first byte other than 0 is taken as an error envelope.
        if (envelope.get().toInt() == 0) return readValue(envelope)
        // Kotlin evaluates arguments left to right, so code, message and details are read in the
        // order they were written.
        throw CallError(readValue(envelope) as String, readValue(envelope) as String?, readValue(envelope))
    }

    /**
     * DataOutputStream writes big-endian, which matches the default order of the ByteBuffer that
     * wrap returns, so readValue's getInt, getLong and getDouble read the same numbers back.
     */
    private fun encode(write: (DataOutputStream) -> Unit): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes))
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    /**
     * Recurses into List and Map elements; a nested value of an unsupported type throws
     * IllegalArgumentException partway through, and the exception leaves encode with no buffer.
     */
    private fun writeValue(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(NULL)
            // true and false are matched before the Int case, and no bytes follow their type byte.
            true -> out.writeByte(TRUE)
            false -> out.writeByte(FALSE)
            is Int -> { out.writeByte(INT); out.writeInt(value) }
            is Long -> { out.writeByte(LONG); out.writeLong(value) }
            is Double -> { out.writeByte(DOUBLE); out.writeDouble(value) }
            is String -> { out.writeByte(STRING); writeBytes(out, value.toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { out.writeByte(BYTES); writeBytes(out, value) }
            is List<*> -> { out.writeByte(LIST); out.writeInt(value.size); value.forEach { writeValue(out, it) } }
            is Map<*, *> -> {
                out.writeByte(MAP)
                out.writeInt(value.size)
                // Keys and values alternate, k1, v1, k2, v2, in the map's iteration order.
                value.forEach { (k, v) -> writeValue(out, k); writeValue(out, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    /**
     * Length-prefixed: a 4-byte count, then the raw bytes. For "héllo" the count is 6, since é
     * takes two UTF-8 bytes.
     */
    private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    /**
     * Mirrors writeValue: the type byte decides how many bytes follow and how they are read.
     */
    private fun readValue(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        // An Int comes back as an Int and a Long as a Long, since each has its own type byte, so
        // 1L shl 40 stays a Long.
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.getDouble()
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTES -> readBytes(buffer)
        // Elements are read in order, each consuming its own bytes: a list of 2 reads the count 2,
        // then two whole values.
        LIST -> List(buffer.getInt()) { readValue(buffer) }
        // A decoded map is always a HashMap, whatever kind of map was written; key order is not
        // kept, and a repeated key keeps the last value.
        MAP -> HashMap<Any?, Any?>().apply { repeat(buffer.getInt()) { put(readValue(buffer), readValue(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    /**
     * Reads the 4-byte length, then exactly that many bytes; a length larger than what remains
     * throws BufferUnderflowException.
     */
    private fun readBytes(buffer: ByteBuffer) = ByteArray(buffer.getInt()).also { buffer.get(it) }

    /**
     * The type bytes shared by writeValue and readValue; both sides of the wire have to use the
     * same numbers.
     */
    companion object {
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 5
        private const val STRING = 6
        private const val BYTES = 7
        private const val LIST = 8
        private const val MAP = 9

        /**
         * The constructor is private, so this is the only instance.
         */
        @JvmField
        val INSTANCE = StandardCodec()
    }
}
