/*
 * The gate's screen. ReadyAppRuntime opens it when the demo has ended or the licence was revoked,
 * and the demo badge opens it while the demo runs. It says which case holds, offers the purchase
 * link, and sends an entered licence key to ReadyAppCoordinator.activate off the main thread,
 * showing the answer. While the app is gated, back leaves the app instead of returning to it.
 */
package online.talvero.readyapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads its starting state once in onCreate and then keeps it in Compose state. After that, only a
 * successful activation changes the title, text and form.
 */
class DemoExpiredActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val coordinator = ReadyAppRuntime.coordinator
        // An extra naming a ReadyAppState wins. A missing or unknown name falls back to the gate's
        // current snapshot.
        val opened = intent.getStringExtra("online.talvero.readyapp.STATE")
            ?.let { name -> runCatching { ReadyAppState.valueOf(name) }.getOrNull() }
            ?: coordinator.gate.snapshot().state
        // Russian text is used only when the first configured locale's language is ru; every other
        // language gets English.
        val ru = resources.configuration.locales[0].language == "ru"
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(
                primary = Color(52, 211, 153),
                background = Color(15, 23, 42),
                surface = Color(15, 23, 42),
            )) {
                // remember keeps these values across recompositions only. A recreated activity
                // starts again from the intent extra with an empty key.
                var state by remember { mutableStateOf(opened) }
                var licenseKey by remember { mutableStateOf("") }
                var busy by remember { mutableStateOf(false) }
                var answer by remember { mutableStateOf<String?>(null) }
                val scope = rememberCoroutineScope()
                // Enabled only in DEMO_EXPIRED and LICENSE_REVOKED, where back closes every
                // activity of the task through finishAffinity. In DEMO and LICENSED, back works as
                // usual.
                BackHandler(enabled = state != ReadyAppState.DEMO && state != ReadyAppState.LICENSED) { finishAffinity() }
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text(title(state, ru), style = MaterialTheme.typography.headlineSmall)
                        // The remaining time comes from a new snapshot on each recomposition, so
                        // it does not count down between recompositions.
                        Text(explanation(state, coordinator.gate.snapshot().remainingMillis, ru), style = MaterialTheme.typography.bodyMedium)
                        Button(onClick = {
                            runCatching {
                                // If no app can open the purchase link, the exception's message
                                // appears in the answer line instead of crashing the screen.
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(coordinator.config.purchaseUrl)))
                            }.onFailure { answer = it.localizedMessage ?: it.javaClass.simpleName }
                        }) { Text(if (ru) "Купить лицензию" else "Buy a licence") }
                        // Once the state is LICENSED, the key field and the activate button are
                        // hidden.
                        if (state != ReadyAppState.LICENSED) {
                            OutlinedTextField(
                                value = licenseKey,
                                onValueChange = { licenseKey = it },
                                label = { Text(if (ru) "Лицензионный ключ" else "Licence key") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // Disabled while a request runs or the key is blank, so only one
                            // activation at a time is in flight from this screen.
                            OutlinedButton(
                                enabled = !busy && licenseKey.isNotBlank(),
                                onClick = {
                                    busy = true
                                    answer = null
                                    val key = licenseKey
                                    scope.launch {
                                        // The activation runs on the IO dispatcher. runCatching
                                        // turns anything it throws into the failure branch, and
                                        // the state updates after it run back on the composition's
                                        // scope.
                                        val result = withContext(Dispatchers.IO) { runCatching { coordinator.activate(key) } }
                                        // busy is cleared before either branch runs, so the button
                                        // comes back after a failure as well.
                                        busy = false
                                        result.onSuccess { snapshot ->
                                            state = snapshot.state
                                            answer = if (ru) "Лицензия активирована" else "Licence activated"
                                            // Also hands the new snapshot to ReadyAppRuntime,
                                            // beyond this screen's own state.
                                            ReadyAppRuntime.update(snapshot)
                                        }.onFailure { error ->
                                            val reason = error.localizedMessage ?: error.javaClass.simpleName
                                            answer = (if (ru) "Активация не удалась: " else "Activation failed: ") + reason
                                        }
                                    }
                                },
                            ) { Text(if (busy) (if (ru) "Проверка…" else "Checking…") else (if (ru) "Активировать" else "Activate")) }
                        }
                        // The answer is coloured primary only while the state is LICENSED; in any
                        // other state it shows in the error colour.
                        answer?.let { Text(it, color = if (state == ReadyAppState.LICENSED) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }

    /**
     * The when covers all four states with no else, so a new state does not compile here until it
     * has a title.
     */
    private fun title(state: ReadyAppState, ru: Boolean): String = when (state) {
        ReadyAppState.DEMO -> if (ru) "Демо-версия" else "Demo version"
        ReadyAppState.DEMO_EXPIRED -> if (ru) "Демо-период закончился" else "The demo has ended"
        ReadyAppState.LICENSE_REVOKED -> if (ru) "Лицензия отозвана" else "The licence was revoked"
        ReadyAppState.LICENSED -> if (ru) "Лицензия активна" else "Licensed"
    }

    private fun explanation(state: ReadyAppState, remainingMillis: Long, ru: Boolean): String = when (state) {
        ReadyAppState.DEMO -> {
            // Truncates to whole minutes, then splits them into hours and minutes. For example,
            // 5,430,000 ms is 90 minutes, shown as 1h 30m. Negative time shows as 0h 0m.
            val left = maxOf(0L, remainingMillis / 60_000L)
            if (ru) "Осталось ${left / 60} ч ${left % 60} мин демо-времени." else "${left / 60}h ${left % 60}m of demo time left."
        }
        ReadyAppState.DEMO_EXPIRED -> if (ru) "Чтобы продолжить, купите лицензию и введите ключ." else "To continue, buy a licence and enter its key."
        ReadyAppState.LICENSE_REVOKED -> if (ru) "Лицензия этого устройства больше не действует. Введите действующий ключ." else "This device's licence is no longer valid. Enter a valid key."
        ReadyAppState.LICENSED -> if (ru) "Приложение активировано." else "The app is activated."
    }
}
