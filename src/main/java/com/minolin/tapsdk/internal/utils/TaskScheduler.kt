/*
 * Runs named background tasks once the SDK controller reports its tag as stored, and lets callers
 * wait for the SDK to leave the initializing state. launchOrcaTask keeps at most one job per name
 * in a lock-guarded map. Launching the same name again cancels the earlier job, and each job
 * deletes its own map entry when it ends.
 */
package com.minolin.tapsdk.internal.utils

import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.state.SdkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object TaskScheduler {
    /**
     * Maps a task name to its latest job. It is read and written only while holding this object's
     * lock.
     */
    private val jobs = HashMap<String, Job?>()
    /**
     * Polls every 100 ms for at most 20 * 1000 = 20000 ms (200 polls).
     */
    private suspend fun awaitOrca() {
        val orcaResponseTimeoutDuration = 20
        val orcaPollingInterval: Int = 100

        var remainingMillis: Int = orcaResponseTimeoutDuration * 1000

        // Ends when the flag turns true or when the budget runs out, so callers must recheck the
        // flag.
        while (remainingMillis > 0 && !SdkController.tagStored) {
            delay(orcaPollingInterval.toLong())
            remainingMillis -= orcaPollingInterval
        }
        "orcaCanRespond: ${SdkController.tagStored}. $remainingMillis millis was remaining to wait.".log()
    }

    suspend fun awaitInitialized() {
        val orcaResponseTimeoutDuration = 20
        val sdkInitializingPollingInterval: Int = 100

        var remainingMillis: Int = orcaResponseTimeoutDuration * 1000
        // Returns after at most 20000 ms whether or not initialization finished, so callers should
        // check the state afterwards.
        while (remainingMillis > 0 && SdkController.stateHolder.state == SdkState.initializing) {
            delay(sdkInitializingPollingInterval.toLong())
            remainingMillis -= sdkInitializingPollingInterval
        }
        "initialized: $remainingMillis millis was remaining to wait.".log()
    }

    fun launchOrcaTask(jobName: String, orcaReadyTask: () -> Unit) = synchronized(this) {
        var job: Job? = jobs[jobName]
        // A finished job with this name is just dropped from the map. A running one is cancelled
        // first, so the new task replaces it rather than both running.
        job?.run {
            if (isActive) {
                cancel()
                "job: [$job] -> $jobName was cancelled; replaced by new job. orcaCanRespond: ${SdkController.tagStored}".log()
            }
            jobs.remove(jobName)
        }

        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                awaitOrca()
                ("job: [$job] -> $jobName waited for orca. orcaCanRespond: ${SdkController.tagStored}").log()
                // After a timeout the flag is still false, so the task is skipped, yet the job
                // still ends normally and clears its entry.
                if (SdkController.tagStored) {
                    orcaReadyTask()
                }
                ("job: [$job] -> $jobName completed. orcaCanRespond: ${SdkController.tagStored}").log()
            } catch (cause: Throwable) {
                logRemote("MinoLin.executeOrcaReadyTask", "job: [$jobName] exception. sdkState: [${SdkController.stateHolder.state}]", cause)
            }

            // The HashMap is also touched from IO threads, so removal takes the same lock as
            // launchOrcaTask. Only this job's own entry is removed, never a newer job's.
            synchronized(this@TaskScheduler) {
                jobs.remove(jobName, job)
                "job:[$job] -> $jobName removed from cache. orcaCanRespond: ${SdkController.tagStored}".log()
            }
        }
        // Stored while the lock is still held. The job's removal block waits for the same lock, so
        // it always sees job assigned and this entry present.
        jobs[jobName] = job
        "running job:[$job] -> $jobName orcaCanRespond: ${SdkController.tagStored}".log()
    }
}
