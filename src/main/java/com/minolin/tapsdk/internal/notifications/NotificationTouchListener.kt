/*
 * Returns true for every event, null ones included, so the view's own touch handling never runs.
 */
package com.minolin.tapsdk.internal.notifications

import android.view.MotionEvent
import android.view.View

/**
 * Consumes the touches on the transparent notification screen while the offer opens.
 */
internal class NotificationTouchListener : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean = true
}
