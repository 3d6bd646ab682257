/*
 * Keeps one 20-second countdown per label on the IO dispatcher and runs the given action when it
 * expires. Starting a label again cancels its earlier countdown, and cancelTimer stops it early.
 */
package com.minolin.tapsdk.internal.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object TimerManager {
    private val timers = HashMap<String, Job?>()

    fun startTimer(label: String, timeoutAction: () -> Unit) = synchronized(this) {
        val timerDuration = 20
        timers[label]?.cancel()
        timers[label] = CoroutineScope(Dispatchers.IO).launch {
            try {
                "starting $label ..".log()
                var second = 1
                delay(1000)
                while (true) {
                    // With one delay before the loop and one per pass, second counts elapsed
                    // seconds, so the action runs after 20 delays, about 20000 ms.
                    if (second == timerDuration) {
                        timeoutAction()
                        break
                    }
                    second += 1
                    delay(1000)
                }
            } catch (cause: Throwable) {
                // cancellation and failures of the timer are ignored
            }
        }
    }

    fun cancelTimer(label: String) {
        synchronized(this) {
            // Unknown labels and timers that already fired are ignored.
            timers[label]?.cancel()
        }
    }
}
