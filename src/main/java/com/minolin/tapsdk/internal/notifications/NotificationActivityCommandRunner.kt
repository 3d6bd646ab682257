/*
 * Waits for the activity's image, keeps a shown image visible for at least 2 s, opens the app
 * launcher, then after 2 s more runs the item's command and finishes.
 */
package com.minolin.tapsdk.internal.notifications

import com.minolin.tapsdk.internal.models.TRNotificationItem
import kotlinx.coroutines.delay

internal suspend fun runNotificationActivityCommand(
    activity: TRNotificationActivity,
    item: TRNotificationItem,
) {
    var counter = 10
    // Polls every 100 ms for at most 11 rounds (counter 10 down to 0), about 1.1 s.
    while (activity.hasImage && !activity.imageShown && counter >= 0) {
        counter--
        delay(100)
    }
    if (activity.imageShown) {
        val timeElapsed = System.currentTimeMillis() - activity.startTime
        activity.startTime = timeElapsed
        // Example: an image shown 500 ms ago waits 1500 ms more.
        if (timeElapsed < 2000) {
            delay(2000 - timeElapsed)
        }
    }
    TRNotificationActivity.startAppLauncherActivity(activity)
    delay(2000)

    when (item.command) {
        "show_survey" -> TRNotificationActivity.showSurvey(item.placementTag, item.surveyId)
        "show_content" -> TRNotificationActivity.showPlacement(item.placementTag)
        "show_image" -> {}
    }
    activity.finish()
}
