package engine

import app.notification.NotificationParams
import channels.CallHandler
import channels.CallResult
import channels.MethodInvocation

/**
 * Answers each call of a channel with the CallHandler that the app puts in channel.payload, and
 * with notImplemented while there is none. kind is 8 for the mouse cursor, 11 for spell check.
 */
class ChannelCallbacks(val kind: Int, private val channel: NotificationParams) : CallHandler {
    override fun onMethodCall(call: MethodInvocation, result: CallResult) {
        // payload is read on every call, so a handler put there later takes effect at once.
        val handler = channel.payload
        if (handler is CallHandler) handler.onMethodCall(call, result) else result.notImplemented()
    }
}
