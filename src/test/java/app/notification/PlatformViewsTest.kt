/*
 * Sends platform-view and Scribe calls straight to NotificationParams.onMethodCall with a
 * ResultReply that stores the reply bytes. The bytes are then decoded into a value, a CallError,
 * NOT_IMPLEMENTED or NO_REPLY. The platform-view params wrap one StreamHandler, whose
 * PlatformViewsHandler drives a PlatformViewsController with two view factories, box and surface.
 * The tests check how each call changes the created views and how controller failures become error
 * replies.
 */
package app.notification

import android.content.Context
import android.content.MutableContextWrapper
import android.content.pm.ApplicationInfo
import android.view.InputDevice
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import channels.MethodInvocation
import channels.ResultReply
import channels.StandardCodec
import io.flutter.plugin.editing.ScribeHandler
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugin.platform.PlatformViewsHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scribe.ScribeChannelHost
import streams.StreamHandler
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class PlatformViewsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each factory is given the context to build its view in, plus a second argument it ignores.
     */
    private val controller = PlatformViewsController(context).apply {
        factories["box"] = { viewContext, _ -> View(viewContext) }
        factories["surface"] = { viewContext, _ -> SurfaceView(viewContext) }
    }
    /**
     * Platform-view calls are answered by the PlatformViewsHandler set here on the shared
     * StreamHandler.
     */
    private val handler = StreamHandler(NotificationParams(0)).apply { platformViewsHandler = PlatformViewsHandler(controller) }

    /** The decoded reply: a value, a CallError, NOT_IMPLEMENTED, or NO_REPLY. */
    private fun NotificationParams.call(method: String, arguments: Any?): Any? {
        // Stays null unless a reply arrives during onMethodCall; a null here becomes NO_REPLY.
        var answer: ByteBuffer? = null
        onMethodCall(MethodInvocation(method, arguments), ResultReply(StandardCodec.INSTANCE) { answer = it })
        val reply = answer ?: return NO_REPLY
        // An empty reply is what notImplemented sends.
        if (reply.remaining() == 0) return NOT_IMPLEMENTED
        return try {
            StandardCodec.INSTANCE.decodeEnvelope(reply)
        } catch (e: StandardCodec.CallError) {
            e
        }
    }

    /**
     * Each call makes new params of type 15 over the same handler, so view state lives in the
     * controller, not in the params.
     */
    private fun call(method: String, arguments: Any?) = NotificationParams(15, handler).call(method, arguments)

    /**
     * Base create arguments are 100 by 50 with direction 0; extra pairs add or replace keys such
     * as top, left or hybrid.
     */
    private fun create(id: Int, type: String, vararg extra: Pair<String, Any>) = call(
        "create",
        mapOf("id" to id, "viewType" to type, "width" to 100.0, "height" to 50.0, "direction" to 0) + extra
    )

    private fun errorCode(reply: Any?) = (reply as StandardCodec.CallError).code

    @Test
    fun drivesATextureView() {
        // A texture create replies 1L here, and the view is placed at left 6 and top 5.
        assertEquals(1L, create(1, "box", "top" to 5.0, "left" to 6.0))
        val view = controller.views[1]!!
        // Texture views are built inside a MutableContextWrapper.
        assertTrue(view.context is MutableContextWrapper)
        // Width and height become whole-pixel layout params, while left and top become x and y.
        assertEquals(listOf(100, 50, 6f, 5f), listOf(view.layoutParams.width, view.layoutParams.height, view.x, view.y))

        // resize answers with the new size as a map of Doubles.
        assertEquals(mapOf("width" to 30.0, "height" to 40.0), call("resize", mapOf("id" to 1, "width" to 30.0, "height" to 40.0)))
        assertEquals(30, view.layoutParams.width)
        // offset moves the view, with left going to x and top to y, and replies null.
        assertNull(call("offset", mapOf("id" to 1, "top" to 7.0, "left" to 8.0)))
        assertEquals(8f to 7f, view.x to view.y)

        var touched: Pair<Int, Float>? = null
        view.setOnTouchListener { _, event -> touched = event.action to event.x; true }
        // One finger pointer with id 0; its coords list ends with x 3 and y 4.
        val pointer = listOf(listOf(0, MotionEvent.TOOL_TYPE_FINGER))
        val coords = listOf(listOf(0.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 3.0, 4.0))
        // Positional fields, in order: view id, down and event times, action, pointer count,
        // pointers, coords, meta and button state, x and y precision, device id, edge flags,
        // source, flags and motion event id.
        val touch = listOf(1, 10, 20, MotionEvent.ACTION_DOWN, 1, pointer, coords, 0, 0, 1.0, 1.0, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0, 99)
        assertNull(call("touch", touch))
        // The event reached the view's touch listener with x 3 taken from the coords.
        assertEquals(MotionEvent.ACTION_DOWN to 3f, touched)

        // The resolved direction is RTL only for an app that supports RTL.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        // setDirection resolves to RTL because the app's flags were set to support RTL above.
        assertNull(call("setDirection", mapOf("id" to 1, "direction" to View.LAYOUT_DIRECTION_RTL)))
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.layoutDirection)

        // Cleared focus moves to the first focusable view of the root, so a sibling comes first.
        val parent = FrameLayout(context).apply {
            addView(View(context).apply { isFocusableInTouchMode = true })
            addView(view)
        }
        view.isFocusableInTouchMode = true
        // The view has to hold focus first, so that clearFocus has something to clear.
        assertTrue(view.requestFocus())
        // clearFocus takes the bare view id, not a map.
        assertNull(call("clearFocus", 1))
        assertFalse(view.isFocused)

        // dispose removes the view both from its parent, leaving only the sibling, and from the
        // controller.
        assertNull(call("dispose", mapOf("id" to 1)))
        assertEquals(1, parent.childCount)
        assertTrue(controller.views.isEmpty())
    }

    @Test
    fun controllerFailuresBecomeErrorReplies() {
        // Each failure comes back as an error reply with code error: an unregistered type here,
        // and an unknown id 9 for offset, resize and dispose.
        assertEquals("error", errorCode(create(1, "unregistered")))
        assertEquals("error", errorCode(call("offset", mapOf("id" to 9, "top" to 0.0, "left" to 0.0))))
        assertEquals("error", errorCode(call("resize", mapOf("id" to 9, "width" to 1.0, "height" to 1.0))))
        assertEquals("error", errorCode(call("dispose", mapOf("id" to 9))))
        assertEquals(1L, create(1, "box"))
        // A second create with an id already in use is also an error.
        assertEquals("error", errorCode(create(1, "box")))
    }

    @Test
    fun hybridCreates() {
        // A hybrid create replies null, and its view isn't inside a MutableContextWrapper.
        assertNull(create(1, "box", "hybrid" to true))
        assertTrue(controller.views[1]!!.context !is MutableContextWrapper)
        // A SurfaceView can be created when hybridFallback is set.
        assertNull(create(2, "surface", "hybridFallback" to true))
        // Without hybridFallback, creating a SurfaceView throws an AssertionError instead of
        // returning an error reply.
        assertThrows(AssertionError::class.java) { create(3, "surface") }
    }

    @Test
    fun otherPlatformViewCalls() {
        // The bare Boolean argument sets the controller's flag.
        assertNull(call("synchronizeToNativeViewHierarchy", true))
        assertTrue(controller.synchronizeToNativeViewHierarchy)
        // An unknown method is answered notImplemented.
        assertEquals(NOT_IMPLEMENTED, call("unknown", null))
        handler.platformViewsHandler = null
        // With no PlatformViewsHandler, nothing replies at all.
        assertEquals(NO_REPLY, call("dispose", mapOf("id" to 1)))
    }

    @Test
    fun scribeCallsAskTheInputMethodManager() {
        val host = ScribeChannelHost()
        // Scribe calls on these params go to the host's scribeHandler.
        val scribe = NotificationParams(4, host)
        // With no scribeHandler set, no reply is sent.
        assertEquals(NO_REPLY, scribe.call("Scribe.isFeatureAvailable", null))
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        host.scribeHandler = ScribeHandler(View(context), inputMethodManager)
        // The answers come from the InputMethodManager the handler was given.
        assertEquals(inputMethodManager.isStylusHandwritingAvailable, scribe.call("Scribe.isStylusHandwritingAvailable", null))
        assertEquals(false, scribe.call("Scribe.isFeatureAvailable", null))
        assertNull(scribe.call("Scribe.startStylusHandwriting", null))
        // Unknown Scribe methods are answered notImplemented.
        assertEquals(NOT_IMPLEMENTED, scribe.call("Scribe.other", null))
    }

    private companion object {
        /**
         * Markers that no decoded reply can equal.
         */
        val NOT_IMPLEMENTED = Any()
        val NO_REPLY = Any()
    }
}
