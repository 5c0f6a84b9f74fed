package insets

/**
 * The four insets of a window.
 */
class WindowInsetValues(private val left: Int, val top: Int, private val right: Int, private val bottom: Int) {
    /**
     * The values are fixed at construction, so new insets need a new object.
     */
    fun getLeftInset() = left

    fun getRightInset() = right

    fun getBottomInset() = bottom
}
