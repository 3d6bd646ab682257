/*
 * Carries out a focus command by hiding the keyboard, waiting briefly for it to close, clearing
 * focus and reporting the command consumed.
 */
package com.selnodex.ui.internal.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.selnodex.ui.internal.store.FocusCommand
import com.selnodex.ui.internal.store.Message
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

private suspend fun applyFocusCommand(
    focusCommand: FocusCommand,
    viewModel: FlowViewModel,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    dispatch: (Message) -> Unit,
    imeVisible: State<Boolean>,
) {
    if (focusCommand.focusId != null) {
        // Wait two frames, then stop if the command has been replaced meanwhile
        repeat(2) { withFrameNanos {} }

        val currentCommand = viewModel.state?.ui?.focusCommand
        // A replaced command returns here before touching the keyboard, so it is never marked
        // consumed.
        if (currentCommand != focusCommand) return
    }

    keyboardController?.hide()
    // Wait up to 500 ms for the keyboard to disappear
    withTimeoutOrNull(500L) {
        snapshotFlow { imeVisible.value }
            .first { visible -> !visible }
    }
    // Runs whether the keyboard closed or the 500 ms timeout expired, since withTimeoutOrNull
    // returns null rather than throwing.
    focusManager.clearFocus()

    dispatch(Message.FocusCommandConsumed)
}
