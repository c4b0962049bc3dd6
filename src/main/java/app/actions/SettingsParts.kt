/*
 * Gives the settings screens a shared colour palette, a language choice that maps to a player
 * language code, and a family of dialogs built on one AlertDialog wrapper. The message, input and
 * form dialogs each fill in AppDialog's title, body and buttons and pass the caller's callbacks
 * straight through. The input and form dialogs keep the typed text in remembered state keyed on
 * the caller's value. They hand that text back only when Save is pressed.
 */
package app.actions

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.cbplayer.testecb.R

/**
 * Colours are 0xAARRGGBB values, and the leading FF makes each one fully opaque.
 */
val ScreenBackgroundColor = Color(0xFF0B1220)
val AccentColor = Color(0xFF3B82F6)
val TopBarColor = Color(0xFF111A2E)
val speedColorExcellent = Color(0xFF22C55E)
val speedColorSlow = Color(0xFFEF4444)

/** A preferred audio or subtitle language; the code is what the player asks for. */
enum class LanguagePreference(val code: String, val labelRes: Int) {
    Automatic("", R.string.common_automatic),
    Portuguese("pt", R.string.language_portuguese),
    English("en", R.string.language_english),
    Spanish("es", R.string.language_spanish);

    // fromCode returns the first entry whose code equals the argument. Because every code is
    // non-null, a null or unknown code falls back to Automatic; for example, "fr" gives Automatic
    // and "en" gives English.
    companion object {
        fun fromCode(code: String?): LanguagePreference = entries.firstOrNull { it.code == code } ?: Automatic
    }
}

/** The app's standard dialog: title, optional message, content, confirm and dismiss buttons. */
@Composable
fun AppDialog(
    title: String,
    message: String?,
    content: @Composable () -> Unit,
    confirmText: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit,
    onDismissRequest: () -> Unit
) {
    // onDismissRequest is kept apart from onDismiss because AlertDialog calls it for a back press
    // or a tap outside, not for the dismiss button.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title) },
        text = {
            Column {
                // With a null message no Text is emitted, so the content sits directly under the
                // title.
                if (message != null) Text(message)
                content()
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } }
    )
}

/**
 * A back press or outside tap goes to onDismiss, the same as pressing Cancel.
 */
@Composable
fun SettingsMessageDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AppDialog(
        title = title,
        message = text,
        content = {},
        confirmText = stringResource(R.string.common_confirm),
        confirmEnabled = true,
        onConfirm = onConfirm,
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}

/** Edits one text value (the custom user agent); blank means the built-in one. */
@Composable
fun SettingsInputDialog(value: String, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    // Keying remember on value resets the edited text when the caller passes a new value, while
    // typing survives recomposition. The text is submitted exactly as typed, without trimming.
    val text = remember(value) { mutableStateOf(value) }
    AppDialog(
        title = stringResource(R.string.settings_user_agent),
        message = null,
        content = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, singleLine = true) },
        confirmText = stringResource(R.string.common_save),
        confirmEnabled = true,
        onConfirm = { onSubmit(text.value) },
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}

/** Adds a playlist: a name and its panel URL (with username and password). */
@Composable
fun SettingsFormDialog(
    title: String,
    name: String,
    url: String,
    error: String?,
    onSubmit: (Pair<String, String>) -> Unit,
    onClearError: () -> Unit,
    onDismiss: () -> Unit
) {
    // Each field has its own key, so a new name from the caller resets only the name field, and a
    // new url resets only the URL field.
    val nameText = remember(name) { mutableStateOf(name) }
    val urlText = remember(url) { mutableStateOf(url) }
    // The error text becomes the dialog's message above the fields. Save stays enabled, so an
    // empty name or URL still reaches onSubmit.
    AppDialog(
        title = title,
        message = error,
        content = {
            Column {
                // Every keystroke calls onClearError, so once the user edits either field the
                // caller can drop the error and its message.
                OutlinedTextField(
                    value = nameText.value,
                    onValueChange = {
                        nameText.value = it
                        onClearError()
                    },
                    singleLine = true
                )
                // Only this field is marked as in error while error is non-null.
                OutlinedTextField(
                    value = urlText.value,
                    onValueChange = {
                        urlText.value = it
                        onClearError()
                    },
                    singleLine = true,
                    isError = error != null
                )
            }
        },
        confirmText = stringResource(R.string.common_save),
        confirmEnabled = true,
        onConfirm = { onSubmit(nameText.value to urlText.value) },
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}
