/*
 * Wraps an EchoEffect so that enabling it, failures and later changes all arrive as status
 * reports. A null from create reports unavailable, and an exception from create or enable reports
 * failed. close detaches the listener before releasing the effect.
 */
package com.melmero.senda

/**
 * Starts an echo effect, enables it and reports its state (active, unavailable, failed or lost)
 * through report, following its changes until close.
 */
class EchoControl(create: () -> EchoEffect?, private val report: (String, String) -> Unit) {
    private var effect: EchoEffect? = null

    init {
        try {
            val created = create()
            if (created == null) {
                report("unavailable", "设备不支持回声消除")
            } else {
                try {
                    created.enable()
                } catch (error: Exception) {
                    // The effect field is not yet set, so close() could not reach this effect; it
                    // is released here.
                    created.close()
                    throw error
                }
                effect = created
                created.onChange { changed() }
                changed()
            }
        } catch (error: Exception) {
            report("failed", "回声消除启动失败：${error.message ?: "未知错误"}")
        }
    }

    @Synchronized private fun changed() {
        val current = effect ?: return
        when {
            !current.hasControl -> report("lost", "回声消除已被其他应用占用")
            !current.enabled -> report("failed", "回声消除已关闭")
            else -> report("active", "回声消除已启用")
        }
    }

    @Synchronized fun close() {
        val current = effect ?: return
        effect = null
        current.onChange(null)
        current.close()
    }
}
