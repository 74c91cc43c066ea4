package com.telvovel.ezchat.ui

import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.provider.Telephony
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelLazy
import com.telvovel.ezchat.security.Settings as AppSettings
import com.telvovel.ezchat.sms.RespondViaMessageService

/**
 * The app's only activity: onboarding on first launch, the PIN prompt while the app lock is on,
 * then the inbox with its threads and Settings. A FragmentActivity, so BiometricPrompt can run.
 */
class MainActivity : FragmentActivity() {

    val vm: ChatViewModel by ViewModelLazy(
        ChatViewModel::class,
        MainActivityViewModelStoreProvider(this),
        MainActivityViewModelFactory(this),
        MainActivityCreationExtrasProvider(null, this),
    )

    /** True once the PIN or biometric unlock was accepted; each new activity starts locked. */
    private val unlocked = mutableStateOf(false)

    private val roleRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { vm.refreshStatus() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applySecureFlag()
        // Called directly: the compose compiler gives classes with a composable function supertype
        // no working FunctionN bridge, so they can't be handed on as lambdas.
        setContent { MainActivityContent(this)() }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        vm.refreshStatus()
    }

    /** A text notification opens its thread; SENDTO (sms:, smsto:, mms:, mmsto:) opens a text thread for the number. */
    private fun handleIntent(intent: Intent) {
        val thread = intent.getStringExtra("open_thread")
        val data = intent.data
        if (thread != null) {
            vm.open(thread)
        } else if (intent.action == Intent.ACTION_SENDTO && data != null) {
            RespondViaMessageService.recipientFrom(data).takeIf { it.isNotBlank() }?.let(vm::openSmsAddress)
        }
    }

    /** The window can't be captured or shown in recents while the app lock is on. */
    fun applySecureFlag() {
        if (vm.settings.value.lockEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /** Asks for the default-SMS role; when EzChat already holds it, opens the default-apps page to change it. */
    fun requestDefaultSms() {
        val intent = when {
            vm.smsDefault.value -> Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_SMS)
            else -> Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName)
        }
        runCatching { roleRequest.launch(intent) }
    }

    fun openListenerSettings() {
        runCatching { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
    }

    fun openAppInfo() {
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }

    fun biometricUnlock() {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                unlocked.value = true
            }
        }
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock EzChat")
                .setNegativeButtonText("Use PIN")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build()
        )
    }

    @Composable
    fun Root() {
        EzChatTheme {
            val settings = vm.settings.collectAsState()
            when {
                !settings.value.onboardingDone -> Onboarding()
                settings.value.lockEnabled && !unlocked.value -> PinPrompt(settings.value.biometricEnabled)
                else -> Main(settings)
            }
        }
    }

    @Composable
    private fun Onboarding() {
        var step by rememberSaveable { mutableStateOf(OnboardingStep.DISCLOSURE) }
        val listener by vm.listenerEnabled.collectAsState()
        val sms by vm.smsDefault.collectAsState()
        OnboardingScreen(
            step = step,
            notificationAccessGranted = listener,
            defaultSmsGranted = sms,
            actions = OnboardingActions(
                onAgree = { step = OnboardingStep.NOTIFICATION_ACCESS },
                // Not now: onboarding stays unfinished and comes back on the next launch.
                onDecline = { finish() },
                onOpenListenerSettings = OpenListenerSettingsReference(this),
                onOpenAppInfo = OpenAppInfoReference(this),
                onNext = { step = OnboardingStep.entries[step.ordinal + 1] },
                onMakeDefaultSms = RequestDefaultSmsReference(this),
                onFinish = { vm.finishOnboarding() },
            ),
        )
    }

    @Composable
    private fun PinPrompt(biometric: Boolean) {
        var pin by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(12.dp))
            Text("EzChat is locked", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit); wrong = false },
                label = { Text("PIN") },
                singleLine = true,
                isError = wrong,
                supportingText = { if (wrong) Text("Wrong PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            Button(onClick = { if (vm.checkPin(pin)) unlocked.value = true else { wrong = true; pin = "" } }) {
                Text("Unlock")
            }
            if (biometric) {
                TextButton(onClick = BiometricUnlockReference(this@MainActivity)) { Text("Use fingerprint or face") }
            }
        }
    }

    @Composable
    private fun Main(settings: State<AppSettings>) {
        val snackHost = remember { SnackbarHostState() }
        LaunchedEffect(Unit) { vm.snacks.collect(SnackCollector(snackHost)) }
        val showSettings = rememberSaveable { mutableStateOf(false) }
        val showLimits = remember { mutableStateOf(false) }
        var showCompose by remember { mutableStateOf(false) }
        BackHandler(showSettings.value) { showSettings.value = false }
        val inboxActions = remember {
            InboxActions(
                onOpen = vm::open,
                onLongPress = MainUiLongPress(vm),
                onToggleSelect = MainUiToggleSelect(vm),
                onClearSelection = MainUiClearSelection(vm),
                onSelectAll = MainUiSelectAll(vm),
                onQuery = MainUiSetQuery(vm),
                onFilter = MainUiSetFilter(vm),
                onToggleArchived = ToggleArchivedReference(vm),
                onDeleteSelected = DeleteSelectedReference(vm),
                onPinSelected = MainUiPinSelected(vm),
                onMuteSelected = MainUiMuteSelected(vm),
                onArchiveSelected = MainUiArchiveSelected(vm),
                onMarkReadSelected = MainUiMarkReadSelected(vm),
                onSettings = { showSettings.value = true },
                onFixAccess = MainUiOpenListenerSettings(this),
                onCompose = { showCompose = true },
            )
        }
        val content = MainUiContent(
            showSettings = showSettings,
            activity = this,
            inboxActions = inboxActions,
            settings = settings,
            seen = vm.seenApps.collectAsState(),
            inbox = vm.inbox.collectAsState(),
            showLimits = showLimits,
            detail = vm.detail.collectAsState(),
            selectedKey = vm.selectedKey.collectAsState(),
        )
        Scaffold(snackbarHost = { SnackHostContent(snackHost)() }) { pad -> content(pad) }

        if (showLimits.value) {
            AlertDialog(
                onDismissRequest = { showLimits.value = false },
                title = { Text("Limits") },
                text = { Column(Modifier.verticalScroll(rememberScrollState())) { honestLimits.forEach { Bullet(it) } } },
                confirmButton = { TextButton(onClick = { showLimits.value = false }) { Text("OK") } },
            )
        }
        if (showCompose) {
            var number by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { showCompose = false },
                title = { Text("New message") },
                text = {
                    OutlinedTextField(
                        value = number,
                        onValueChange = { number = it },
                        label = { Text("Phone number") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                },
                confirmButton = {
                    TextButton(onClick = { showCompose = false; vm.openSmsAddress(number.trim()) }, enabled = number.isNotBlank()) {
                        Text("Open")
                    }
                },
                dismissButton = { TextButton(onClick = { showCompose = false }) { Text("Cancel") } },
            )
        }
    }
}
