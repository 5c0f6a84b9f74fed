package streams

import app.notification.NotificationParams
import channels.CallHandler
import channels.CallResult
import channels.MethodInvocation
import engine.ChannelCallbacks
import io.flutter.plugin.platform.PlatformViewsHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps every call it receives and answers it as ChannelCallbacks does, through owner.payload.
 * As a ValueStream it emits the kept calls in order.
 */
class StreamHandler(private val owner: NotificationParams) : CallHandler, ValueStream {
    /** The handler of platform-view calls. */
    @JvmField
    var platformViewsHandler: PlatformViewsHandler? = null

    /**
     * Copy-on-write lets collect iterate while calls arrive. A collector sees the list as it was
     * when its iteration began.
     */
    private val calls = CopyOnWriteArrayList<MethodInvocation>()
    private val answers = ChannelCallbacks(owner.type, owner)

    override fun onMethodCall(call: MethodInvocation, result: CallResult) {
        // The call is kept before it is answered, so calls answered notImplemented still show up
        // in collect.
        calls.add(call)
        // The keyboard channel's owner holds this handler itself until the app puts its own there.
        if (owner.payload === this) result.notImplemented() else answers.onMethodCall(call, result)
    }

    override suspend fun collect(collector: ValueCollector) {
        for (call in calls) collector.emit(call)
    }
}
