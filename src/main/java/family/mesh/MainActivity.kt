/*
 * Hosts the app's Compose screen and feeds Android intents and lifecycle events into the injected
 * services. onCreate and onNewIntent parse the launching intent into two state flows: a pending
 * invite token and a requested conversation id. LaunchedEffects in the composition consume these
 * once the view model's state allows it; the conversation request is cleared only after a
 * successful open. The lifecycle callbacks tell the envelope processor whether the app is in the
 * foreground and which chat is visible. Updates are checked at launch, and a ready installation is
 * resumed on each onResume.
 */
package family.mesh

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import family.mesh.localization.AppLanguageManager
import family.mesh.network.IncomingEnvelopeProcessor
import family.mesh.ui.MainViewModel
import family.mesh.update.AppUpdateManager
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var incoming: IncomingEnvelopeProcessor
    @Inject lateinit var languages: AppLanguageManager
    @Inject lateinit var updates: AppUpdateManager
    /**
     * These are flows so that values set later by onNewIntent are collected by the running
     * composition and re-trigger the effects keyed on them.
     */
    private val pendingInviteToken = MutableStateFlow<String?>(null)
    private val pendingConversationId = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // On Android 14 and later, when full-screen intents are not allowed, the settings page is
        // opened only once. The flag is saved before launching, so a dismissed or failed attempt
        // is never repeated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            val initialPermissionPreferences = getSharedPreferences("familymesh_permissions", MODE_PRIVATE)
            if (
                !notificationManager.canUseFullScreenIntent() &&
                !initialPermissionPreferences.getBoolean("full_screen_intent_asked", false)
            ) {
                initialPermissionPreferences.edit().putBoolean("full_screen_intent_asked", true).apply()
                // If no activity handles the settings action, startActivity throws; runCatching
                // stops that from crashing onCreate.
                runCatching {
                    startActivity(Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:$packageName"),
                    ))
                }
            }
        }
        pendingInviteToken.value = inviteToken(intent)
        pendingConversationId.value = intent.getStringExtra(EXTRA_OPEN_CONVERSATION_ID)
        updates.checkForUpdate()
        setContent {
            val language by languages.language.collectAsStateWithLifecycle()
            FamilyMeshTheme(language) {
            val viewModel: MainViewModel = hiltViewModel()
            val state by viewModel.state.collectAsStateWithLifecycle()
            val activeChat by viewModel.activeChat.collectAsStateWithLifecycle()
            val inviteToken by pendingInviteToken.collectAsStateWithLifecycle()
            val requestedConversationId by pendingConversationId.collectAsStateWithLifecycle()
            val appUpdateState by updates.state.collectAsStateWithLifecycle()
            // Tell the envelope processor which conversation is currently open.
            LaunchedEffect(activeChat?.conversation?.id) {
                incoming.setActiveConversation(activeChat?.conversation?.id)
            }
            // The state lists are keys so the open is retried as conversations, devices or groups
            // arrive. The request stays pending while openConversation returns false.
            LaunchedEffect(requestedConversationId, state.conversations, state.devices, state.groups) {
                requestedConversationId?.let { conversationId ->
                    if (viewModel.openConversation(conversationId)) pendingConversationId.value = null
                }
            }
            // Join with a pending invite once signed in without a family.
            LaunchedEffect(state.session?.tokens, state.session?.familyId, inviteToken) {
                // The join only runs while signed in and without a family id. Otherwise the token
                // stays pending until one of the keys changes.
                inviteToken?.let { token ->
                    if (state.session?.tokens != null && state.session?.familyId == null) viewModel.joinFamily(token)
                }
            }
            // A session without tokens shows the auth route instead of the home screen.
            if (state.session?.tokens == null) AuthRoute() else
            FamilyMeshHome(
                viewModel = viewModel,
                state = state,
                appLanguage = language,
                onSelectLanguage = languages::setLanguage,
                onCheckForUpdate = { updates.checkForUpdate(force = true) },
            )
            // The dialog is drawn over either route whenever the update state is non-null.
            appUpdateState?.let { update ->
                AppUpdateDialog(
                    state = update,
                    onInstall = updates::downloadAndInstall,
                    onDismiss = updates::dismiss,
                )
            }
        }
        }
    }

    override fun onResume() {
        super.onResume()
        // The guard avoids an UninitializedPropertyAccessException if this callback runs before
        // injection has set the field.
        if (::updates.isInitialized) updates.resumeInstallationIfReady()
    }

    override fun onStart() {
        super.onStart(); if (::incoming.isInitialized) incoming.setAppForeground(true)
    }

    override fun onStop() {
        if (::incoming.isInitialized) {
            incoming.setActiveConversation(null)
            incoming.setAppForeground(false)
        }
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the original launch
        // intent.
        setIntent(intent)
        pendingInviteToken.value = inviteToken(intent)
        pendingConversationId.value = intent.getStringExtra(EXTRA_OPEN_CONVERSATION_ID)
    }

    private fun inviteToken(intent: Intent?): String? = intent?.data?.let { invite ->
        invite.getQueryParameter("token")?.takeIf(String::isNotBlank)?.let { return it }
        if (invite.scheme == "https" && invite.host == "invites.example") {
            invite.pathSegments.takeIf { it.firstOrNull() == "invite" }?.getOrNull(1)
                ?.takeIf(String::isNotBlank)?.let { return it }
        }
        null
    }

    companion object {
        const val EXTRA_OPEN_CONVERSATION_ID = "family.mesh.extra.OPEN_CONVERSATION_ID"
    }
}
