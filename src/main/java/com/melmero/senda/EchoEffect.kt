package com.melmero.senda

/** A platform echo canceller as EchoControl drives it. */
interface EchoEffect {
    val enabled: Boolean
    val hasControl: Boolean
    fun enable()
    /** Called on enable or control changes; null stops the calls. */
    fun onChange(listener: (() -> Unit)?)
    fun close()
}
