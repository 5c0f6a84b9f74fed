package channels

import java.nio.ByteBuffer

/**
 * The engine's side of the channels: binary messages sent to a channel name go to the handler set
 * under that name.
 */
interface Messenger {
    /**
     * handler gets each message and a way to send reply bytes back (null for no answer).
     */
    fun setMessageHandler(name: String, handler: (message: ByteBuffer, reply: (ByteBuffer?) -> Unit) -> Unit)
}
