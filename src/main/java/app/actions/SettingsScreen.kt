/*
 * Builds the settings screen in Compose on top of a SettingsViewModel. SettingsScreen collects the
 * view model's uiState and subscriptionExpired flows, and keyed LaunchedEffects turn one-shot
 * flags in that state into navigation callbacks or Activity actions. The screen itself is a
 * scrolling column of cards and collapsible sections. Some dialogs are shown and closed through
 * view-model state flags; others hang on booleans remembered in the screen and set by row clicks.
 * The smaller composables below draw rows, cards, the speed gauge and the dialogs, report choices
 * only through callbacks, and leave every PIN string to the caller.
 */
package app.actions

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Recommend
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.cbplayer.testecb.R
import com.torbevio.cbplayer.feature.settings.SettingsViewModel

/**
 * Pairs each layout key stored in state.visualLayout with the string resource used as its label.
 * The order here is the order of the radio rows in VisualLayoutDialog. The About section finds its
 * subtitle by an exact key match, so a stored key missing from this list gives no subtitle.
 */
val visualOptions = listOf(
    "" to R.string.common_automatic,
    "cinematic" to R.string.settings_visual_cinematic,
    "uni" to R.string.visual_uni,
    "essence" to R.string.visual_essence,
    "lite" to R.string.visual_lite
)

/**
 * Tag-to-label pairs for the app language dialog. The labels are literal strings, not resources,
 * so they render the same under every app locale. AppLanguageDialog puts one more entry ahead of
 * these, so this list is not the full set of choices.
 */
val languageOptions = listOf(
    "pt-BR" to "Português (Brasil)",
    "pt-PT" to "Português (Portugal)",
    "en" to "English",
    "es" to "Español",
    "fr" to "Français",
    "de" to "Deutsch"
)

/**
 * Entry composable for the screen; the opt-in covers the Material3 TopAppBar API. Navigation and
 * outward actions leave only through the lambda parameters, and every setting change goes through
 * viewModel, so the caller decides where onBack, onLogout and the other callbacks lead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onDeviceRegistered: () -> Unit,
    onOpenUrl: (String, String) -> Unit,
    onOpenSportsSchedule: () -> Unit,
    onPlaylistSwitch: () -> Unit,
    onLogout: () -> Unit,
    onSubscriptionExpired: () -> Unit,
    viewModel: SettingsViewModel,
) {
    // Delegated with by, so every read of state below subscribes to the flow; any new uiState
    // value recomposes the whole screen, including the dialog checks above the layout.
    val state by viewModel.uiState.collectAsState()
    // Kept as a State object and not delegated, so the code reads .value explicitly; this flag
    // comes from its own flow, separate from uiState.
    val subscriptionExpired = viewModel.subscriptionExpired.collectAsState()
    // Keyed on the flag, the effect runs on first composition and again each time the value
    // changes. onSubscriptionExpired fires only while it is true, and a flag that stays true does
    // not fire again until it goes false and back to true.
    LaunchedEffect(subscriptionExpired.value) {
        if (subscriptionExpired.value) {
            onSubscriptionExpired()
        }
    }
    // The context feeds the Coil image requests, the login launch and clearCache, and it is cast
    // for Activity recreation further down.
    val context = LocalContext.current
    val panelImageLoader = viewModel.panelImageLoader
    // Registered during composition, as the Activity Result API requires, so the launcher exists
    // before startLogin receives it. Every result, whatever its code, goes to onActivityResult
    // unfiltered.
    val loginLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.onActivityResult(it)
    }

    // Login starts as a side effect only when state.launchLogin turns true, so the Activity launch
    // never happens inside composition itself.
    LaunchedEffect(state.launchLogin) {
        if (state.launchLogin) {
            viewModel.startLogin(context, loginLauncher)
        }
    }
    // onLogout runs once per change of state.loggedOut to true; the screen never resets the flag
    // itself.
    LaunchedEffect(state.loggedOut) {
        if (state.loggedOut) {
            onLogout()
        }
    }

    // Dialogs State
    var isAudioLangDialogOpen by remember { mutableStateOf(false) }
    // The dialog flags below survive recomposition through remember but not a configuration change
    // or Activity recreate, after which each one is back to closed.
    var isTextLangDialogOpen by remember { mutableStateOf(false) }
    // Scratch selections edited inside PreferredLanguageDialog. They are reloaded from state when
    // the row is clicked, and only Save writes them to the view model, so Cancel leaves the stored
    // preference as it was.
    var selectedAudioLanguage by remember { mutableStateOf(LanguagePreference.Automatic) }
    var selectedTextLanguage by remember { mutableStateOf(LanguagePreference.Automatic) }
    // Parental PIN flow: isParentalChangePinOpen verifies the current PIN and then hands over to
    // isParentalPinEntryOpen for the new one, while isParentalDisableOpen verifies before the
    // control is turned off.
    var isParentalPinEntryOpen by remember { mutableStateOf(false) }
    var isParentalDisableOpen by remember { mutableStateOf(false) }
    var isParentalChangePinOpen by remember { mutableStateOf(false) }
    // Text of the new parental PIN, kept apart from parentalPinInput so the verified old PIN never
    // carries into the new-PIN field.
    var newParentalPin by remember { mutableStateOf("") }
    // Shared by the parental disable dialog and the parental change-PIN check. Each opener and
    // closer blanks it, so digits from one flow do not appear in the other.
    val parentalPinInput = remember { mutableStateOf("") }
    // A non-null value opens the blocked-categories dialog for that content type, one of live, vod
    // or series as set by the row handlers. Setting it back to null closes the dialog.
    val blockedCategoriesType = remember { mutableStateOf<String?>(null) }
    var isVisualDialogOpen by remember { mutableStateOf(false) }
    var isAppLangDialogOpen by remember { mutableStateOf(false) }
    // Key of the one expanded section, or null when all are collapsed. Clicking an open header
    // sets it to null and clicking another header replaces it, so at most one section is open at a
    // time.
    var selectedSection by remember { mutableStateOf<String?>(null) }
    // Works like blockedCategoriesType, but opens the kids allowed-categories dialog for live, vod
    // or series.
    val kidsCategoriesType = remember { mutableStateOf<String?>(null) }
    var isKidsPinEntryOpen by remember { mutableStateOf(false) }
    var isKidsChangePinOpen by remember { mutableStateOf(false) }
    var isKidsExitPinOpen by remember { mutableStateOf(false) }
    // Text shared by all four kids PIN dialogs: change, exit PIN, new PIN and disable. The change
    // flow clears it between verifying and entering the new PIN, so the new-PIN field starts
    // empty.
    val kidsPinInput = remember { mutableStateOf("") }

    // Opened and closed by view-model flags. enable is the opposite of the current liteMode, so
    // the wording and the confirm call both toggle it: with liteMode false the dialog shows the
    // enable title and confirm calls setLiteMode(true).
    if (state.showLiteModeDialog) {
        LiteModeConfirmDialog(
            enable = !state.liteMode,
            processing = state.liteModeProcessing,
            onConfirm = { viewModel.setLiteMode(!state.liteMode) },
            onDismiss = { viewModel.dismissLiteModeDialog() }
        )
    }

    // Save both persists the chosen key and closes the dialog; dismiss closes it without any
    // view-model call.
    if (isVisualDialogOpen) {
        VisualLayoutDialog(
            currentLayout = state.visualLayout,
            onSave = {
                viewModel.setVisualLayout(it)
                isVisualDialogOpen = false
            },
            onDismiss = { isVisualDialogOpen = false }
        )
    }

    // Same pattern as the layout dialog: the chosen code goes to setAppLanguage, then the local
    // flag closes the dialog.
    if (isAppLangDialogOpen) {
        AppLanguageDialog(
            currentLanguage = state.appLanguage,
            onSave = {
                viewModel.setAppLanguage(it)
                isAppLangDialogOpen = false
            },
            onDismiss = { isAppLangDialogOpen = false }
        )
    }

    if (blockedCategoriesType.value != null) {
        // Copied into a local val so the three when blocks and the onSave lambda all use the one
        // value read in this composition.
        val type = blockedCategoriesType.value
        // List, current set and title all come from the same type key. Any other key gives an
        // empty list, an empty set and the generic title, so the dialog opens with nothing to
        // tick.
        val categories = when (type) {
            "live" -> state.liveCategories
            "vod" -> state.vodCategories
            "series" -> state.seriesCategories
            else -> emptyList()
        }
        val blocked = when (type) {
            "live" -> state.blockedLiveCategories
            "vod" -> state.blockedVodCategories
            "series" -> state.blockedSeriesCategories
            else -> emptySet()
        }
        val title = when (type) {
            "live" -> stringResource(R.string.settings_blocked_tv)
            "vod" -> stringResource(R.string.settings_blocked_movies)
            "series" -> stringResource(R.string.settings_blocked_series)
            else -> stringResource(R.string.settings_blocked_generic)
        }
        // Save passes type and the edited set to setBlockedCategories and then clears the key,
        // which removes the dialog on the next composition; dismiss only clears the key.
        ParentalCategoriesDialog(
            title = title,
            categories = categories,
            selectedCategories = blocked,
            onSave = {
                viewModel.setBlockedCategories(type, it)
                blockedCategoriesType.value = null
            },
            onDismiss = { blockedCategoriesType.value = null }
        )
    }

    // Comparing with true lets a nullable flag count null as false, so onDeviceRegistered runs
    // only on an explicit true.
    LaunchedEffect(state.deviceRegistered) {
        if (state.deviceRegistered == true) {
            onDeviceRegistered()
        }
    }
    // Same one-shot pattern: onBack runs when closeRequested becomes true, in addition to the top
    // bar's back button.
    LaunchedEffect(state.closeRequested) {
        if (state.closeRequested == true) {
            onBack()
        }
    }
    // clearCache is called inside the effect, so it runs once per change of the flag to true and
    // not on every recomposition; the screen itself never resets the flag.
    LaunchedEffect(state.clearCacheRequested) {
        if (state.clearCacheRequested) {
            viewModel.clearCache(context)
        }
    }
    // recreate rebuilds the Activity, which throws away every remember-held dialog flag above. The
    // as? cast skips recreation when the context is not an Activity.
    LaunchedEffect(state.recreateRequired) {
        if (state.recreateRequired) {
            (context as? Activity)?.recreate()
        }
    }

    // Visibility, the account list and the switching flag all come from state. Select and remove
    // pass the account name straight to the view model, and the dialog stays open until state
    // hides it.
    if (state.showSwitchAccountDialog) {
        SwitchAccountDialog(
            accounts = state.accounts,
            currentAccount = state.currentAccount,
            switching = state.switchingAccount,
            onDismiss = { viewModel.dismissSwitchAccountDialog() },
            onSelect = { viewModel.switchAccount(it) },
            onRemove = { viewModel.removeAccount(it) }
        )
    }

    // The audio and text dialogs share one composable and differ only in the title, the scratch
    // variable and which named argument of setPlayerPreference they pass; the other argument is
    // left out of the call.
    if (isAudioLangDialogOpen) {
        PreferredLanguageDialog(
            title = stringResource(R.string.settings_player_audio_lang),
            selected = selectedAudioLanguage,
            onSelect = { selectedAudioLanguage = it },
            onConfirm = {
                viewModel.setPlayerPreference(audioLanguage = selectedAudioLanguage)
                isAudioLangDialogOpen = false
            },
            onDismiss = { isAudioLangDialogOpen = false }
        )
    }

    if (isTextLangDialogOpen) {
        PreferredLanguageDialog(
            title = stringResource(R.string.settings_player_text_lang),
            selected = selectedTextLanguage,
            onSelect = { selectedTextLanguage = it },
            onConfirm = {
                viewModel.setPlayerPreference(textLanguage = selectedTextLanguage)
                isTextLangDialogOpen = false
            },
            onDismiss = { isTextLangDialogOpen = false }
        )
    }

    // Mirror of the blocked-categories block, but it reads the kids category lists and the kids
    // allowed sets, keyed by the same three type strings.
    if (kidsCategoriesType.value != null) {
        val type = kidsCategoriesType.value
        val categories = when (type) {
            "live" -> state.kidsLiveCategories
            "vod" -> state.kidsVodCategories
            "series" -> state.kidsSeriesCategories
            else -> emptyList()
        }
        val allowed = when (type) {
            "live" -> state.kidsAllowedLiveCategories
            "vod" -> state.kidsAllowedVodCategories
            "series" -> state.kidsAllowedSeriesCategories
            else -> emptySet()
        }
        val title = when (type) {
            "live" -> stringResource(R.string.settings_kids_channels_allowed)
            "vod" -> stringResource(R.string.settings_kids_movies_allowed)
            "series" -> stringResource(R.string.settings_kids_series_allowed)
            else -> stringResource(R.string.settings_kids_cats_allowed_generic)
        }
        // Reuses the category checklist; here the ticked set means categories allowed in kids
        // mode, and it is saved through setKidsAllowedCategories.
        ParentalCategoriesDialog(
            title = title,
            categories = categories,
            selectedCategories = allowed,
            onSave = {
                viewModel.setKidsAllowedCategories(type, it)
                kidsCategoriesType.value = null
            },
            onDismiss = { kidsCategoriesType.value = null }
        )
    }

    // First step of changing the kids PIN. Once the current PIN matches, the input is blanked and
    // this dialog hands over to the new-PIN dialog through isKidsPinEntryOpen; cancel ends the
    // flow with no change.
    if (isKidsChangePinOpen) {
        VerifyPinDialog(
            title = stringResource(R.string.settings_kids_change_pin),
            message = stringResource(R.string.settings_pin_enter_current),
            expected = state.kidsPin,
            pin = kidsPinInput.value,
            onPinChange = { kidsPinInput.value = it },
            onSuccess = {
                kidsPinInput.value = ""
                isKidsChangePinOpen = false
                isKidsPinEntryOpen = true
            },
            onDismiss = {
                isKidsChangePinOpen = false
                kidsPinInput.value = ""
            }
        )
    }

    // Turning the kids exit PIN off needs the current kids PIN. Only a match calls
    // setKidsExitPinEnabled(false); on cancel the switch stays on, because its checked value still
    // comes from state.
    if (isKidsExitPinOpen) {
        VerifyPinDialog(
            title = stringResource(R.string.settings_kids_exit_pin_disable_title),
            message = stringResource(R.string.settings_kids_exit_pin_disable_message),
            expected = state.kidsPin,
            pin = kidsPinInput.value,
            onPinChange = { kidsPinInput.value = it },
            onSuccess = {
                viewModel.setKidsExitPinEnabled(false)
                isKidsExitPinOpen = false
                kidsPinInput.value = ""
            },
            onDismiss = {
                isKidsExitPinOpen = false
                kidsPinInput.value = ""
            }
        )
    }

    // Entry of the new kids PIN. Save is enabled only at four digits; it stores kidsPinInput
    // through setKidsPin, closes the dialog and clears the input.
    if (isKidsPinEntryOpen) {
        ChangeParentalPinDialog(
            currentPin = state.kidsPin,
            pin = kidsPinInput.value,
            onPinChange = { kidsPinInput.value = it },
            onSave = {
                viewModel.setKidsPin(kidsPinInput.value)
                isKidsPinEntryOpen = false
                kidsPinInput.value = ""
            },
            onDismiss = {
                isKidsPinEntryOpen = false
                kidsPinInput.value = ""
            }
        )
    }

    // Shown and hidden by view-model state, not by a local flag. On success the typed PIN goes to
    // disableKidsMode and only the input is cleared here; while state.kidsPinError is set, the
    // message switches to the retry text.
    if (state.showKidsDisableDialog) {
        VerifyPinDialog(
            title = stringResource(R.string.settings_kids_disable_title),
            message = if (state.kidsPinError) {
                stringResource(R.string.settings_kids_pin_wrong_retry)
            } else {
                stringResource(R.string.settings_kids_disable_message)
            },
            expected = state.kidsPin,
            pin = kidsPinInput.value,
            onPinChange = { kidsPinInput.value = it },
            onSuccess = {
                viewModel.disableKidsMode(kidsPinInput.value)
                kidsPinInput.value = ""
            },
            onDismiss = {
                viewModel.dismissKidsDisableDialog()
                kidsPinInput.value = ""
            }
        )
    }

    // Second step of the parental PIN change. It reads and writes newParentalPin, and save passes
    // it to setParentalPin before closing and blanking it.
    if (isParentalPinEntryOpen) {
        ChangeParentalPinDialog(
            currentPin = state.parentalPin,
            pin = newParentalPin,
            onPinChange = { newParentalPin = it },
            onSave = {
                viewModel.setParentalPin(newParentalPin)
                isParentalPinEntryOpen = false
                newParentalPin = ""
            },
            onDismiss = {
                isParentalPinEntryOpen = false
                newParentalPin = ""
            }
        )
    }

    // Disabling parental control needs the current parental PIN; only a match calls
    // setParentalControlEnabled(false).
    if (isParentalDisableOpen) {
        VerifyPinDialog(
            title = stringResource(R.string.settings_parental_disable_title),
            message = stringResource(R.string.settings_parental_disable_message),
            expected = state.parentalPin,
            pin = parentalPinInput.value,
            onPinChange = { parentalPinInput.value = it },
            onSuccess = {
                viewModel.setParentalControlEnabled(false)
                isParentalDisableOpen = false
                parentalPinInput.value = ""
            },
            onDismiss = {
                isParentalDisableOpen = false
                parentalPinInput.value = ""
            }
        )
    }

    // On a match, newParentalPin is also blanked before the entry dialog opens, so that dialog
    // always starts empty whatever an earlier attempt left behind.
    if (isParentalChangePinOpen) {
        VerifyPinDialog(
            title = stringResource(R.string.settings_parental_change_pin),
            message = stringResource(R.string.settings_pin_enter_current),
            expected = state.parentalPin,
            pin = parentalPinInput.value,
            onPinChange = { parentalPinInput.value = it },
            onSuccess = {
                parentalPinInput.value = ""
                isParentalChangePinOpen = false
                newParentalPin = ""
                isParentalPinEntryOpen = true
            },
            onDismiss = {
                isParentalChangePinOpen = false
                parentalPinInput.value = ""
            }
        )
    }

    // The arguments are passed by position, so their order must match SettingsMessageDialog's
    // parameter list; the view model owns both the content and the visibility flag.
    if (state.showMessageDialog) {
        SettingsMessageDialog(
            state.messageDialogTitle,
            state.messageDialogText,
            { viewModel.confirmMessageDialog() },
            { viewModel.dismissMessageDialog() }
        )
    }

    // Submitted text goes to submitInputDialog. Closing depends on state.showInputDialog, which
    // this screen never changes.
    if (state.showInputDialog) {
        SettingsInputDialog(
            state.inputDialogValue,
            { viewModel.submitInputDialog(it) },
            { viewModel.dismissInputDialog() }
        )
    }

    // Three callbacks are passed by position: submit with the value, clear the error, then
    // dismiss. Reordering SettingsFormDialog's parameters would swap handlers of the same type
    // without a compile error.
    if (state.showFormDialog) {
        SettingsFormDialog(
            state.formDialogTitle,
            state.formDialogName,
            state.formDialogUrl,
            state.formDialogError,
            { viewModel.submitFormDialog(it) },
            { viewModel.clearFormDialogError() },
            { viewModel.dismissFormDialog() }
        )
    }

    // Layers from bottom to top: background colour, then either the remote image with a scrim or
    // the bundled drawable, then the content column.
    Box(modifier = Modifier.fillMaxSize().background(ScreenBackgroundColor)) {
        // isNullOrEmpty covers both a missing and an empty URL; both fall back to R.drawable.bg.
        if (!state.backgroundUrl.isNullOrEmpty()) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(state.backgroundUrl).build(),
                contentDescription = stringResource(R.string.common_cd_background),
                imageLoader = panelImageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Translucent overlay over the remote image, so the white text above stays readable on
            // a bright picture.
            Box(modifier = Modifier.fillMaxSize().background(ScreenBackgroundColor.copy(alpha = 0.3f)))
        } else {
            Image(
                painter = painterResource(R.drawable.bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Focus state for the back button; its icon switches to AccentColor while focused, the
            // only focus cue this button shows.
            var backFocused by remember { mutableStateOf(false) }
            TopAppBar(
                title = { Text(text = stringResource(R.string.settings_title), color = Color.White) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.onFocusChanged { backFocused = it.isFocused }
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            tint = if (backFocused) AccentColor else Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = TopBarColor)
            )

            // One vertically scrolling column with plain children, not a lazy list, so every card
            // is composed at once.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                Spacer(modifier = Modifier.height(16.dp))

                // The spacer sits inside the if, so a hidden card leaves no gap.
                if (state.sportsScheduleEnabled) {
                    SettingsLinkCard(
                        title = stringResource(R.string.settings_sports_schedule),
                        icon = Icons.Default.SportsSoccer,
                        enabled = true,
                        onClick = onOpenSportsSchedule
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }

                // Kids rows only set local flags or types to open dialogs; none of them writes a
                // setting directly.
                if (state.kidsSectionVisible) {
                    ExpandableSection(
                        title = stringResource(R.string.settings_section_kids),
                        icon = Icons.Default.ChildCare,
                        opened = selectedSection == "kids",
                        onClick = { selectedSection = if (selectedSection == "kids") null else "kids" }
                    ) {
                        SettingsClickableItem(
                            icon = Icons.Default.LiveTv,
                            title = stringResource(R.string.settings_kids_channels_allowed),
                            onClick = { kidsCategoriesType.value = "live" }
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Movie,
                            title = stringResource(R.string.settings_kids_movies_allowed),
                            onClick = { kidsCategoriesType.value = "vod" }
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Tv,
                            title = stringResource(R.string.settings_kids_series_allowed),
                            onClick = { kidsCategoriesType.value = "series" }
                        )
                        // Clears leftover digits before the verification step opens.
                        SettingsClickableItem(
                            icon = Icons.Default.Pin,
                            title = stringResource(R.string.settings_kids_change_pin),
                            onClick = {
                                kidsPinInput.value = ""
                                isKidsChangePinOpen = true
                            }
                        )
                        // Switching on applies at once, but switching off first goes through a PIN
                        // check. The switch shows state.kidsExitPinEnabled, so it stays on until
                        // the view model reports a change.
                        SettingsSwitchItem(
                            icon = Icons.Default.Lock,
                            title = stringResource(R.string.settings_kids_exit_pin_disable_title),
                            subtitle = null,
                            checked = state.kidsExitPinEnabled,
                            enabled = true,
                            onCheckedChange = { checked ->
                                if (checked) {
                                    viewModel.setKidsExitPinEnabled(true)
                                } else {
                                    kidsPinInput.value = ""
                                    isKidsExitPinOpen = true
                                }
                            }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))

                // With an empty recommendUrl the card is disabled and shows the configure-panel
                // subtitle; otherwise a click opens the URL with the title as the first argument.
                if (state.recommendEnabled) {
                    // Read into a local because stringResource is composable and cannot be called
                    // inside the click lambda that passes it to onOpenUrl.
                    val recommendTitle = stringResource(R.string.settings_content_recommend)
                    val recommendSubtitle =
                        if (state.recommendUrl.isEmpty()) stringResource(R.string.settings_configure_panel) else null
                    SettingsLinkCard(
                        title = recommendTitle,
                        icon = Icons.Default.Recommend,
                        subtitle = recommendSubtitle,
                        enabled = state.recommendUrl.isNotEmpty(),
                        onClick = { onOpenUrl(recommendTitle, state.recommendUrl) }
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }

                // The catalog section has a single row, which hands control to onPlaylistSwitch.
                ExpandableSection(
                    title = stringResource(R.string.settings_catalog_title),
                    icon = Icons.Default.VideoLibrary,
                    opened = selectedSection == "catalogo",
                    onClick = { selectedSection = if (selectedSection == "catalogo") null else "catalogo" }
                ) {
                    SettingsClickableItem(
                        icon = Icons.Default.VideoLibrary,
                        title = stringResource(R.string.settings_catalog_title),
                        onClick = onPlaylistSwitch
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))

                // The row subtitle shows state.currentAccount; a click asks the view model to open
                // the switch-account dialog, which then appears through state.
                ExpandableSection(
                    title = stringResource(R.string.settings_section_account),
                    icon = Icons.Default.AccountCircle,
                    opened = selectedSection == "conta",
                    onClick = { selectedSection = if (selectedSection == "conta") null else "conta" }
                ) {
                    SettingsClickableItem(
                        icon = Icons.Default.AccountCircle,
                        title = stringResource(R.string.settings_section_account),
                        subtitle = state.currentAccount,
                        onClick = { viewModel.openSwitchAccountDialog() }
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = stringResource(R.string.settings_section_parental),
                    icon = Icons.Default.Lock,
                    opened = selectedSection == "parental",
                    onClick = { selectedSection = if (selectedSection == "parental") null else "parental" }
                ) {
                    // Same asymmetry as the kids exit PIN: turning parental control on applies at
                    // once, and turning it off needs the PIN dialog.
                    SettingsSwitchItem(
                        icon = Icons.Default.Lock,
                        title = stringResource(R.string.settings_section_parental),
                        subtitle = null,
                        checked = state.parentalEnabled,
                        enabled = true,
                        onCheckedChange = { checked ->
                            if (checked) {
                                viewModel.setParentalControlEnabled(true)
                            } else {
                                parentalPinInput.value = ""
                                isParentalDisableOpen = true
                            }
                        }
                    )
                    // Category and PIN rows are composed only while parental control is on, so
                    // they disappear as soon as state reports it off.
                    if (state.parentalEnabled) {
                        SettingsClickableItem(
                            icon = Icons.Default.LiveTv,
                            title = stringResource(R.string.settings_blocked_tv),
                            onClick = { blockedCategoriesType.value = "live" }
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Movie,
                            title = stringResource(R.string.settings_blocked_movies),
                            onClick = { blockedCategoriesType.value = "vod" }
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Tv,
                            title = stringResource(R.string.settings_blocked_series),
                            onClick = { blockedCategoriesType.value = "series" }
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Pin,
                            title = stringResource(R.string.settings_parental_change_pin),
                            onClick = {
                                parentalPinInput.value = ""
                                isParentalChangePinOpen = true
                            }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = stringResource(R.string.settings_section_player),
                    icon = Icons.Default.PlayCircle,
                    opened = selectedSection == "player",
                    onClick = { selectedSection = if (selectedSection == "player") null else "player" }
                ) {
                    // Loads the stored code into the scratch selection before opening, so the
                    // dialog starts on the saved value and not on an earlier unsaved pick.
                    SettingsClickableItem(
                        icon = Icons.Default.Audiotrack,
                        title = stringResource(R.string.settings_player_audio_lang),
                        subtitle = formatPreferredLanguageSubtitle(state.preferredAudioLanguage),
                        onClick = {
                            selectedAudioLanguage = LanguagePreference.fromCode(state.preferredAudioLanguage)
                            isAudioLangDialogOpen = true
                        }
                    )
                    SettingsClickableItem(
                        icon = Icons.Default.Subtitles,
                        title = stringResource(R.string.settings_player_text_lang),
                        subtitle = formatPreferredLanguageSubtitle(state.preferredTextLanguage),
                        onClick = {
                            selectedTextLanguage = LanguagePreference.fromCode(state.preferredTextLanguage)
                            isTextLangDialogOpen = true
                        }
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = stringResource(R.string.settings_section_connection),
                    icon = Icons.Default.Wifi,
                    opened = selectedSection == "conexao",
                    onClick = { selectedSection = if (selectedSection == "conexao") null else "conexao" }
                ) {
                    // runSpeedTest is only triggered here; its result comes back through
                    // state.downloadSpeedMbps.
                    SettingsClickableItem(
                        icon = Icons.Default.Speed,
                        title = stringResource(R.string.settings_section_connection),
                        onClick = { viewModel.runSpeedTest() }
                    )
                    // The gauge appears only once the speed is non-null, so before the first test
                    // only the row shows.
                    state.downloadSpeedMbps?.let { speed ->
                        Box(modifier = Modifier.padding(16.dp)) {
                            SpeedIndicator(speed = speed)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = stringResource(R.string.settings_section_about),
                    icon = Icons.Default.Info,
                    opened = selectedSection == "sobre",
                    onClick = { selectedSection = if (selectedSection == "sobre") null else "sobre" }
                ) {
                    // Looks up the label for state.visualLayout in visualOptions; an unmatched key
                    // leaves the subtitle null, and the row shows just its title.
                    SettingsClickableItem(
                        icon = Icons.Default.Palette,
                        title = stringResource(R.string.settings_about_visual),
                        subtitle = visualOptions.firstOrNull { it.first == state.visualLayout }?.let { stringResource(it.second) },
                        onClick = { isVisualDialogOpen = true }
                    )
                    SettingsClickableItem(
                        icon = Icons.Default.Language,
                        title = stringResource(R.string.settings_language),
                        onClick = { isAppLangDialogOpen = true }
                    )
                }
                Spacer(modifier = Modifier.height(32.dp))

                // The logo is capped at 122 dp tall and 459 dp wide; Fit keeps its aspect ratio
                // inside that box.
                if (state.logoUrl != null) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        AsyncImage(
                            model = ImageRequest.Builder(context).data(state.logoUrl).build(),
                            contentDescription = stringResource(R.string.common_cd_logo),
                            imageLoader = panelImageLoader,
                            modifier = Modifier.height(122.dp).widthIn(max = 459.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Sorts a speed in Mbps into four bands, with inclusive thresholds of 75, 30 and 15. 40.0 fails 75
 * but passes 30, giving the good label and the HD hint; exactly 15.0 lands in regular and SD; 10.0
 * falls to slow and limited. The two when blocks repeat the thresholds, so label and hint agree
 * only while both keep the same numbers.
 */
@Composable
fun SpeedIndicator(speed: Double) {
    // Destructures the label and colour pair from the first band that matches.
    val (label, color) = when {
        speed >= 75.0 -> stringResource(R.string.settings_speed_excellent) to speedColorExcellent
        speed >= 30.0 -> stringResource(R.string.settings_speed_good) to Color(0xFF84CC16)
        speed >= 15.0 -> stringResource(R.string.settings_speed_regular) to Color(0xFFEAB308)
        else -> stringResource(R.string.settings_speed_slow) to speedColorSlow
    }

    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = stringResource(R.string.settings_speed_quality, label),
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // The right-hand text is a quality hint chosen by the same bands.
            Text(
                text = when {
                    speed >= 75.0 -> stringResource(R.string.settings_speed_4k)
                    speed >= 30.0 -> stringResource(R.string.settings_speed_hd)
                    speed >= 15.0 -> stringResource(R.string.settings_speed_sd)
                    else -> stringResource(R.string.settings_speed_limited)
                },
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Gray track at 0.1 white alpha with the coloured fill inside. The width fraction is
        // speed/150 clamped to 0..1, so 40 Mbps fills about 27 percent, 200 Mbps fills all of it,
        // and a negative value gives an empty bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.1f))
        ) {
            // Bar fills up at 150 Mbps
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((speed.toFloat() / 150f).coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(4.dp))
                    .background(Brush.horizontalGradient(listOf(color, color.copy(alpha = 0.7f))))
            )
        }
    }
}

/**
 * Collapsible card. The parent holds the open state and flips it in onClick; this composable keeps
 * only focus and a chevron rotation animated between 0 and 180 degrees. content is composed only
 * inside AnimatedVisibility while opened is true.
 */
@Composable
fun ExpandableSection(
    title: String,
    icon: ImageVector,
    opened: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val rotation by animateFloatAsState(if (opened) 180f else 0f, label = "rotation")
    var isFocused by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f) else Color.Transparent,
                shape = RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = if (isFocused) 0.12f else 0.08f))
    ) {
        // onFocusChanged sits before focusable so it sees that node's focus; the Card's border and
        // background alpha react to the same flag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { isFocused = it.isFocused }
                .focusable()
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = icon, contentDescription = null, tint = AccentColor, modifier = Modifier.size(24.dp))
            Spacer(modifier = Modifier.width(16.dp))
            Text(text = title, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = null, tint = Color.Gray, modifier = Modifier.rotate(rotation))
        }
        // Children are composed only while opened; collapsing animates them out and then drops
        // them from composition.
        AnimatedVisibility(visible = opened) {
            Column(modifier = Modifier.fillMaxWidth()) {
                content()
            }
        }
    }
}

/**
 * Read-only row: an icon, a title taking the remaining width, and a gray value at the end, with no
 * click or focus handling.
 */
@Composable
fun SettingsInfoItem(icon: ImageVector, title: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = AccentColor)
        Spacer(modifier = Modifier.width(16.dp))
        Text(text = title, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
        Text(text = value, color = Color.Gray, fontSize = 14.sp)
    }
}

/**
 * Stateless toggle row. Clicking the row calls onCheckedChange(!checked), and the Switch calls it
 * with its own new value, so the caller gets the same request either way; what is shown follows
 * only from checked.
 */
@Composable
fun SettingsSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable { onCheckedChange(!checked) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = AccentColor)
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = Color.White, fontSize = 14.sp)
            if (subtitle != null) {
                Text(text = subtitle, color = Color.Gray, fontSize = 12.sp)
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = AccentColor,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color.DarkGray
            )
        )
    }
}

/**
 * Maps a stored code through LanguagePreference.fromCode to its label resource and formats that
 * into the if-available template; as a composable it can only run during composition.
 */
@Composable
fun formatPreferredLanguageSubtitle(code: String): String =
    stringResource(
        R.string.settings_lang_if_available,
        stringResource(LanguagePreference.fromCode(code).labelRes)
    )

/**
 * enable picks the enable or disable wording. While processing, the confirm button shows the
 * processing text and is disabled, so no second confirm can be sent mid-change, while cancel stays
 * active.
 */
@Composable
fun LiteModeConfirmDialog(
    enable: Boolean,
    processing: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val title = if (enable) {
        stringResource(R.string.settings_lite_enable_title)
    } else {
        stringResource(R.string.settings_lite_disable_title)
    }
    val message = if (enable) {
        stringResource(R.string.settings_lite_enable_msg)
    } else {
        stringResource(R.string.settings_lite_disable_msg)
    }
    AppDialog(
        title = title,
        message = message,
        content = {},
        confirmText = if (processing) {
            stringResource(R.string.common_processing)
        } else {
            stringResource(R.string.common_confirm)
        },
        confirmEnabled = !processing,
        onConfirm = onConfirm,
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}

/**
 * Stateless PIN field: the caller owns pin and receives every edit, and the field shows only the
 * sanitized text. Typing 12a45 displays 1245 and calls onPinChange("1245"); save is enabled only
 * at exactly four digits.
 */
@Composable
fun ChangeParentalPinDialog(
    currentPin: String,
    pin: String,
    onPinChange: (String) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only the first four digits of the input are kept
    val sanitizedPin = pin.filter { it.isDigit() }.take(4)
    // The correction is written back from an effect, not during composition, keeping a state write
    // out of the composition pass; keying on the cleaned value avoids relaunching while it stays
    // the same.
    if (sanitizedPin != pin) {
        LaunchedEffect(sanitizedPin) {
            onPinChange(sanitizedPin)
        }
    }
    val isComplete = sanitizedPin.length == 4
    AppDialog(
        title = stringResource(R.string.settings_parental_change_pin),
        message = null,
        content = {
            OutlinedTextField(
                value = sanitizedPin,
                onValueChange = onPinChange,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation()
            )
        },
        confirmText = stringResource(R.string.common_save),
        confirmEnabled = isComplete,
        onConfirm = onSave,
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}

/**
 * Edits a copy of selectedCategories in local state, remembered with that set as key so a new
 * incoming set resets the edits. Nothing is reported until Save passes the whole edited set;
 * dismiss discards it.
 */
@Composable
fun ParentalCategoriesDialog(
    title: String,
    categories: List<String>,
    selectedCategories: Set<String>,
    onSave: (Set<String>) -> Unit,
    onDismiss: () -> Unit
) {
    val selected = remember(selectedCategories) { mutableStateOf(selectedCategories) }
    AppDialog(
        title = title,
        message = null,
        content = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // One row per category string; duplicate names in categories would share one
                // checked state.
                categories.forEach { category ->
                    val checked = category in selected.value
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The row click and the checkbox both toggle with immutable set
                                // plus and minus, so each toggle stores a new Set, which triggers
                                // recomposition.
                                selected.value = if (checked) selected.value - category else selected.value + category
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = {
                                selected.value = if (it) selected.value + category else selected.value - category
                            }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = category, color = Color.White)
                    }
                }
            }
        },
        confirmText = stringResource(R.string.common_save),
        confirmEnabled = true,
        onConfirm = { onSave(selected.value) },
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}

/**
 * Plain Dialog with its own layout instead of AppDialog. Picks go out through onSelect, so the
 * caller holds the selection, and Save only calls onConfirm without a value.
 */
@Composable
fun PreferredLanguageDialog(
    title: String,
    selected: LanguagePreference,
    onSelect: (LanguagePreference) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping outside or pressing back calls onDismiss, the same as Cancel.
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(text = title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(16.dp))
                AppLanguageChoiceRadioGroup(selected = selected, onSelect = onSelect)
                Spacer(modifier = Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) {
                        Text(text = stringResource(R.string.common_cancel))
                    }
                    TextButton(onClick = onConfirm) {
                        Text(text = stringResource(R.string.common_save))
                    }
                }
            }
        }
    }
}

/**
 * Top-level card for single actions. When disabled it stays focusable but ignores clicks and dims
 * its icon, text and background. Background alpha is 0.12 when focused, even if disabled,
 * otherwise 0.08 when enabled and 0.04 when not.
 */
@Composable
fun SettingsLinkCard(
    title: String,
    icon: ImageVector,
    subtitle: String? = null,
    enabled: Boolean,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f) else Color.Transparent,
                shape = RoundedCornerShape(16.dp)
            )
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White.copy(
                alpha = if (isFocused) 0.12f else if (enabled) 0.08f else 0.04f
            )
        )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (enabled) AccentColor else Color.Gray
            )
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = if (enabled) Color.White else Color.Gray,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                if (subtitle != null) {
                    Text(text = subtitle, color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Radio list of app languages. The pick is held locally, remembered with currentLanguage as key,
 * and reaches onSave only on confirm.
 */
@Composable
fun AppLanguageDialog(
    currentLanguage: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val selected = remember(currentLanguage) { mutableStateOf(currentLanguage) }
    // An extra option labelled with the panel-default resource goes ahead of languageOptions;
    // codes must be unique, because a radio is selected by comparing codes.
    val options = listOf("" to stringResource(R.string.settings_language_panel_default)) + languageOptions
    AppDialog(
        title = stringResource(R.string.settings_language),
        message = null,
        content = {
            Column {
                options.forEach { (code, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected.value = code }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row click and the radio click set the same code, so either target
                        // selects the option.
                        RadioButton(selected = selected.value == code, onClick = { selected.value = code })
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = label, color = Color.White)
                    }
                }
            }
        },
        confirmText = stringResource(R.string.common_save),
        confirmEnabled = true,
        onConfirm = { onSave(selected.value) },
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}

/**
 * While switching, the dialog refuses outside dismissal, row selection, removal and cancel, and
 * shows a progress indicator. The current account is marked by comparing names.
 */
@Composable
fun SwitchAccountDialog(
    accounts: List<String>,
    currentAccount: String,
    switching: Boolean,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    Dialog(onDismissRequest = { if (!switching) onDismiss() }) {
        Card(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(24.dp)) {
                accounts.forEach { account ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !switching) { onSelect(account) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null, so the whole row is the only target for selection and
                        // the radio only shows the state.
                        RadioButton(selected = account == currentAccount, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = account, modifier = Modifier.weight(1f), color = Color.White)
                        // Removal goes straight to onRemove with no confirmation step in this
                        // dialog.
                        IconButton(onClick = { onRemove(account) }, enabled = !switching) {
                            Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = Color.Gray)
                        }
                    }
                }
                if (switching) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                TextButton(
                    onClick = onDismiss,
                    enabled = !switching,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text(text = stringResource(R.string.common_cancel))
                }
            }
        }
    }
}

/**
 * Confirm is enabled only when four digits match expected exactly, and a full but wrong PIN marks
 * the field in error. With expected 1234: 12 gives no error and confirm stays off, 1243 shows the
 * error, 1234 enables confirm. A null expected never matches.
 */
@Composable
fun VerifyPinDialog(
    title: String,
    message: String?,
    expected: String?,
    pin: String,
    onPinChange: (String) -> Unit,
    onSuccess: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only the first four digits of the input are kept
    val sanitizedPin = pin.filter { it.isDigit() }.take(4)
    if (sanitizedPin != pin) {
        LaunchedEffect(sanitizedPin) {
            onPinChange(sanitizedPin)
        }
    }
    val isComplete = sanitizedPin.length == 4
    // Plain string equality against expected; the comparison runs on every composition as digits
    // are typed.
    val matches = sanitizedPin == expected
    AppDialog(
        title = title,
        message = message,
        content = {
            OutlinedTextField(
                value = sanitizedPin,
                onValueChange = onPinChange,
                singleLine = true,
                isError = isComplete && !matches,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation()
            )
        },
        confirmText = stringResource(R.string.common_confirm),
        confirmEnabled = isComplete && matches,
        onConfirm = onSuccess,
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}

/**
 * Same local-selection pattern as AppLanguageDialog, over visualOptions; the radio rows follow
 * that list's order.
 */
@Composable
fun VisualLayoutDialog(
    currentLayout: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val selected = remember(currentLayout) { mutableStateOf(currentLayout) }
    AppDialog(
        title = stringResource(R.string.settings_about_visual),
        message = null,
        content = {
            Column {
                visualOptions.forEach { (key, labelRes) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected.value = key }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row click and the radio click both set the key, so either selects
                        // it.
                        RadioButton(selected = selected.value == key, onClick = { selected.value = key })
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = stringResource(labelRes), color = Color.White)
                    }
                }
            }
        },
        confirmText = stringResource(R.string.common_save),
        confirmEnabled = true,
        onConfirm = { onSave(selected.value) },
        dismissText = stringResource(R.string.common_cancel),
        onDismiss = onDismiss,
        onDismissRequest = onDismiss
    )
}

/**
 * Lists every LanguagePreference entry in declaration order with white radio colours. It holds no
 * state, so the highlight follows selected from the caller.
 */
@Composable
fun AppLanguageChoiceRadioGroup(
    selected: LanguagePreference,
    onSelect: (LanguagePreference) -> Unit
) {
    Column {
        for (option in LanguagePreference.entries) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(option) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = selected == option,
                    onClick = { onSelect(option) },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Color.White,
                        unselectedColor = Color.White.copy(alpha = 0.75f)
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = stringResource(option.labelRes), color = Color.White)
            }
        }
    }
}

/**
 * Standard row inside sections. Focus tints the background with the theme primary colour at 0.2
 * alpha. enabled false blocks the click and grays the icon and title; the trailing arrow is gray
 * either way.
 */
@Composable
fun SettingsClickableItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    iconTint: Color = AccentColor,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (enabled) iconTint else Color.Gray
        )
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = if (enabled) Color.White else Color.Gray, fontSize = 14.sp)
            if (subtitle != null) {
                Text(text = subtitle, color = Color.Gray, fontSize = 12.sp)
            }
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Gray
        )
    }
}
