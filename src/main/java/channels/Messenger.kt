package channels

import java.nio.ByteBuffer

/**
 * The engine's side of the channels: binary messages sent to a channel name go to the handler set
 * under that name.
 */
interface Messenger {
    /**
     * One handler per channel name, and reply carries the answer bytes back.
     */
    fun setMessageHandler(name: String, handler: MessageHandler)
}

/**
 * Gets each message and a way to send reply bytes back (null for no answer).
 */
typealias MessageHandler = (message: ByteBuffer, reply: (ByteBuffer?) -> Unit) -> Unit
