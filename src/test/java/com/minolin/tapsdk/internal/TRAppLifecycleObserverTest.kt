/*
 * Checks that each process foreground and background transition makes the SDK evaluate the
 * matching page scripts once its observer is registered. The test moves the shared
 * ProcessLifecycleOwner registry by hand and reads the scripts through OrcaPage.
 */
package com.minolin.tapsdk.internal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapsdk.MinoLin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app going to the background and coming back, as the process lifecycle reports it (the test moves the
 * process lifecycle as the framework does), after the SDK became ready and registered its observer.
 */
@RunWith(RobolectricTestRunner::class)
class TRAppLifecycleObserverTest {
    @After
    fun cleanUp() = MinoLin.quitAndCleanup()

    @Test
    fun thePageIsToldEachTimeTheAppGoesToTheBackgroundAndComesBack() {
        newProcess()
        val page = OrcaPage().initializeReady()
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Clearing after ON_STOP drops the scripts from startup and from the first backgrounding,
        // so only the three transitions below are compared.
        page.scripts.clear()

        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Expects five scripts: each resume evaluates storeTag and then appDidBecomeActive, and
        // the pause evaluates appDidEnterBackground alone.
        page.pump { page.scripts.size >= 5 }
        assertEquals(listOf(STORE_TAG, "appDidBecomeActive()", "appDidEnterBackground()", STORE_TAG, "appDidBecomeActive()"),
            page.scripts)
    }

    /** SdkController is one per process: this test's own ready signal registers the observers, as in a new process. */
    private fun newProcess() =
        SdkController::class.java.getDeclaredField("observersAttached").apply { isAccessible = true }.set(SdkController, false)

    private companion object {
        // Compared verbatim with what the SDK evaluates before each appDidBecomeActive.
        const val STORE_TAG = "storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')"
    }
}
