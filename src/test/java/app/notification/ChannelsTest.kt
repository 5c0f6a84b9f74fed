/*
 * Drives channels end to end through a LocalEngine. call encodes a method call, sends it on a
 * named channel and decodes the reply, mapping an empty reply to NOT_IMPLEMENTED. The tests check
 * three things: a NotificationParams made for a channel answers through whatever CallHandler is in
 * its payload, the keyboard channel keeps its calls for collect, and the codec round-trips each
 * value kind.
 */
package app.notification

import channels.CallHandler
import channels.CallResult
import channels.MethodInvocation
import channels.StandardCodec
import engine.LocalEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import streams.ValueCollector

class ChannelsTest {
    private val codec = StandardCodec.INSTANCE
    private val engine = LocalEngine()

    /**
     * send's reply is asserted non-null. An empty buffer is what ResultReply.notImplemented sends,
     * so it maps to NOT_IMPLEMENTED before any decoding.
     */
    private fun call(channel: String, method: String, arguments: Any? = null): Any? =
        engine.send(channel, codec.encodeMethodCall(MethodInvocation(method, arguments)))!!.let {
            if (it.remaining() == 0) NOT_IMPLEMENTED else codec.decodeEnvelope(it)
        }

    /**
     * Answers "method:arguments", so the assertions see both what arrived and that the payload
     * handler ran.
     */
    private val echo = object : CallHandler {
        override fun onMethodCall(call: MethodInvocation, result: CallResult) =
            result.success("${call.method}:${call.arguments}")
    }

    @Test
    fun channelsAnswerThroughTheHandlerInPayload() {
        val spellCheck = NotificationParams(engine, 17)
        val mouseCursor = NotificationParams(engine, 8)
        assertEquals(17, spellCheck.type)
        // Before a payload is set, the channel answers notImplemented, which arrives as an empty
        // reply.
        assertEquals(NOT_IMPLEMENTED, call("flutter/spellcheck", "SpellCheck.initiateSpellCheck"))
        spellCheck.payload = echo
        mouseCursor.payload = echo
        // The list argument arrives decoded, so it prints as [en, hello].
        assertEquals("SpellCheck.initiateSpellCheck:[en, hello]", call("flutter/spellcheck", "SpellCheck.initiateSpellCheck", listOf("en", "hello")))
        // The map argument decodes to a HashMap; with one entry, its toString is {kind=click}.
        assertEquals("activateSystemCursor:{kind=click}", call("flutter/mousecursor", "activateSystemCursor", mapOf("kind" to "click")))
    }

    @Test
    fun keyboardKeepsItsCallsForCollect() {
        // Made with only the engine and no type, this is the keyboard channel.
        val keyboard = NotificationParams(engine)
        assertEquals(13, keyboard.type)
        // While the keyboard's payload is still its own StreamHandler, each call is kept and
        // answered notImplemented.
        assertEquals(NOT_IMPLEMENTED, call("flutter/keyboard", "getKeyboardState"))
        assertEquals(NOT_IMPLEMENTED, call("flutter/keyboard", "second", 2))
        val seen = ArrayList<String>()
        // collect is a suspend function, so runBlocking runs it on the test thread; it replays the
        // kept calls in the order they arrived.
        runBlocking {
            keyboard.collect(object : ValueCollector {
                override suspend fun emit(value: Any?) {
                    seen.add((value as MethodInvocation).method)
                }
            })
        }
        assertEquals(listOf("getKeyboardState", "second"), seen)
        // Once an app handler is in the payload, calls go to it instead of being answered
        // notImplemented.
        keyboard.payload = echo
        assertEquals("getKeyboardState:null", call("flutter/keyboard", "getKeyboardState"))
    }

    @Test
    fun codecCarriesEveryValueKind() {
        // One value of each kind that decodes back equal. The ByteArray is checked separately,
        // since arrays compare by reference in equals.
        val values = listOf(null, true, false, 7, 1L shl 40, 2.5, "héllo", listOf(1, "a"), mapOf("k" to listOf(false)))
        // A single success envelope wraps the whole list, so this also exercises nested lists and
        // maps.
        val decoded = codec.decodeEnvelope(codec.encodeSuccessEnvelope(values + listOf(byteArrayOf(1, 2)))) as List<*>
        assertEquals(values, decoded.dropLast(1))
        assertArrayEquals(byteArrayOf(1, 2), decoded.last() as ByteArray)
        val call = codec.decodeMethodCall(codec.encodeMethodCall(MethodInvocation("m", 3)))
        assertEquals("m" to 3, call.method to call.arguments)
        // An error envelope doesn't decode to a value: decodeEnvelope throws a CallError that
        // carries code, message and details.
        val error = assertThrows(StandardCodec.CallError::class.java) {
            codec.decodeEnvelope(codec.encodeErrorEnvelope("error", "bad", 5))
        }
        assertEquals(listOf("error", "bad", 5), listOf(error.code, error.message, error.details))
    }

    private companion object {
        /**
         * A marker that no decoded value can equal, null included.
         */
        val NOT_IMPLEMENTED = Any()
    }
}
