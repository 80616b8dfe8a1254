package com.example.tanqueblue

import android.app.Activity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TanqueControlAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    // Starts the app as Android does: through the manifest's launcher entry.
    private fun start(): ActivityScenario<Activity> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        return ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    @Test
    fun startShowsTheDisconnectedController() {
        start()
        compose.onNodeWithText("TANQUE BLUETOOTH").assertIsDisplayed()
        compose.onNodeWithText("DESCONECTADO").assertIsDisplayed()
        compose.onNodeWithText("CONECTAR HC-06").assertIsDisplayed()
    }
}
