/*
 * Emits its values one at a time to the given collector.
 */
package streams

interface ValueStream {
    suspend fun collect(collector: ValueCollector)
}
