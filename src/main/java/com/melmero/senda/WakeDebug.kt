/*
 * Holds wake-word debug state shared across threads, with every method synchronized on the object.
 * Callers record named fields and per-kind event counts, and snapshot() returns a copy including
 * the event list.
 */
package com.melmero.senda

/**
 * In-memory wake-word debug values, counters and the latest 40 events.
 */
object WakeDebug {
    private val values = linkedMapOf<String, Any>()
    private val events = ArrayDeque<Map<String, Any>>()

    @Synchronized
    fun reset() {
        values.clear()
        events.clear()
        values["startedAt"] = System.currentTimeMillis()
    }

    @Synchronized
    fun clearStatistics() {
        // The identity fields survive a statistics reset, while counters and events are wiped.
        val identity = values.filterKeys { it in setOf("active", "phrase", "personal") }
        reset()
        values.putAll(identity)
    }

    @Synchronized
    fun update(vararg fields: Pair<String, Any>) {
        values.putAll(fields)
    }

    @Synchronized
    fun event(kind: String, message: String) {
        // Each kind keeps its own counter, stored in the same map as ordinary fields.
        values[kind] = ((values[kind] as? Int) ?: 0) + 1
        events.addFirst(mapOf("at" to System.currentTimeMillis(), "message" to message))
        // Newest events go first; anything beyond 40 is dropped from the end.
        while (events.size > 40) events.removeLast()
    }

    @Synchronized
    fun snapshot(): Map<String, Any> = values.toMap() + ("events" to events.toList())
}
