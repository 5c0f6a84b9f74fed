package channels

/**
 * The answer that a CallHandler gives to one call; CallChannel hands a ResultReply.
 */
interface CallResult {
    fun success(result: Any?)

    /**
     * code must not be null; message and details may be, and travel as codec nulls.
     */
    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
