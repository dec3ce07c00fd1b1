package com.melmero.senda

import dart.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @Test
    fun infoDescribesTheInstalledApp() {
        val info = Dart().value("app_update", "info") as Map<*, *>
        assertEquals("com.melmero.senda", info["packageName"])
        assertEquals("1.0.0", info["versionName"])
        assertEquals(1L, info["versionCode"])
        assertEquals(false, info["canInstall"])
    }
}
