package replies

import channels.CallResult

/**
 * Answers a finished resize with the view's new size.
 */
class ResizeReply(private val result: CallResult) {
    /**
     * The map decodes on the other side with both sizes as Doubles.
     */
    fun sizeChanged(width: Double, height: Double) = result.success(mapOf("width" to width, "height" to height))
}
