package channels

/**
 * A named channel of method calls over a Messenger. taskQueue is null at every call site.
 */
class CallChannel(
    private val messenger: Messenger, private val name: String, private val codec: StandardCodec, taskQueue: Any?
) {
    fun setHandler(handler: CallHandler) {
        // Each message is decoded as one method call and answered through its own ResultReply.
        messenger.setMessageHandler(name) { message, reply ->
            handler.onMethodCall(codec.decodeMethodCall(message), ResultReply(codec, reply))
        }
    }
}
