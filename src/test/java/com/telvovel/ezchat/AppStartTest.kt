package com.telvovel.ezchat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezchat.ui.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @get:Rule val compose = createEmptyComposeRule()

    @Before fun phone() = TestPhone.install()

    @Test
    fun firstLaunchShowsTheDisclosureThenTheInboxOnceOnboarded() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("EzChat reads your message notifications").assertExists()
            compose.onNodeWithText("Not now").assertExists()
        }
        TestPhone.app.prefs.setOnboardingDone(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("EzChat").assertExists()
            compose.onNodeWithText("No messages yet").assertExists()
        }
    }
}
