/*
 * Wraps the app's content in the default Material 3 theme.
 */
package ir.daldalio.main.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RevalTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
