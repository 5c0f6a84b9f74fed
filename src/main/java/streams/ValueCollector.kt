/*
 * Receives, in a suspend call, each value that a ValueStream emits.
 */
package streams

interface ValueCollector {
    suspend fun emit(value: Any?)
}
