/*
 * Draws the sign-in or registration form from AuthViewModel's state and sends every edit and
 * button press back to that view model. The text fields show only what the state holds, so typed
 * text appears once the view model's handler has updated the state. The isRegister flag decides
 * whether the name field is shown and which labels the two buttons carry. The lower text button
 * flips that flag through setRegister.
 */
package family.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import family.mesh.ui.AuthViewModel

/** Sign-in and registration form; the view model checks the fields and shows its error here. */
@Composable
fun AuthRoute(viewModel: AuthViewModel = hiltViewModel()) {
    // Collection follows the lifecycle, so the screen stops reading the flow while in the
    // background and picks up the current value when shown again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Surface(Modifier.fillMaxSize()) {
        // verticalScroll comes before padding, so the 24 dp inset scrolls with the content. The
        // form stays reachable on short screens or when the keyboard covers part of it.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("FamilyMesh", style = MaterialTheme.typography.headlineMedium)
            Text(tr("Сообщения, звонки и файлы защищены сквозным шифрованием"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (state.isRegister) {
                // The name field exists only in registration mode. Signing in uses just the
                // identifier and password.
                OutlinedTextField(state.displayName, viewModel::displayName, Modifier.fillMaxWidth(), label = { Text(tr("Имя")) }, singleLine = true)
            }
            OutlinedTextField(state.identifier, viewModel::identifier, Modifier.fillMaxWidth(), label = { Text(tr("Email или телефон")) }, singleLine = true)
            // The label gives the minimum length, but nothing here enforces it. Any length is
            // passed to viewModel::password.
            OutlinedTextField(
                state.password, viewModel::password, Modifier.fillMaxWidth(),
                label = { Text(tr("Пароль (минимум 10 символов)")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The error shows only when state.error is non-null, and it goes through tr like every
            // other label.
            state.error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
            // While state.loading is true the button is disabled, so submit cannot fire again
            // until the view model clears the flag.
            Button(onClick = viewModel::submit, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
                Text(tr(if (state.isRegister) "Создать защищённый профиль" else "Войти"))
            }
            // The toggle passes the opposite of the current mode, and the button label names the
            // mode it switches to.
            TextButton(onClick = { viewModel.setRegister(!state.isRegister) }, modifier = Modifier.fillMaxWidth()) {
                Text(tr(if (state.isRegister) "Войти" else "Регистрация"))
            }
            Text(
                tr("Приватные ключи создаются на этом устройстве и защищаются Android Keystore."),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
