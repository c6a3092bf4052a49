/*
 * Immutable form state for login or registration; the defaults give an empty login form with no
 * error.
 */
package family.mesh.ui

data class AuthUiState(
    val isRegister: Boolean = false,
    val identifier: String = "",
    val password: String = "",
    val displayName: String = "",
    val loading: Boolean = false,
    val error: String? = null
)
