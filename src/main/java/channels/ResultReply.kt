package channels

import java.nio.ByteBuffer

/**
 * Encodes the answer to one call with the codec and sends it back.
 */
class ResultReply(private val codec: StandardCodec, private val reply: (ByteBuffer?) -> Unit) : CallResult {
    /**
     * Envelopes begin with marker byte 0 or 1, so the zero bytes of notImplemented stay distinct
     * from both.
     */
    override fun success(result: Any?) = reply(codec.encodeSuccessEnvelope(result))

    override fun error(code: String, message: String?, details: Any?) = reply(codec.encodeErrorEnvelope(code, message, details))

    /** An empty reply. */
    override fun notImplemented() = reply(ByteBuffer.allocate(0))
}
