/*
 * Picks a dark or light Material colour scheme from the system setting, provides the chosen
 * language through LocalAppLanguage and draws the content inside MaterialTheme. tr reads that same
 * local, so labels translate into the language given to FamilyMeshTheme for composables placed
 * under it.
 */
package family.mesh

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import family.mesh.localization.AppLanguage
import family.mesh.localization.LocalAppLanguage
import family.mesh.localization.translate

/** The app's material theme; everything under it reads the chosen language from LocalAppLanguage. */
@Composable
fun FamilyMeshTheme(language: AppLanguage, content: @Composable () -> Unit) {
    // Only primary and secondary are set here; every other colour role keeps the default of the
    // dark or light scheme.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFF9DB4FF), secondary = Color(0xFF7FD8B8))
    } else {
        lightColorScheme(primary = Color(0xFF3159D9), secondary = Color(0xFF22A47C))
    }
    // The provider wraps MaterialTheme, so the theme and all content share one language value.
    CompositionLocalProvider(LocalAppLanguage provides language) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

/** A Russian label in the current app language. */
@Composable
@ReadOnlyComposable
internal fun tr(russian: String): String = translate(russian, LocalAppLanguage.current)
