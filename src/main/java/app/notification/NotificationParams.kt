/*
 * Wraps an untyped payload with a numeric type tag so one class can serve several roles: a reader
 * of notification data held in a Bundle under "gcm.n." keys, a list of header name/value pairs, a
 * method-channel handler for platform views or stylus handwriting, layout offset callbacks, and a
 * decrypter for sealed boxes. Each constructor picks the tag and builds or stores the payload, and
 * some also register a channel handler. Most methods then cast payload to the one type they need,
 * so each works only on an instance created through the matching constructor. The notification
 * getters all read through getRawString, which adds the "gcm.notification." key fallback, and they
 * log and fall back to null or false instead of throwing when a value is missing or malformed.
 */
package app.notification

import adapters.CollectorAdapter
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import bars.InsetAwareBar
import channels.CallChannel
import channels.CallHandler
import channels.CallResult
import channels.Messenger
import channels.MethodInvocation
import channels.StandardCodec
import concurrency.WorkerThreadFactory
import crypto.Poly1305Mac
import crypto.SalsaCore
import engine.ChannelCallbacks
import engine.EngineMessenger
import headers.HeaderValues
import insets.InsetsListener
import insets.WindowInsetValues
import io.flutter.plugin.editing.ScribeHandler
import io.flutter.plugin.platform.PlatformViewsController
import loading.ModelSource
import options.LoadOptions
import org.json.JSONArray
import org.json.JSONException
import platformviews.ViewCreationRequest
import platformviews.ViewResizeRequest
import platformviews.ViewTouchEvent
import replies.ResizeReply
import scribe.ScribeChannelHost
import streams.StreamHandler
import streams.ValueCollector
import streams.ValueStream
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.MissingFormatArgumentException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The primary constructor stores a fixed type tag and a mutable, untyped payload. Later calls cast
 * payload to the type they need, so calling a method on an instance built with a different payload
 * fails with ClassCastException.
 */
class NotificationParams(@JvmField val type: Int, @JvmField var payload: Any?) : BoundsCallback, InsetsListener, ValueStream, CallHandler {
    /**
     * The LoadOptions argument is not used; the ModelSource itself becomes the payload under type
     * 1.
     */
    constructor(input: ModelSource, extra: LoadOptions) : this(1, input)
    
    /**
     * Kind 17 attaches a ChannelCallbacks handler to the "flutter/spellcheck" channel, and any
     * other kind attaches one to "flutter/mousecursor". In both cases the payload stays null and
     * the channel object is not kept.
     */
    constructor(callbacks: EngineMessenger, kind: Int): this(kind, null) {
        when(kind) {
            17 -> {
                val handler = ChannelCallbacks(11, this)
                CallChannel(callbacks, "flutter/spellcheck", StandardCodec.INSTANCE, null).setHandler(handler)
            }
            else -> {
                val handler = ChannelCallbacks(8, this)
                CallChannel(callbacks, "flutter/mousecursor", StandardCodec.INSTANCE, null).setHandler(handler)
            }
        }
    }
    
    /**
     * The pool has no core threads and no upper bound on thread count. Because a SynchronousQueue
     * holds no tasks, each submitted task goes straight to an idle thread or a new one, and idle
     * threads end after 60 seconds.
     */
    constructor(executorPool: WorkerThreadFactory): this(10, ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), executorPool))
    
    /**
     * The StreamHandler is built with this instance, stored as payload, and also registered as the
     * handler of the "flutter/keyboard" channel, so both paths share one handler.
     */
    constructor(channel: Messenger): this(13, null) {
        val handler = StreamHandler(this)
        payload = handler
        CallChannel(channel, "flutter/keyboard", StandardCodec.INSTANCE, null).setHandler(handler)
    }
    
    /**
     * A null bundle throws NullPointerException with the message "data". Otherwise the payload is
     * a new Bundle copied from the given one, so keys the caller adds afterwards don't reach
     * getRawString.
     */
    constructor(bundle: Bundle?): this(6, Bundle(bundle ?: throw NullPointerException("data")))
    
    /**
     * Kind 7 gets an ArrayList with initial capacity 20, the list shape that add, removeAll and
     * buildStringArray cast to. Kind 9 gets a LinkedHashMap in access order, so each read moves an
     * entry to the end of iteration. Any other kind gets a plain HashMap.
     */
    constructor(kind: Int): this(kind, null) {
        payload = when(kind) {
            7 -> ArrayList<Any>(20)
            9 -> LinkedHashMap<Any, Any>(0, 0.75f, true)
            else -> HashMap<Any, Any>()
        }
    }
    
    /**
     * The byte array becomes the key that openSecretBox reads from payload.
     */
    constructor(data: ByteArray): this(12, data)
    
    fun add(name: String, value: String) {
        @Suppress("UNCHECKED_CAST")
        val namesAndValues = payload as ArrayList<String>
        // Names and values are stored interleaved in one list, with each name at an even index and
        // its value at the next odd index. Only the value is trimmed, so "  x " is stored as "x"
        // while the name keeps its spacing.
        namesAndValues.add(name)
        namesAndValues.add(value.trim())
    }
    
    override fun applyWindowInsets(view: View, insets: WindowInsetValues): WindowInsetValues {
        (payload as InsetAwareBar).apply {
            bottomInset = insets.getBottomInset()
            leftInset = insets.getLeftInset()
            rightInset = insets.getRightInset()
            updateMargins()
        }
        return insets
    }
    
    fun buildStringArray(): HeaderValues {
        // Builds HeaderValues from a fresh array copied from the interleaved list, so later add or
        // removeAll calls don't change the array already handed over.
        @Suppress("UNCHECKED_CAST")
        return (payload as ArrayList<String>).toTypedArray().let { HeaderValues(it) }
    }
    
    /**
     * @param key the key with or without the prefix "gcm.n.", since some parameters support both.
     */
    fun getBoolean(key: String): Boolean {
        // A missing key yields null, which parseBoolean treats as false. "1", and "true" in any
        // letter case, give true; "yes" or "0" give false.
        val value = getRawString(key)
        return "1" == value || java.lang.Boolean.parseBoolean(value)
    }
    
    /**
     * @return an array of 3 elements describing the light settings.
     */
    fun getLightSettings(): IntArray? {
        // getJsonArray already turns a missing, empty or malformed value into null, so only a
        // parsed array reaches the checks below.
        val array = getJsonArray("gcm.n.light_settings")
        if (array == null) return null
        val lightSettings = IntArray(3)
        try {
            // Exactly three entries are required: a color string, then two ints read with optInt,
            // which yields 0 for an entry that isn't numeric. For ["#00FF00", 100, 200] the result
            // holds the parsed color, 100 and 200.
            if (array.length() != 3) {
                throw JSONException("lightSettings don't have all three fields")
            }
            // Color.parseColor throws IllegalArgumentException for an unrecognized color string,
            // and require throws the same type when the parsed color equals Color.BLACK. Both land
            // in the second catch, which logs the message and falls through to null.
            val lightColor: Int = Color.parseColor(array.optString(0))
            require(lightColor != Color.BLACK) { "Transparent color is invalid" }
            lightSettings[0] = lightColor
            lightSettings[1] = array.optInt(1)
            lightSettings[2] = array.optInt(2)
            return lightSettings
        } catch (ex: JSONException) {
            // failing gracefully due to an invalid configuration
            Log.w(TAG, "LightSettings is invalid: $array. Skipping setting LightSettings")
        } catch (ex: IllegalArgumentException) {
            Log.w(
                TAG, "LightSettings is invalid: " + array + ". " +
                        ex.message + ". Skipping setting LightSettings"
            )
        }
        // Any rejected array ends here, so callers see the same null as for a missing key.
        return null
    }
    
    /**
     * @param key the key with or without the prefix "gcm.n.", since some parameters support both.
     */
    fun getInteger(key: String): Int? {
        val value: String? = getRawString(key)
        // Missing and empty strings return null without logging. "42" gives 42, while "4.2" or
        // "42a" throw NumberFormatException; that is logged with the key minus its "gcm.n."
        // prefix, and null is returned.
        if (!TextUtils.isEmpty(value)) {
            try {
                return value!!.toInt()
            } catch (e: NumberFormatException) {
                Log.w(
                    TAG, "Couldn't parse value of " + stripKeyPrefix(key)
                            + "(" + value + ") into an int"
                )
            }
        }
        return null
    }
    
    fun getEventTime(): Long? {
        // Follows the same path as getInteger but parses to Long and uses the fixed event_time
        // key, so "1234" gives 1234L. A value outside the Long range also fails parsing and
        // returns null.
        val value = getRawString("gcm.n.event_time")
        if (!TextUtils.isEmpty(value)) {
            try {
                return value!!.toLong()
            } catch (e: NumberFormatException) {
                Log.w(
                    TAG,
                    "Couldn't parse value of ${stripKeyPrefix("gcm.n.event_time")}($value) into a long"
                )
            }
        }
        return null
    }
    
    /**
     * @param key the key with or without the prefix "gcm.n.", since some parameters support both.
     */
    fun getJsonArray(key: String): JSONArray? {
        val value = getRawString(key)
        // Empty or missing values skip parsing silently; only a non-empty value that isn't a JSON
        // array logs a warning.
        if (!TextUtils.isEmpty(value)) {
            try {
                return JSONArray(value!!)
            } catch (e: JSONException) {
                // this is optional, can't do anything about it here
                Log.w(
                    TAG, "Malformed JSON for key " + stripKeyPrefix(key) + ": " + value
                            + ", falling back to default"
                )
            }
        }
        return null
    }
    
    /**
     * @param key the key with or without the prefix "gcm.n.", since some parameters support both.
     * @return a String representing the localized text, null if none exists
     */
    fun getLocalizedString(resources: Resources, packageName: String?, key: String): String? {
        // A literal value under the key is returned first. Otherwise the string resource named by
        // key plus "_loc_key" is formatted with the arguments under key plus "_loc_args". Example:
        // with no "gcm.n.title", but "gcm.n.title_loc_key" set to "greeting" and
        // "gcm.n.title_loc_args" set to ["x"], the result is the "greeting" resource formatted
        // with "x".
        var value = getRawString(key)
        if (!TextUtils.isEmpty(value)) {
            return value
        }
        
        val locKey: String? = getLocKey(key)
        if (TextUtils.isEmpty(locKey)) {
            return null
        }
        // getIdentifier returns 0 when the given package has no string resource with that name,
        // and that case logs and returns null.
        val resId = resources.getIdentifier(locKey, "string", packageName)
        if (resId == 0) {
            Log.w(
                TAG, stripKeyPrefix(key + "_loc_key") + " resource not found: " + key
                        + " Default value will be used."
            )
            return null
        }
        
        val locArgs = getLocArgs(key)
        // Without a loc_args array, the resource text is returned unformatted. With one, a format
        // that asks for more arguments than the array holds throws MissingFormatArgumentException
        // and yields null.
        value = if (locArgs == null) {
            resources.getString(resId)
        } else {
            try {
                resources.getString(resId, *locArgs)
            } catch (e: MissingFormatArgumentException) {
                Log.w(
                    TAG, "Missing format argument for " + stripKeyPrefix(key) + ": " +
                            locArgs.contentToString() + " Default value will be used.", e
                )
                return null
            }
        }
        return value
    }
    
    /**
     * @param key the key with or without the prefix "gcm.n.", since some parameters support both.
     */
    fun getRawString(key: String): String? {
        var fixedKey = key
        // Every notification getter funnels through here, so they all need payload to be a Bundle.
        // A key that is absent in both forms gives null.
        val bundle = payload as Bundle
        // A missing "gcm.n." key falls back to its "gcm.notification." form when that one is present.
        if (!bundle.containsKey(fixedKey) && fixedKey.startsWith("gcm.n.")) {
            // replace rewrites every "gcm.n." in the key, so "gcm.n.title" falls back to
            // "gcm.notification.title". If that form is absent too, the original key is kept.
            val oldPrefix = fixedKey.replace("gcm.n.", "gcm.notification.")
            if (bundle.containsKey(oldPrefix)) {
                fixedKey = oldPrefix
            }
        }
        return bundle.getString(fixedKey)
    }
    
    /**
     * @param key the key with or without the prefix "gcm.n.", since some parameters support both.
     */
    fun getLocArgs(key: String): Array<out Any?>? {
        // Each array element is converted with optString, so numbers become their text: [3, "a"]
        // gives ["3", "a"]. A missing or malformed array gives null, which getLocalizedString
        // treats as no arguments.
        val array = getJsonArray(key.plus("_loc_args"))
        if (array == null) {
            return null
        }
        val locArgs = arrayOfNulls<String>(array.length())
        for (i in locArgs.indices) {
            locArgs[i] = array.optString(i)
        }
        return locArgs
    }
    
    /**
     * @param key the key with or without the prefix "gcm.n.", since some parameters support both.
     */
    fun getLocKey(key: String): String? {
        // The suffix goes after the whole key, so "gcm.n.body" becomes "gcm.n.body_loc_key", which
        // getRawString can still map to its "gcm.notification." form.
        return getRawString(key + "_loc_key")
    }
    
    /**
     * @return an array of longs or null if the key is missing. If it has the wrong format,
     * it doesn't throw an exception, but a log warning, and then it returns null.
     */
    fun getVibrateTimings(): LongArray? {
        val array = getJsonArray("gcm.n.vibrate_timings")
        if (array == null) return null
        try {
            // At least two entries are required, so [500] is rejected while [0, 500] is returned
            // as longArrayOf(0, 500). optLong turns a non-numeric entry into 0 instead of failing.
            if (array.length() <= 1) {
                throw JSONException("vibrateTimings have invalid length")
            }
            val length = array.length()
            val vibrateTimings = LongArray(length)
            for (i in 0 until length) {
                vibrateTimings[i] = array.optLong(i)
            }
            return vibrateTimings
        } catch (ex: JSONException) {
            // failing gracefully in case there is an invalid pattern from the user
            Log.w(
                TAG, "User defined vibrateTimings is invalid: " + array + "." +
                        " Skipping setting vibrateTimings."
            )
        } catch (ex: NumberFormatException) {
            Log.w(
                TAG, "User defined vibrateTimings is invalid: " + array + "." +
                        " Skipping setting vibrateTimings."
            )
        }
        // Rejected patterns fall through here after the warning, matching the null returned for a
        // missing key.
        return null
    }
    
    /**
     * The count reported here is the left padding of the ChildLayout held in payload.
     */
    override fun getCount(): Int = with(payload as ChildLayout) { getPaddingLeft() }
    
    override fun getScrollRange(): Int {
        // Width minus right padding: a width of 300 with right padding of 20 gives 280.
        return (payload as ChildLayout).let { it.width - it.getPaddingRight() }
    }
    
    override fun getViewAt(index: Int): View? {
        return (payload as ChildLayout).getChildAt(index)
    }
    
    /**
     * Dispatches on the instance's type. Type 15 routes to platform view operations through the
     * StreamHandler in payload; every other type routes to stylus handwriting through the
     * ScribeChannelHost in payload. When the looked-up handler is null, the call returns without
     * replying to result.
     */
    override fun onMethodCall(call: MethodInvocation, result: CallResult) {
        when(type) {
            15 -> {
                    val streamHandler = payload as StreamHandler
                    val viewsHandler = streamHandler.platformViewsHandler
                    if (viewsHandler == null) {
                        return
                    }
                    // In every branch below, only IllegalStateException is turned into an "error"
                    // reply carrying the stack trace. A missing or wrongly typed argument fails a
                    // cast and throws out of this method instead.
                    when (call.method) {
                        "create" -> {
                            val createMap = call.arguments as Map<*, *>
                            // "hybrid" counts only when the key exists and holds true; a present
                            // key holding null throws on the !! assertion. When "params" bytes are
                            // present, they are wrapped into a ByteBuffer without copying.
                            val hybrid =
                                createMap.containsKey("hybrid") && (createMap["hybrid"] as Boolean?)!!
                            val byteBuffer = if (createMap.containsKey("params")) {
                                ByteBuffer.wrap(
                                    (createMap["params"] as ByteArray?)!!
                                )
                            } else {
                                null
                            }
                            try {
                                if (hybrid) {
                                    // The hybrid request carries zero position and size, and the
                                    // value 3 in the slot where the other path passes its fallback
                                    // choice. The request goes straight to the controller's
                                    // createView, with ensureApiLevel called for KITKAT both
                                    // before the check and after creation.
                                    val request =
                                        ViewCreationRequest(
                                            createMap["id"] as Int,
                                            createMap["viewType"] as String?,  /*top=*/
                                            0.0,  /*left=*/
                                            0.0,  /*width=*/
                                            0.0,  /*height=*/
                                            0.0,
                                            createMap["direction"] as Int,
                                            3,
                                            byteBuffer
                                        )
                                    val controller = viewsHandler.controller
                                    PlatformViewsController.ensureApiLevel(Build.VERSION_CODES.KITKAT)
                                    PlatformViewsController.checkRequest(controller, request)
                                    controller.createView(request, false)
                                    PlatformViewsController.ensureApiLevel(Build.VERSION_CODES.KITKAT)
                                    result.success(null)
                                } else {
                                    // fallbackMode is 2 when "hybridFallback" is true and 1
                                    // otherwise. top and left default to 0.0 when absent, while
                                    // id, width, height and direction must be present or the casts
                                    // throw.
                                    val hybridFallback =
                                        createMap.containsKey("hybridFallback") && (createMap["hybridFallback"] as Boolean?)!!
                                    val fallbackMode = if (hybridFallback) {
                                        2
                                    } else {
                                        1
                                    }
                                    val request =
                                        ViewCreationRequest(
                                            createMap["id"] as Int,
                                            createMap["viewType"] as String?,
                                            if (createMap.containsKey("top")) createMap["top"] as Double else 0.0,
                                            if (createMap.containsKey("left")) createMap["left"] as Double else 0.0,
                                            createMap["width"] as Double,
                                            createMap["height"] as Double,
                                            createMap["direction"] as Int,
                                            fallbackMode,
                                            byteBuffer
                                        )
                                    val textureId =
                                        viewsHandler.create(request)
                                    // A texture id of -2 is accepted only when fallback was
                                    // requested, and then the reply is null. For example, create
                                    // returning 5 replies 5. A -2 without hybridFallback throws
                                    // AssertionError, which the IllegalStateException catch does
                                    // not handle.
                                    if (textureId == -2L) {
                                        if (!hybridFallback) {
                                            throw AssertionError("Platform view attempted to fall back to hybrid mode when not requested.")
                                        }
                                        result.success(null)
                                    } else {
                                        result.success(textureId)
                                    }
                                }
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "resize" -> {
                              val resizeMap =
                                call.arguments as Map<*, *>
                            // The resize answer is sent later through the ResizeReply that wraps
                            // result, so no success is sent here. Only an IllegalStateException
                            // thrown during the call produces an immediate error.
                            val request =
                                ViewResizeRequest(
                                    resizeMap["id"] as Int,
                                    resizeMap["width"] as Double,
                                    resizeMap["height"] as Double
                                )
                            try {
                                viewsHandler.resize(
                                    request,
                                    ResizeReply(result)
                                )
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "offset" -> {
                              val offsetMap =
                                call.arguments as Map<*, *>
                            try {
                                // The offset values are passed in the argument order id, top,
                                // left.
                                viewsHandler.offset(
                                    offsetMap["id"] as Int,
                                    offsetMap["top"] as Double,
                                    offsetMap["left"] as Double
                                )
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "touch" -> {
                            // The touch arguments are a positional list of 16 entries. Entries 9
                            // and 10 arrive as Doubles and are narrowed to Float, entry 15 may be
                            // any Number and is widened to Long, and entries 5 and 6 pass through
                            // without a cast. A shorter list throws IndexOutOfBoundsException.
                            val someTypeObjects =
                                call.arguments as List<*>?
                            val eventObj = ViewTouchEvent(
                                someTypeObjects!![0] as Int,
                                someTypeObjects[1] as Number?,
                                someTypeObjects[2] as Number?,
                                someTypeObjects[3] as Int,
                                someTypeObjects[4] as Int,
                                someTypeObjects[5],
                                someTypeObjects[6],
                                someTypeObjects[7] as Int,
                                someTypeObjects[8] as Int,
                                ((someTypeObjects[9] as Double?)!!.toFloat()),
                                ((someTypeObjects[10] as Double?)!!.toFloat()),
                                someTypeObjects[11] as Int,
                                someTypeObjects[12] as Int,
                                someTypeObjects[13] as Int,
                                someTypeObjects[14] as Int,
                                (someTypeObjects[15] as Number?)!!.toLong()
                            )
                            try {
                                viewsHandler.onTouch(eventObj)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "setDirection" -> {
                              val setDirectionMap =
                                call.arguments as Map<*, *>
                            // id and direction are both required ints; a null for either fails the
                            // cast before setDirection runs.
                            val viewId = setDirectionMap["id"] as Int
                            val direction = setDirectionMap["direction"] as Int
                            try {
                                viewsHandler.setDirection(viewId, direction)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "clearFocus" -> {
                              // Unlike the other branches, clearFocus receives the bare view id as
                              // its argument rather than a map.
                              val viewId = call.arguments as Int
                            try {
                                viewsHandler.clearFocus(viewId)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "dispose" -> {
                              val disposeMap =
                                call.arguments as Map<*, *>
                            val viewId = disposeMap["id"] as Int
                            try {
                                viewsHandler.dispose(viewId)
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        "synchronizeToNativeViewHierarchy" -> {
                              // The flag is written directly on the controller instead of going
                              // through a handler method.
                              val synchronize = call.arguments as Boolean
                            try {
                                viewsHandler.controller.synchronizeToNativeViewHierarchy = synchronize
                                result.success(null)
                            } catch (e: IllegalStateException) {
                                result.error("error", Log.getStackTraceString(e), null)
                            }
                        }

                        else -> result.notImplemented()
                    }
                }
            
            else -> {
                // Error replies in the Scribe branch carry only the exception message, not the
                // stack trace used by the platform view branch.
                val host = payload as ScribeChannelHost
                val scribeHandler = host.scribeHandler
                if (scribeHandler == null) {
                    return
                }
                when (call.method) {
                    "Scribe.isFeatureAvailable" -> {
                        try {
                            result.success(scribeHandler.isFeatureAvailable())
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                    
                    "Scribe.startStylusHandwriting" -> {
                        // Stylus handwriting needs API level 33.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            // The version gate replies with an error and returns before the
                            // handler is touched, so devices below the required level never reach
                            // startStylusHandwriting.
                            result.error(
                                "error", "Requires API level 33 or higher.",
                                null
                            )
                            return
                        }
                        try {
                            scribeHandler.startStylusHandwriting()
                            result.success(null)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                    
                    "Scribe.isStylusHandwritingAvailable" -> {
                        // The availability check needs API level 34.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            result.error(
                                "error", "Requires API level 34 or higher.",
                                null
                            )
                            return
                        }
                        try {
                            result.success(scribeHandler.isStylusHandwritingAvailable())
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
    
    override fun computeLeftOffset(view: View): Int {
        // The left edge is pushed out by the decor inset and the margin: left 100, inset 8 and
        // margin 4 give 88. The cast fails unless the view's layout params are
        // DecoratedLayoutParams.
        return (view.layoutParams as DecoratedLayoutParams).run {
            view.left - decorInsets.left - leftMargin
        }
    }
    
    override fun computeRightOffset(view: View): Int {
        // Mirrors computeLeftOffset on the right side: right 200, inset 8 and margin 4 give 212.
        return (view.layoutParams as DecoratedLayoutParams).run {
            view.right + decorInsets.right + rightMargin
        }
    }
    
    /**
     * Delegates to the StreamHandler in payload, wrapping the collector in a CollectorAdapter
     * built with the argument 1.
     */
    override suspend fun collect(collector: ValueCollector) {
        (payload as StreamHandler).collect(CollectorAdapter(collector, 1))
    }
    
    /**
     * Opens a box sealed with the key held in payload: checks its Poly1305 tag, then
     * XSalsa20-decrypts it. Returns null on bad sizes or a tag that doesn't match.
     */
    fun openSecretBox(box: ByteArray?, nonce: ByteArray): ByteArray? {
        if (box != null) {
            var length = box.size
            // A null box, a box shorter than the 16-byte tag, or a nonce that isn't 24 bytes long
            // returns null without touching the key.
            if (length >= 16 && nonce.size == 24) {
                // The box is a 16-byte tag followed by ciphertext. Copying it after 16 zero bytes
                // puts the tag at padded[16..32) and the ciphertext from padded[32] on. That lines
                // the ciphertext up with keystream byte 32 onward, because the first 32 bytes of
                // the first keystream block become the MAC key. For a 20-byte box, paddedLength is
                // 36.
                val paddedLength = length + 16
                val padded = ByteArray(paddedLength)
                val plain = ByteArray(paddedLength)
                for (i in 0 until length) {
                    padded[i + 16] = box[i]
                }
                val key = payload as ByteArray
                val polyKey = ByteArray(32)
                if (paddedLength >= 32) {
                    val subKey = ByteArray(32)
                    val sigma = SalsaCore.SIGMA
                    // A subkey is derived from the key and the nonce. The last 8 nonce bytes fill
                    // the first half of a 16-byte block whose second half, the block counter,
                    // starts at zero, and the first 32 bytes of that block's output become the MAC
                    // key.
                    SalsaCore.hsalsa(subKey, nonce, key, sigma)
                    val nonceTail = ByteArray(8)
                    for (i in 0 until 8) {
                        nonceTail[i] = nonce[i + 16]
                    }
                    val counter = ByteArray(16)
                    val stream = ByteArray(64)
                    for (i in 0 until 16) {
                        counter[i] = 0
                    }
                    for (i in 0 until 8) {
                        counter[i] = nonceTail[i]
                    }
                    SalsaCore.salsa(stream, counter, subKey, sigma)
                    for (i in 0 until 32) {
                        polyKey[i] = stream[i]
                    }
                    // length now counts only ciphertext bytes, for example 4 for a 20-byte box.
                    length -= 16
                    val mac = Poly1305Mac(polyKey)
                    val remaining: Int
                    val offset: Int
                    // Whole 16-byte blocks of ciphertext are fed first, starting at padded[32].
                    // For 37 ciphertext bytes that is 32 bytes, which leaves 5 bytes at offset 64
                    // to be copied into the MAC's own buffer.
                    if (length >= 16) {
                        val fullBlocks = length - length % 16
                        mac.blocks(padded, 32, fullBlocks)
                        remaining = length - fullBlocks
                        offset = 32 + fullBlocks
                    } else {
                        remaining = length
                        offset = 32
                    }
                    val buffer = mac.buffer
                    if (remaining != 0) {
                        for (i in 0 until remaining) {
                            buffer[mac.leftover + i] = padded[offset + i]
                        }
                        mac.leftover += remaining
                    }
                    val g = IntArray(10)
                    val leftover = mac.leftover
                    // A partial final block is closed by a 1 byte after the data and zeros up to
                    // 16 bytes, with finalBlock set before the last blocks call.
                    if (leftover != 0) {
                        buffer[leftover] = 1
                        for (i in leftover + 1 until 16) {
                            buffer[i] = 0
                        }
                        mac.finalBlock = 1
                        mac.blocks(buffer, 0, 16)
                    }
                    val h = mac.accumulator
                    // This starts the final reduction of the accumulator, which is held as ten
                    // 13-bit limbs. Carries are pushed upward from limb 1, and the carry out of
                    // limb 9 re-enters limb 0 multiplied by 5.
                    val h1 = h[1]
                    var carry = h1 ushr 13
                    h[1] = h1 and 0x1fff
                    for (i in 2 until 10) {
                        val sum = h[i] + carry
                        carry = sum ushr 13
                        h[i] = sum and 0x1fff
                    }
                    val first = carry * 5 + h[0]
                    h[0] = first and 0x1fff
                    val h0 = h[0]
                    val second = h[1] + (first ushr 13)
                    h[1] = second and 0x1fff
                    h[2] += second ushr 13
                    // g is h plus 5 with carries, and then its top limb drops 8192. The final
                    // carry picks the result: carry 1 gives mask 0xffff, so h takes g's limbs;
                    // carry 0 gives mask 0, so h keeps its own. Masking runs the same steps for
                    // both outcomes instead of branching.
                    val g0 = h0 + 5
                    carry = g0 ushr 13
                    g[0] = g0 and 0x1fff
                    var i = 1
                    while (i < 10) {
                        val sum = h[i] + carry
                        g[i] = sum and 0x1fff
                        i++
                        carry = sum ushr 13
                    }
                    g[9] = (g[9] - 8192) and 0xffff
                    val mask = ((carry xor 1) - 1) and 0xffff
                    for (j in 0 until 10) {
                        g[j] = g[j] and mask
                    }
                    val inverse = mask.inv()
                    for (j in 0 until 10) {
                        h[j] = (h[j] and inverse) or g[j]
                    }
                    val w0 = h[0]
                    val w1 = h[1]
                    // The ten 13-bit limbs are repacked into eight 16-bit words in h[0..8), each
                    // word taking the high bits of one limb and the low bits of the next.
                    val packed0 = (w0 or (w1 shl 13)) and 0xffff
                    h[0] = packed0
                    val w2 = h[2]
                    h[1] = ((w1 ushr 3) or (w2 shl 10)) and 0xffff
                    val w3 = h[3]
                    h[2] = ((w2 ushr 6) or (w3 shl 7)) and 0xffff
                    val w4 = h[4]
                    h[3] = ((w3 ushr 9) or (w4 shl 4)) and 0xffff
                    val w45 = (w4 ushr 12) or (h[5] shl 1)
                    val w6 = h[6]
                    h[4] = (w45 or (w6 shl 14)) and 0xffff
                    val w7 = h[7]
                    h[5] = ((w6 ushr 2) or (w7 shl 11)) and 0xffff
                    val w8 = h[8]
                    h[6] = ((w7 ushr 5) or (w8 shl 8)) and 0xffff
                    h[7] = ((w8 ushr 8) or (h[9] shl 5)) and 0xffff
                    val pad = mac.pad
                    // The MAC's pad words are added word by word, with the carry passed on in the
                    // bits above 16. The carry out of the last word is dropped, and the words are
                    // written out low byte first as the 16-byte tag.
                    var sum = packed0 + pad[0]
                    h[0] = sum and 0xffff
                    for (j in 1 until 8) {
                        sum = h[j] + pad[j] + (sum ushr 16)
                        h[j] = sum and 0xffff
                    }
                    val t0 = h[0]
                    val t1 = h[1]
                    val t2 = h[2]
                    val t3 = h[3]
                    val t4 = h[4]
                    val t5 = h[5]
                    val t6 = h[6]
                    val t7 = h[7]
                    val tag = byteArrayOf(
                        (t0 and 0xff).toByte(), ((t0 ushr 8) and 0xff).toByte(), (t1 and 0xff).toByte(),
                        ((t1 ushr 8) and 0xff).toByte(), (t2 and 0xff).toByte(), ((t2 ushr 8) and 0xff).toByte(),
                        (t3 and 0xff).toByte(), ((t3 ushr 8) and 0xff).toByte(), (t4 and 0xff).toByte(),
                        ((t4 ushr 8) and 0xff).toByte(), (t5 and 0xff).toByte(), ((t5 ushr 8) and 0xff).toByte(),
                        (t6 and 0xff).toByte(), ((t6 ushr 8) and 0xff).toByte(), (t7 and 0xff).toByte(),
                        ((t7 ushr 8) and 0xff).toByte()
                    )
                    // The computed tag is compared with padded[16..32) by OR-ing every byte
                    // difference together, with no early exit. diff is 0 only on a full match;
                    // then diff-1 is -1, bit 8 is set and the test passes. Any diff from 1 to 255
                    // leaves bit 8 clear, and the method returns null.
                    var diff = 0
                    for (j in 0 until 16) {
                        diff = diff or ((padded[j + 16].toInt() xor tag[j].toInt()) and 0xff)
                    }
                    diff--
                    if (((diff ushr 8) and 1) - 1 == 0) {
                        // On a match, the whole padded buffer is XORed with the keystream starting
                        // at block counter zero. The first 32 output bytes line up with the zero
                        // prefix and the tag, and they are discarded.
                        var remainingBytes = paddedLength.toLong()
                        val streamKey = ByteArray(32)
                        SalsaCore.hsalsa(streamKey, nonce, key, sigma)
                        val streamNonce = ByteArray(8)
                        for (j in 0 until 8) {
                            streamNonce[j] = nonce[j + 16]
                        }
                        val block = ByteArray(16)
                        val keyStream = ByteArray(64)
                        for (j in 0 until 16) {
                            block[j] = 0
                        }
                        for (j in 0 until 8) {
                            block[j] = streamNonce[j]
                        }
                        var inOffset = 0
                        var outOffset = 0
                        while (remainingBytes >= 64L) {
                            SalsaCore.salsa(keyStream, block, streamKey, sigma)
                            for (j in 0 until 64) {
                                plain[outOffset + j] =
                                    ((padded[inOffset + j].toInt() xor keyStream[j].toInt()) and 0xff).toByte()
                            }
                            // After each full 64-byte block, the block counter in bytes 8..16 is
                            // incremented little-endian with carry. For example, 0xFF at byte 8
                            // becomes 0x00 and byte 9 goes up by one.
                            var counterCarry = 1
                            for (j in 8 until 16) {
                                val next = counterCarry + (block[j].toInt() and 0xff)
                                block[j] = (next and 0xff).toByte()
                                counterCarry = next ushr 8
                            }
                            remainingBytes -= 64L
                            outOffset += 64
                            inOffset += 64
                        }
                        // A last partial block uses only as many keystream bytes as remain. With
                        // 36 bytes in total, no full block runs and all 36 bytes come from one
                        // keystream block.
                        if (remainingBytes > 0L) {
                            SalsaCore.salsa(keyStream, block, streamKey, sigma)
                            for (j in 0 until remainingBytes.toInt()) {
                                plain[outOffset + j] =
                                    ((padded[inOffset + j].toInt() xor keyStream[j].toInt()) and 0xff).toByte()
                            }
                        }
                        // The bytes from plain[32] onward form the message, so its length is the
                        // box size minus 16.
                        val message = ByteArray(length)
                        for (j in 0 until length) {
                            message[j] = plain[j + 32]
                        }
                        return message
                    }
                }
            }
        }
        // Null is also the result of any tag mismatch.
        return null
    }
    
    fun analyticsParams(): Bundle {
        // Keys are read from the original bundle while removals happen on the copy, so the loop
        // never changes the set it iterates over. Only "google.c.a."-prefixed keys and "from"
        // remain: {from, google.c.a.e, gcm.n.title} keeps the first two.
        val data = payload as Bundle
        val bundle = Bundle(data)
        for (key in data.keySet()) {
            if (!key.startsWith("google.c.a.") && key != "from") {
                bundle.remove(key)
            }
        }
        return bundle
    }
    
    fun removeAll(name: String) {
        @Suppress("UNCHECKED_CAST")
        val namesAndValues = payload as ArrayList<String>
        // Pairs are scanned two entries at a time. On a case-insensitive name match, both the name
        // and its value are removed and i steps back, so the next pair, now shifted into place, is
        // checked too. For ["a","1","A","2","b","3"] and "a", both a-pairs go and ["b","3"]
        // remains.
        var i = 0
        while (i < namesAndValues.size) {
            if (name.equals(namesAndValues[i], ignoreCase = true)) {
                namesAndValues.removeAt(i)
                namesAndValues.removeAt(i)
                i -= 2
            }
            i += 2
        }
    }
    
    companion object {
        const val TAG = "NotificationParams"
        
        // the prefix for predefined parameters in notification messages
        const val GNP = "gcm.n."
        
        
        @JvmStatic
        fun forCollectionItem(
            selected: Boolean, rowIndex: Int, rowSpan: Int, columnIndex: Int, columnSpan: Int
        ): NotificationParams {
            // Wraps a CollectionItemInfo under type 3, always with heading false and the given
            // selection state.
            return NotificationParams(
                3,
                AccessibilityNodeInfo.CollectionItemInfo.obtain(
                    rowIndex,
                    rowSpan,
                    columnIndex,
                    columnSpan,  /*heading=*/
                    false,
                    selected
                )
            )
        }
        
        @JvmField
        var instance: NotificationParams? = null
        
        /**
         * @param key the key with or without the prefix "gcm.n.", since some parameters support both.
         * @return the same key, but without the prefix (i.e. "gcm.n.").
         */
        @JvmStatic
        fun stripKeyPrefix(key: String): String {
            // "gcm.n.title" becomes "title". A key without the prefix, such as
            // "gcm.notification.title", comes back unchanged.
            return if (key.startsWith(GNP)) key.substring(GNP.length) else key
        }
        
        /**
         * @return whether the bundle sets "gcm.n.e", or its "gcm.notification." form, to "1".
         */
        @JvmStatic
        fun isClickAction(extras: Bundle?): Boolean {
            // A null bundle throws NullPointerException from the !! assertion rather than
            // returning false. Only the exact string "1" counts, so "true" gives false.
            return "1" == extras!!.getString("gcm.n.e") || "1" == extras.getString("gcm.n.e".replace("gcm.n.", "gcm.notification."))
        }
    }
}
