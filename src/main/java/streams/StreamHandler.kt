package streams

import app.notification.NotificationParams
import channels.CallHandler
import channels.CallResult
import channels.MethodInvocation
import channels.ResultReply

/**
 * Keeps every call it receives and answers it with the CallHandler in owner.payload (not
 * implemented while there is none). As a ValueStream it emits the kept calls in order.
 */
class StreamHandler(private val owner: NotificationParams) : CallHandler, ValueStream {
    /** The handler of platform-view calls. */
    @JvmField
    var platformViewsHandler: Any? = null

    private val calls = ArrayList<MethodInvocation>()

    override fun onMethodCall(call: MethodInvocation, result: CallResult) {
        synchronized(calls) { calls.add(call) }
        // The owner may hold this handler itself, as the keyboard channel's owner does.
        val handler = owner.payload
        if (handler is CallHandler && handler !== this) handler.onMethodCall(call, result) else (result as ResultReply).notImplemented()
    }

    override suspend fun collect(collector: ValueCollector) {
        for (call in synchronized(calls) { calls.toList() }) collector.emit(call)
    }
}
