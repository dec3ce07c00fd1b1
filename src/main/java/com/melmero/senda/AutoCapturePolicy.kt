/*
 * Chooses which address gets the next automatic capture. Each address gets at most three attempts
 * spaced at least 3 s apart and can be paused. Its state is cleared by resume or when it drops out
 * of the connected list.
 */
package com.melmero.senda

import java.util.LinkedHashMap
import java.util.LinkedHashSet

/** Automatic capture backoff per address. */
class AutoCapturePolicy {
    private val paused = LinkedHashSet<String>()
    private val attempts = LinkedHashMap<String, Int>()
    private val lastAttempt = LinkedHashMap<String, Long>()

    @Synchronized fun connected(addresses: Set<String>) {
        paused.retainAll(addresses)
        attempts.keys.retainAll(addresses)
        lastAttempt.keys.retainAll(addresses)
    }

    @Synchronized fun pause(address: String) { paused.add(address) }

    @Synchronized fun resume(address: String) {
        paused.remove(address)
        attempts.remove(address)
        lastAttempt.remove(address)
    }

    @Synchronized fun eligible(addresses: List<String>): Boolean {
        connected(addresses.toSet())
        // Ignores the 3 s spacing, so this can be true while next still returns null.
        return addresses.any { it !in paused && (attempts[it] ?: 0) < 3 }
    }

    @Synchronized fun next(addresses: List<String>, running: Boolean, busy: Boolean, now: Long): String? {
        connected(addresses.toSet())
        if (running || busy) return null
        // Attempts at 0, 3000 and 6000 ms use up an address, which stays skipped until resume or
        // until it leaves and rejoins the list.
        val address = addresses.firstOrNull { it !in paused && (attempts[it] ?: 0) < 3 && (lastAttempt[it] == null || now - lastAttempt.getValue(it) >= 3_000) } ?: return null
        attempts[address] = (attempts[address] ?: 0) + 1
        lastAttempt[address] = now
        return address
    }

    companion object {
        val shared = AutoCapturePolicy()
    }
}
