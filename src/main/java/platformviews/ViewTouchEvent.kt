package platformviews

/**
 * A touch on a platform view. rawPointerProperties holds, per pointer, [id, toolType];
 * rawPointerCoords holds, per pointer, [orientation, pressure, size, toolMajor, toolMinor,
 * touchMajor, touchMinor, x, y].
 */
class ViewTouchEvent(
    @JvmField val viewId: Int,
    @JvmField val downTime: Number?,
    @JvmField val eventTime: Number?,
    @JvmField val action: Int,
    @JvmField val pointerCount: Int,
    @JvmField val rawPointerProperties: Any?,
    @JvmField val rawPointerCoords: Any?,
    @JvmField val metaState: Int,
    @JvmField val buttonState: Int,
    @JvmField val xPrecision: Float,
    @JvmField val yPrecision: Float,
    @JvmField val deviceId: Int,
    @JvmField val edgeFlags: Int,
    @JvmField val source: Int,
    @JvmField val flags: Int,
    @JvmField val motionEventId: Long
)
