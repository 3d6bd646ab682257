/*
 * Exercises offer notifications end to end. The test calls onScheduleNotifications on the bridge
 * with JSON, the SDK enqueues one WorkManager job per item under the GROUP tag, and fire releases
 * the jobs through the test driver so the worker posts them to NotificationManager. Setup installs
 * a synchronous test WorkManager before the SDK starts, grants POST_NOTIFICATIONS, resets the
 * per-process channel flag and makes placement home ready, which every item targets. The tap test
 * tears the SDK down and replays the notification's PendingIntent, showing that the activity
 * restarts the SDK from stored values alone.
 */
package com.minolin.tapsdk.internal.notifications

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.internal.OrcaPage
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.storage.ParameterStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Offer notifications as the page schedules them through `Android.onScheduleNotifications`: WorkManager's test
 * driver stands for the passing of time and the constraints, the tests play the page and the user.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private lateinit var page: OrcaPage
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val scheduled get() = WorkManager.getInstance(app).getWorkInfosByTag(GROUP).get()

    @Before
    fun setUp() {
        // Must run before initializeReady so that WorkManager.getInstance returns this test
        // instance. SynchronousExecutor runs each worker on the calling thread, inside fire.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // each test is a new process for the channel (created once per process)
        NotificationUtils.channelCreated = false
        page = OrcaPage().initializeReady()
        // Placement home is ready before any item that refers to it is scheduled.
        page.android.onPlacementReady("""{"tag":"home"}""")
    }

    @After
    fun cleanUp() = MinoLin.quitAndCleanup()

    /**
     * scheduled_date is one minute before now, formatted in UTC. The placement and allow_in_app
     * values match the ready placement.
     */
    private fun item(id: String, title: String) = """{"identifier":"$id","title":"$title","body":"Body $id","command":"show_content",""" +
        """"scheduled_date":"${utc(Date(Date().time - 60_000))}","placement_tag":"home","allow_in_app":true}"""

    /** Time passes and the constraints are met for every scheduled notification. */
    private fun fire() = scheduled.forEach { info ->
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setInitialDelayMet(info.id); setAllConstraintsMet(info.id) }
    }

    private fun posted() = shadowOf(manager).allNotifications

    @Test
    fun thePageSchedulesTwoNotificationsAndTheWorkerPostsThemOnTheOffersChannel() {
        page.android.onScheduleNotifications("""{"cancel_all":false,"notifications":[${item("n1", "Offer A")},${item("n2", "Offer B")}]}""")
        // Both jobs wait for the driver, and nothing is posted until fire runs.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), scheduled.map { it.state })

        fire()
        assertEquals(setOf("Offer A", "Offer B"), posted().map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        assertEquals(setOf("Body n1", "Body n2"), posted().map { it.extras.getString(Notification.EXTRA_TEXT) }.toSet())
        assertTrue(posted().all { it.channelId == CHANNEL })
        assertNotNull(manager.getNotificationChannel(CHANNEL))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), scheduled.map { it.state })
    }

    @Test
    fun cancelAllRemovesTheScheduledAndThePostedNotifications() {
        page.android.onScheduleNotifications("""{"cancel_all":false,"notifications":[${item("n1", "Offer A")}]}""")
        fire()
        // At this point n1 is posted and n2 is still enqueued, so cancel_all has one of each to
        // remove.
        page.android.onScheduleNotifications("""{"cancel_all":false,"notifications":[${item("n2", "Offer B")}]}""")
        assertEquals(1, manager.activeNotifications.size)

        page.android.onScheduleNotifications("""{"cancel_all":true}""")
        // Gives the SDK looper turns to act on cancel_all. The wait ends only when the posted
        // notification is gone and no job is left enqueued.
        page.pump { manager.activeNotifications.isEmpty() && scheduled.none { it.state == WorkInfo.State.ENQUEUED } }
        // Each job carries a tag containing the quoted identifier, which picks out n2's job. n1's
        // job had already succeeded.
        assertEquals(WorkInfo.State.CANCELLED, scheduled.single { it.tags.any { tag -> "\"n2\"" in tag } }.state)
    }

    @Test
    fun scheduledNotificationsAreReportedBackToThePage() {
        page.android.onScheduleNotifications("""{"cancel_all":false,"notifications":[${item("n1", "Offer A")}]}""")
        // The page asks for the report, and the SDK answers by evaluating
        // reportScheduledNotifications with a JSON object on the page.
        page.android.onReportScheduledNotifications()
        page.pump { page.scripts.any { it.startsWith("reportScheduledNotifications(") } }
        val report = page.scripts.first { it.startsWith("reportScheduledNotifications(") }
        assertTrue(report, report.contains("{\"notifications\":[{\"identifier\":\"n1\""))
    }

    @Test
    fun tappingANotificationStartsTheSdkWithTheSavedParametersAndShowsTheOffer() {
        page.android.onScheduleNotifications("""{"cancel_all":false,"notifications":[${item("n1", "Offer A")}]}""")
        fire()
        // savedIntent is the Intent wrapped in the notification's PendingIntent, the one a tap
        // would deliver.
        val tap = shadowOf(posted().single().contentIntent).savedIntent
        assertEquals(TRNotificationActivity::class.java.name, tap.component!!.className)

        // the process is gone: no SDK, no parameters in memory
        MinoLin.quitAndCleanup()
        // Clearing the in-memory stores leaves only what the SDK persisted, so the restart below
        // depends on storage alone.
        ParameterStore.params.clear()
        ParameterStore.nativeHeaders.clear()
        // A fresh OrcaPage starts with empty script and error lists for the restarted SDK.
        page = OrcaPage()

        // setup runs the activity through onResume. The activity reads the notification item from
        // the intent and starts the SDK again.
        val activity = Robolectric.buildActivity(TRNotificationActivity::class.java, tap).setup().get()
        assertEquals("n1", activity.notificationItem!!.identifier)
        // the saved token and user start the SDK again
        page.pump { page.webView?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(page.webView).lastLoadedUrl
        assertTrue(url, url.contains("api_token=tok-1") && url.contains("user_identifier=user-1"))
        // The page's start report and placement readiness are replayed by hand, because this
        // OrcaPage did not go through initializeReady.
        page.android.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        page.android.onPlacementReady("""{"tag":"home"}""")

        // the app is opened and the offer's placement is asked for
        page.pump { page.scripts.contains("showContentForPlacement(\"home\", \"\")") && activity.isFinishing }
        assertEquals(app.packageName, shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun thePermissionPromptIsShownOnceThePageAllowsItAndItsTimeIsStored() {
        // Denied first, so the SDK finds no permission and has a reason to prompt.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // as the framework reports the resumed activity to the SDK's activity callbacks (they are registered once per
        // process, on the application of the first test that made the SDK ready)
        SdkController.lifecycleObserver.onActivityResumed(activity)
        // Carries no notifications, only options. can_prompt allows the prompt, and 3600 seconds
        // becomes the re-prompt interval.
        page.android.onScheduleNotifications("""{"cancel_all":false,"notifications":[],"options":{"can_prompt":true,"reprompt_interval_seconds":3600}}""")

        page.pump { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertEquals(2345431, request.requestCode)

        // the user allows; the prompt's time is kept for the re-prompt interval
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The file and key names are the ones the SDK writes, read here directly.
        val prefs = app.getSharedPreferences("com.minolin.tapsdk.internal.tap_research_preferences", Context.MODE_PRIVATE)
        // Waits until the SDK has stored the time of the prompt.
        page.pump { prefs.contains("last_notification_permission_request_millis") }
        // 3600 s × 1000 gives 3,600,000 ms.
        assertEquals(3_600_000L, prefs.getLong("notification_reprompt_interval_millis", 0))
    }

    private companion object {
        const val GROUP = "com.minolin.tapsdk.TR_Notification"
        const val CHANNEL = "com.minolin.tapsdk.offers_notification_channel_id"

        /**
         * Formats milliseconds with a literal Z, and sets the formatter's zone to UTC so that the
         * Z is accurate.
         */
        fun utc(date: Date): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
    }
}
