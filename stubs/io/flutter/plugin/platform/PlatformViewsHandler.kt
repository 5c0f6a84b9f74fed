// Stand-in for the host engine's handler of platform-view calls, which these machines lack. It
// works on the views of its controller.
package io.flutter.plugin.platform

import android.view.MotionEvent
import android.view.SurfaceView
import android.view.ViewGroup
import platformviews.ViewCreationRequest
import platformviews.ViewResizeRequest
import platformviews.ViewTouchEvent
import replies.ResizeReply

class PlatformViewsHandler(@JvmField val controller: PlatformViewsController) {
    /**
     * Makes the view of the request with its size and position. Returns −2 for a SurfaceView,
     * which can't be drawn into a texture, else a new texture id.
     */
    fun create(request: ViewCreationRequest): Long {
        PlatformViewsController.checkRequest(controller, request)
        val view = controller.createView(request, true)
        view.layoutParams = ViewGroup.LayoutParams(request.width.toInt(), request.height.toInt())
        offset(request.viewId, request.top, request.left)
        return if (view is SurfaceView) -2L else controller.newTextureId()
    }

    fun resize(resize: ViewResizeRequest, reply: ResizeReply) {
        val view = controller.view(resize.viewId)
        val params = view.layoutParams
        params.width = resize.width.toInt()
        params.height = resize.height.toInt()
        view.layoutParams = params
        reply.sizeChanged(params.width.toDouble(), params.height.toDouble())
    }

    fun offset(id: Int, top: Double, left: Double) {
        val view = controller.view(id)
        view.x = left.toFloat()
        view.y = top.toFloat()
    }

    fun onTouch(touch: ViewTouchEvent) {
        val view = controller.view(touch.viewId)
        val properties = (touch.rawPointerProperties as List<*>).map {
            val p = it as List<*>
            MotionEvent.PointerProperties().apply {
                id = p[0] as Int
                toolType = p[1] as Int
            }
        }
        val coords = (touch.rawPointerCoords as List<*>).map {
            val c = (it as List<*>).map { v -> (v as Number).toFloat() }
            MotionEvent.PointerCoords().apply {
                orientation = c[0]
                pressure = c[1]
                size = c[2]
                toolMajor = c[3]
                toolMinor = c[4]
                touchMajor = c[5]
                touchMinor = c[6]
                x = c[7]
                y = c[8]
            }
        }
        val event = MotionEvent.obtain(
            touch.downTime!!.toLong(), touch.eventTime!!.toLong(), touch.action, touch.pointerCount,
            properties.toTypedArray(), coords.toTypedArray(), touch.metaState, touch.buttonState,
            touch.xPrecision, touch.yPrecision, touch.deviceId, touch.edgeFlags, touch.source, touch.flags
        )
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    fun setDirection(id: Int, direction: Int) {
        controller.view(id).layoutDirection = direction
    }

    fun clearFocus(id: Int) {
        controller.view(id).clearFocus()
    }

    /** Forgets the view, and removes it from its parent if it has one. */
    fun dispose(id: Int) {
        val view = controller.view(id)
        controller.views.remove(id)
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
