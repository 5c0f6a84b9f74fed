/*
 * The new width and height requested for the platform view with viewId.
 */
package platformviews

class ViewResizeRequest(@JvmField val viewId: Int, @JvmField val width: Double, @JvmField val height: Double)
