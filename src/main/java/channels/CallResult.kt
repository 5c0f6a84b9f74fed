package channels

/**
 * The answer that a CallHandler is given; CallChannel hands a ResultReply.
 */
interface CallResult
