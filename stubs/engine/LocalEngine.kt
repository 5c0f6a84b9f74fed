// Stand-in for the engine that sends channel messages, which these machines lack. It keeps the
// handler set for each channel name and delivers an encoded message to it.
package engine

import channels.MessageHandler
import java.nio.ByteBuffer

class LocalEngine : EngineMessenger {
    private val handlers = HashMap<String, MessageHandler>()

    override fun setMessageHandler(name: String, handler: MessageHandler) {
        handlers[name] = handler
    }

    /** Sends message to the handler of name and returns the reply bytes, or null when none came. */
    fun send(name: String, message: ByteBuffer): ByteBuffer? {
        val handler = handlers[name] ?: throw IllegalArgumentException("No handler for $name")
        var answer: ByteBuffer? = null
        handler(message) { answer = it }
        return answer
    }
}
