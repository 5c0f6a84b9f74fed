package channels

import java.nio.ByteBuffer

/**
 * Encodes the answer to one call with the codec and sends it back.
 */
class ResultReply(private val codec: StandardCodec, private val reply: (ByteBuffer?) -> Unit) : CallResult {
    fun success(result: Any?) = reply(codec.encodeSuccessEnvelope(result))

    fun error(code: String, message: String?, details: Any?) = reply(codec.encodeErrorEnvelope(code, message, details))

    /** An empty reply. */
    fun notImplemented() = reply(ByteBuffer.allocate(0))
}
