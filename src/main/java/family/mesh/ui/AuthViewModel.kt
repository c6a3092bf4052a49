/*
 * Backs the login and registration form: each setter copies one edited field into a StateFlow, and
 * submit validates the snapshot, then in a coroutine sends register or login with this device's
 * identity and saves the session on success.
 */
package family.mesh.ui

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import family.mesh.data.SessionStore
import family.mesh.network.FamilyMeshApi
import family.mesh.network.LoginRequest
import family.mesh.network.RegisterRequest
import family.mesh.security.CryptoEngine
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel @Inject constructor(
    private val api: FamilyMeshApi,
    private val sessions: SessionStore,
    private val crypto: CryptoEngine
) : ViewModel() {
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun setRegister(register: Boolean) {
        // Switching between login and register also clears any earlier error.
        _state.value = _state.value.copy(isRegister = register, error = null)
    }

    fun identifier(value: String) {
        _state.value = _state.value.copy(identifier = value)
    }

    fun password(value: String) {
        _state.value = _state.value.copy(password = value)
    }

    fun displayName(value: String) {
        _state.value = _state.value.copy(displayName = value)
    }

    fun submit() {
        val s = _state.value
        // Rejects a blank identifier, a password under 10 characters (9 fails, 10 passes), or a
        // blank display name when registering, without sending a request.
        if (s.identifier.isBlank() || s.password.length < 10 || (s.isRegister && s.displayName.isBlank())) {
            _state.value = s.copy(error = "Заполните поля; пароль — не менее 10 символов")
            return
        }
        viewModelScope.launch {
            _state.value = s.copy(loading = true, error = null)
            // The id returned here feeds publicIdentity, so the identity sent is derived from it.
            val deviceId = sessions.ensureDeviceId()
            val identity = crypto.publicIdentity(deviceId)
            val deviceName = Build.MODEL
            val result = if (s.isRegister) {
                // Identifier and display name are trimmed before sending, while the password is
                // sent exactly as typed.
                api.register(RegisterRequest(s.identifier.trim(), s.password, s.displayName.trim(), deviceName, identity))
            } else {
                api.login(LoginRequest(s.identifier.trim(), s.password, deviceName, identity))
            }
            result.onSuccess { auth ->
                sessions.saveAuthenticated(auth.userId, auth.familyId, auth.displayName, auth.tokens)
                // Resets every field to its default, clearing the password and returning to login
                // mode.
                _state.value = AuthUiState()
            }.onFailure {
                // Shows the exception message, or a fixed fallback text when it is null.
                _state.value = s.copy(loading = false, error = it.message ?: "Ошибка входа")
            }
        }
    }
}
