// Stand-in for the host engine's platform-view controller, which these machines lack. It makes
// views from the factories that the app registers and keeps them by id.
package io.flutter.plugin.platform

import android.content.Context
import android.content.MutableContextWrapper
import android.os.Build
import android.view.View
import platformviews.ViewCreationRequest
import java.nio.ByteBuffer

class PlatformViewsController(private val context: Context) {
    /** View factories by view type: each makes a View from a Context and the request's params. */
    @JvmField
    val factories = HashMap<String, (Context, ByteBuffer?) -> View>()

    /** The views made, by id. */
    @JvmField
    val views = HashMap<Int, View>()

    /** Set by synchronizeToNativeViewHierarchy. */
    @JvmField
    var synchronizeToNativeViewHierarchy = false

    private var lastTextureId = 0L

    fun newTextureId() = ++lastTextureId

    /** The view of id; an unknown id throws IllegalStateException. */
    fun view(id: Int): View = views[id] ?: throw IllegalStateException("Unknown platform view id: $id")

    /**
     * Makes the view of the request's type, in a MutableContextWrapper when wrapContext, and keeps
     * it under the request's id.
     */
    fun createView(request: ViewCreationRequest, wrapContext: Boolean): View {
        val factory = factories[request.viewType]
            ?: throw IllegalStateException("Unregistered platform view type: ${request.viewType}")
        val view = factory(if (wrapContext) MutableContextWrapper(context) else context, request.params)
        view.layoutDirection = request.direction
        views[request.viewId] = view
        return view
    }

    companion object {
        @JvmStatic
        fun ensureApiLevel(minSdk: Int) = check(Build.VERSION.SDK_INT >= minSdk) { "Requires API level $minSdk or higher" }

        /** Checks the request's direction (0 LTR, 1 RTL) and that its id is not in use. */
        @JvmStatic
        fun checkRequest(controller: PlatformViewsController, request: ViewCreationRequest) {
            check(request.direction == View.LAYOUT_DIRECTION_LTR || request.direction == View.LAYOUT_DIRECTION_RTL) {
                "Invalid layout direction: ${request.direction}"
            }
            check(request.viewId !in controller.views) { "Platform view id already in use: ${request.viewId}" }
        }
    }
}
