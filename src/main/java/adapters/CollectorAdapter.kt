package adapters

import streams.ValueCollector

/**
 * Passes each value on to collector unchanged. kind 1 is the only kind used.
 */
class CollectorAdapter(private val collector: ValueCollector, val kind: Int) : ValueCollector {
    /**
     * kind plays no part here; each value goes through as is and suspends as long as
     * collector.emit does.
     */
    override suspend fun emit(value: Any?) = collector.emit(value)
}
