/*
 * Sets up the process at startup. It configures WorkManager to build workers through Hilt,
 * optionally installs the demo runtime, and initializes Firebase when configured. It then
 * registers Tink primitive types and starts incoming envelope processing. The order in onCreate
 * matters, because the injected fields are usable only after super.onCreate().
 */
package family.mesh

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.signature.SignatureConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import dagger.hilt.android.HiltAndroidApp
import family.mesh.network.IncomingEnvelopeProcessor
import family.mesh.voice.VoiceStreamCoordinator
import javax.inject.Inject
import online.talvero.readyapp.ReadyAppConfig
import online.talvero.readyapp.ReadyAppRuntime

@HiltAndroidApp
class FamilyMeshApplication : Hilt_FamilyMeshApplication(), Configuration.Provider {
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var incomingEnvelopeProcessor: IncomingEnvelopeProcessor
    @Inject lateinit var voiceStreamCoordinator: VoiceStreamCoordinator

    /**
     * Reading this before Hilt injection throws, since workerFactory is lateinit.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        // The generated Hilt base performs field injection here, so the injected members below
        // must not be touched earlier.
        super.onCreate()
        // The demo gate is installed as the process starts, before any activity is shown.
        if (BuildConfig.IS_MOBILENODE_DEMO) {
            ReadyAppRuntime.install(this, ReadyAppConfig(BuildConfig.MOBILENODE_PRODUCT_ID, BuildConfig.MOBILENODE_PURCHASE_URL))
        }
        // Firebase is only initialized when an API key is configured.
        BuildConfig.FIREBASE_API_KEY.takeIf { it.isNotBlank() }?.let {
            // initializeApp throws if a default app already exists, so it runs only when none is
            // registered.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                    .setApplicationId(BuildConfig.FIREBASE_APPLICATION_ID)
                    .setApiKey(BuildConfig.FIREBASE_API_KEY)
                    .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
                    .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
                    .build())
            }
        }
        // Registering the Tink AEAD, hybrid and signature types before the processor starts makes
        // those primitives obtainable by anything it runs.
        AeadConfig.register()
        HybridConfig.register()
        SignatureConfig.register()
        incomingEnvelopeProcessor.start()
        // The value is discarded, so this read only evaluates the property's getter or
        // initializer.
        voiceStreamCoordinator.receiving
    }
}
