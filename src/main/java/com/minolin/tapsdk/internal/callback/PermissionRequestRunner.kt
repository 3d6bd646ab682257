/*
 * Synchronous counterpart of NotificationPromptLauncher: runs the action directly, storing no
 * preferences and switching no thread.
 */
package com.minolin.tapsdk.internal.callback

internal class PermissionRequestRunner(
    private val action: RequestPostNotificationPermission
){
    /**
     * Runs the action on the calling thread, with no exception handling.
     */
    operator fun invoke() {
        action()
    }
}
