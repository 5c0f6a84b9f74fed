package platformviews

import java.nio.ByteBuffer

/**
 * A platform view to create. displayMode is 1 for a texture, 2 for a texture that may fall back to
 * hybrid, 3 for hybrid.
 */
class ViewCreationRequest(
    @JvmField val viewId: Int,
    @JvmField val viewType: String?,
    @JvmField val top: Double,
    @JvmField val left: Double,
    @JvmField val width: Double,
    @JvmField val height: Double,
    @JvmField val direction: Int,
    @JvmField val displayMode: Int,
    @JvmField val params: ByteBuffer?
)
