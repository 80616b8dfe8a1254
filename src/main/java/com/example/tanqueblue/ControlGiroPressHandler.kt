/*
 * Wraps a press gesture: onPress runs at touch-down and onRelease after the press ends; the offset
 * is not used.
 */
package com.example.tanqueblue

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class ControlGiroPressHandler(
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        onPress()
        // The result is ignored, so onRelease also runs when the press is cancelled.
        scope.tryAwaitRelease()
        onRelease()
    }
}
