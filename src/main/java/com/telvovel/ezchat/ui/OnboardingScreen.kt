/*
 * Renders a stepped onboarding flow with Jetpack Compose: OnboardingScreen draws a row of progress
 * dots and then one step body chosen by the OnboardingStep value. The step bodies keep no state of
 * their own. Each reads only the grant flags passed in and forwards every button press to a
 * callback on OnboardingActions, so moving between steps and checking permissions is left to the
 * caller, which must recompose with a new step or new flags. Header, Bullet and StatusOk are
 * shared pieces that the step bodies stack inside the screen's scrolling column.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The one-time disclosure + permission walkthrough.
 *
 * Notification access and default-SMS are each introduced and explained before
 * the user is sent off to grant them.
 *
 * The screen is a function of [step] and the two grant flags, and routes everything
 * through [OnboardingActions].
 */
@Composable
fun OnboardingScreen(
    step: OnboardingStep,
    notificationAccessGranted: Boolean,
    defaultSmsGranted: Boolean,
    actions: OnboardingActions,
    modifier: Modifier = Modifier,
) {
    // The outer Box fills the screen and aligns its child to TopCenter, so on wide displays the
    // width-capped column sits centred horizontally.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The step bodies and Header emit several siblings with no container of their own, so they
        // rely on this Column to stack them. Because verticalScroll comes before padding, the 24dp
        // padding scrolls along with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StepDots(step)
            Spacer(Modifier.height(20.dp))

            // A new OnboardingStep entry needs its own branch here, while StepDots picks it up
            // without changes.
            when (step) {
                OnboardingStep.DISCLOSURE -> Disclosure(actions)
                OnboardingStep.NOTIFICATION_ACCESS ->
                    NotificationAccess(notificationAccessGranted, actions)
                OnboardingStep.DEFAULT_SMS -> DefaultSms(defaultSmsGranted, actions)
                OnboardingStep.LIMITS -> Limits(actions)
            }
        }
    }
}

@Composable
private fun StepDots(step: OnboardingStep) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Progress follows declaration order in the enum. For example, if the step has ordinal 2,
        // dots 0 to 2 use the primary colour, dot 3 uses outline, and only dot 2 is drawn 22dp
        // wide.
        OnboardingStep.entries.forEach { dot ->
            val lit = dot.ordinal <= step.ordinal
            // CircleShape on a 22×8dp box rounds the ends fully, so the current dot shows as a
            // pill and the others as 8dp circles.
            Box(
                modifier = Modifier
                    .size(width = if (dot == step) 22.dp else 8.dp, height = 8.dp)
                    .background(
                        color = if (lit) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.outline
                        },
                        shape = CircleShape,
                    ),
            )
        }
    }
}

/**
 * Emits an icon tile, the title and spacing as loose siblings, so it only lays out correctly when
 * called inside a Column.
 */
@Composable
private fun Header(icon: ImageVector, title: String) {
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The null contentDescription treats the icon as decorative, since the title text below
        // carries the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    Spacer(Modifier.height(16.dp))
    Text(
        text = title,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(12.dp))
}

/**
 * The fixed 16dp bullet column keeps the wrapped lines of a long item aligned under the first
 * line's text.
 */
@Composable
fun Bullet(text: String) {
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("•", modifier = Modifier.width(16.dp), color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold)
        Text(text, fontSize = 15.sp)
    }
}

// ---- Steps -----------------------------------------------------------------

@Composable
private fun Disclosure(actions: OnboardingActions) {
    Header(Icons.Filled.Notifications, "EzChat reads your message notifications")

    Text(
        "To put your chats in one inbox, EzChat needs to read the notifications " +
            "that messaging apps post.",
        fontSize = 15.sp,
    )
    Spacer(Modifier.height(12.dp))

    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The disclosure body comes from a string resource and is set in monospace inside a
            // lightly elevated card.
            Text(
                text = stringResource(Disclosure.ONBOARDING_DISCLOSURE_PREVIEW),
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
            )
        }
    }

    Spacer(Modifier.height(20.dp))
    // Agreeing and declining go to separate callbacks, and this screen does nothing further on
    // either; what follows is up to the caller.
    Button(onClick = actions.onAgree, modifier = Modifier.fillMaxWidth()) {
        Text("I understand — continue")
    }
    TextButton(onClick = actions.onDecline, modifier = Modifier.fillMaxWidth()) {
        Text("Not now")
    }
}

@Composable
private fun NotificationAccess(granted: Boolean, actions: OnboardingActions) {
    Header(Icons.Filled.Notifications, "Turn on notification access")

    Text(
        "Android will open its Notification access page. Find EzChat and switch it on.",
        fontSize = 15.sp,
    )
    Spacer(Modifier.height(12.dp))

    // The Android 13+ hurdle: "Restricted setting" greys the toggle out.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFFFF7ED),
    ) {
        // The App info shortcut stays visible whether or not access is already granted.
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Greyed out or \"Restricted setting\"?", fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            Text(
                "Android 13+ blocks this for apps installed from outside the Play " +
                    "Store. Open App info → ⋮ (top right) → Allow restricted settings, " +
                    "then come back and try again.",
                fontSize = 13.sp,
            )
            TextButton(onClick = actions.onOpenAppInfo) { Text("Open App info") }
        }
    }

    Spacer(Modifier.height(16.dp))
    // The granted flag is read only at composition, so this status line and the buttons below
    // change only when the caller passes a new value, for example after the user returns from
    // settings.
    if (granted) StatusOk("Notification access is on")
    Spacer(Modifier.height(8.dp))

    if (!granted) {
        Button(onClick = actions.onOpenListenerSettings, modifier = Modifier.fillMaxWidth()) {
            Text("Open notification access settings")
        }
    }
    // A full button once granted; otherwise the step can still be skipped.
    if (granted) {
        // "Next" and "Skip for now" both call onNext, so the caller cannot tell from the callback
        // alone which one was pressed and should check the grant itself if that matters.
        Button(onClick = actions.onNext, modifier = Modifier.fillMaxWidth()) { Text("Next") }
    } else {
        TextButton(onClick = actions.onNext, modifier = Modifier.fillMaxWidth()) {
            Text("Skip for now")
        }
    }
}

@Composable
private fun DefaultSms(granted: Boolean, actions: OnboardingActions) {
    Header(Icons.Filled.Sms, "Texts too? (optional)")

    Text(
        "Make EzChat your default texting app to read your full SMS/MMS history, " +
            "send texts and get text notifications from EzChat.",
        fontSize = 15.sp,
    )
    Spacer(Modifier.height(8.dp))
    Bullet("You can switch back to Google or Samsung Messages any time in Settings.")
    Bullet("If you skip this, texts still show up through your current SMS app's " +
        "notifications (new ones only).")
    Bullet("Sending photos by MMS isn't supported in this version.")

    Spacer(Modifier.height(16.dp))
    // Once granted, the button that makes EzChat the default texting app is replaced by the status
    // line and a plain Next. Before that, the user sees the request button with a skip option.
    if (granted) {
        StatusOk("EzChat is your default texting app")
        Spacer(Modifier.height(8.dp))
        Button(onClick = actions.onNext, modifier = Modifier.fillMaxWidth()) { Text("Next") }
    } else {
        Button(onClick = actions.onMakeDefaultSms, modifier = Modifier.fillMaxWidth()) {
            Text("Set EzChat as default texting app")
        }
        // Skipping here is offered as an OutlinedButton, unlike the TextButton used for skipping
        // in the notification access step.
        OutlinedButton(onClick = actions.onNext, modifier = Modifier.fillMaxWidth()) {
            Text("Skip for now")
        }
    }
}

@Composable
private fun Limits(actions: OnboardingActions) {
    Header(Icons.Filled.Lock, "Good to know")

    // Each string in honestLimits becomes one bullet in list order. An empty list leaves just the
    // header and the finish button.
    honestLimits.forEach { Bullet(it) }

    Spacer(Modifier.height(20.dp))
    // This step has no skip or back action. onFinish is the only way out.
    Button(onClick = actions.onFinish, modifier = Modifier.fillMaxWidth()) {
        Text("Finish setup")
    }
}

@Composable
private fun StatusOk(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The green tint is a fixed colour instead of a theme colour, so it does not change with
        // the colour scheme.
        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = Color(0xFF16A34A))
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.Medium)
    }
}
