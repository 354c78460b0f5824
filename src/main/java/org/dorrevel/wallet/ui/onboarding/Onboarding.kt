/*
 * Builds the wallet's onboarding screens: a welcome screen that allows creating or importing a
 * wallet only when the device has a screen lock, plus the create and import flows. Both flows
 * start with SeedWarnings, which calls its callback only after every point is ticked. Creation
 * generates a phrase, shows it in numbered pairs, then checks three random words before passing
 * the phrase to saveNewWallet. Import turns a phrase or a hex key into a private key and passes it
 * to importWalletSave. Both savers receive the screen's MutableState holders for busy and error,
 * so they can update the UI from their coroutines.
 */
package org.dorrevel.wallet.ui.onboarding

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.dorrevel.wallet.container
import org.dorrevel.wallet.theme.GoldLight
import org.dorrevel.wallet.theme.Mono
import org.dorrevel.wallet.ui.Card
import org.dorrevel.wallet.ui.CoinLogo
import org.dorrevel.wallet.ui.Notice
import org.dorrevel.wallet.ui.PrimaryButton
import org.dorrevel.wallet.ui.ScreenScaffold
import org.dorrevel.wallet.ui.SecondaryButton
import org.dorrevel.wallet.ui.SecureWindow
import org.dorrevel.wallet.ui.fragmentActivity
import org.dorrevel.wallet.wallet.WalletKeys

@Composable
fun WelcomeScreen(onCreateWallet: () -> Unit, onImportWallet: () -> Unit) {
    val context = LocalContext.current
    // The lock check runs once, when the screen enters composition, and the result is cached. It
    // is not rechecked on later recompositions.
    val secure = remember { context.container.vault.isDeviceSecure }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        CoinLogo(180.dp)
        Text("PDF Wallet", style = MaterialTheme.typography.headlineLarge, color = GoldLight)
        Text(
            "People's Development Fund",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "A self-custody wallet for PDF Token on BNB Smart Chain. Your key stays " +
                "encrypted on this phone and never leaves it.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // Without a screen lock, a warning and a shortcut to the system security settings are
        // shown, and both buttons below are disabled.
        if (!secure) {
            Notice(
                "This wallet protects your key with your phone's PIN, pattern or " +
                    "fingerprint. Set a screen lock in Settings, then come back.",
                warning = true,
                title = "Set a screen lock first",
            )
            SecondaryButton("Open security settings", {
                context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            })
        }
        PrimaryButton("Create a new wallet", onClick = onCreateWallet, enabled = secure)
        SecondaryButton("Import existing wallet", onClick = onImportWallet, enabled = secure)
    }
}

@Composable
private fun SeedWarnings(onAccepted: () -> Unit) {
    // Each warning gets its own checkbox. The list size sets how many ticks are needed before the
    // button turns on.
    val warnings = listOf(
        "Never share your recovery phrase or private key with anyone — not with " +
            "support staff, not in Telegram, not with anyone claiming to be from PDF Token.",
        "We cannot recover it for you. If you lose it and lose this phone, your funds are gone.",
        "Anyone who has it can take all of your funds.",
    )
    // The states are saved with rememberSaveable, so ticks survive activity recreation. Every
    // change assigns a new list, because changing the old list in place would not trigger
    // recomposition.
    var checks by rememberSaveable { mutableStateOf(List(warnings.size) { false }) }
    val allChecked = checks.all { it }
    Notice("Read and confirm each point.", warning = true, title = "Before you continue")
    warnings.forEachIndexed { index, text ->
        Row(
            Modifier.fillMaxWidth().clickable {
                // Tapping anywhere on the row flips that one entry. This does the same job as the
                // checkbox but gives a larger touch target.
                checks = checks.toMutableList().also { it[index] = !it[index] }
            },
            verticalAlignment = Alignment.Top,
        ) {
            Checkbox(checks[index], { v -> checks = checks.toMutableList().also { it[index] = v } })
            Spacer(Modifier.width(4.dp))
            Text(text, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
    // The button stays disabled until every entry in checks is true.
    PrimaryButton("I understand", onClick = onAccepted, enabled = allChecked)
}

@Composable
fun CreateWalletScreen(onBack: () -> Unit, onDone: () -> Unit) {
    SecureWindow()
    val activity = fragmentActivity()
    val scope = rememberCoroutineScope()
    // The step, mnemonic, quiz and answers all use plain remember. If the activity is recreated,
    // they reset together, so the flow restarts at the warnings with a newly generated phrase.
    var step by remember { mutableStateOf(0) } // 0 warnings, 1 show phrase, 2 confirm
    val mnemonic = remember { WalletKeys.generateMnemonic() }
    val words = remember { mnemonic.split(' ') }
    // This picks three distinct positions and sorts them so the fields appear in phrase order. For
    // example, shuffled indices starting 7, 2, 10 become [2, 7, 10] and are labelled Word #3, #8
    // and #11. The phrase must have at least three words.
    val quizIndices = remember { words.indices.shuffled().take(3).sorted() }
    var answers by remember { mutableStateOf(List(3) { "" }) }
    // The state holders are kept as objects, not only as delegates, so saveNewWallet can set busy
    // and error after this lambda returns.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val focus = LocalFocusManager.current

    ScreenScaffold("Create wallet", onBack) {
        when (step) {
            0 -> SeedWarnings { step = 1 }
            1 -> {
                Text("Your recovery phrase", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Write these 12 words on paper, in order, and keep it somewhere safe " +
                        "and offline. Don't screenshot it, don't store it in chat or cloud " +
                        "notes. This is the only time the app will show it.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Card {
                    // Words are laid out two per row. A 12-word phrase gives six rows, and number
                    // = row * 2 + col + 1, so row 2, column 1 shows word 6.
                    words.chunked(2).forEachIndexed { row, pair ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            pair.forEachIndexed { col, word ->
                                val number = row * 2 + col + 1
                                // padStart(2) turns "6" into " 6", so single-digit numbers line up
                                // with "10" to "12" in the monospace style.
                                Text(
                                    "$number".padStart(2) + ". $word",
                                    Modifier.weight(1f).padding(vertical = 4.dp),
                                    style = Mono,
                                )
                            }
                        }
                    }
                }
                // Moving to the confirm step keeps any answers already typed. Going back with
                // "Show the words again" shows the same phrase.
                PrimaryButton("I've written it down", onClick = { step = 2 })
            }
            else -> {
                Text("Confirm your phrase", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Enter the requested words to confirm you saved them correctly.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Entry i of answers pairs with quizIndices[i]. Input is trimmed and lowercased as
                // it is typed, so the check below compares exactly against words.
                quizIndices.forEachIndexed { i, wordIndex ->
                    OutlinedTextField(
                        value = answers[i],
                        onValueChange = { v ->
                            answers = answers.toMutableList().also { it[i] = v.trim().lowercase() }
                        },
                        Modifier.fillMaxWidth(),
                        label = { Text("Word #${wordIndex + 1}") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                        ),
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The phrase is saved only if all three answers match. Otherwise an error is shown
                // and busy stays false.
                PrimaryButton("Create wallet", busy = busy, onClick = {
                    val correct = quizIndices.indices.all { answers[it] == words[quizIndices[it]] }
                    if (!correct) {
                        error = "One or more words don't match. Check your paper backup."
                        return@PrimaryButton
                    }
                    focus.clearFocus()
                    busy = true
                    error = null
                    // It prompts for authentication, so it runs on the composition scope. On
                    // failure busy is cleared and the user stays on the confirm step with the
                    // same phrase.
                    scope.launch { saveNewWallet(mnemonic, activity, onDone, errorState, busyState) }
                })
                // This only changes step. The phrase and the answers stay as they are.
                SecondaryButton("Show the words again", onClick = { step = 1 })
            }
        }
    }
}

@Composable
fun ImportWalletScreen(onBack: () -> Unit, onDone: () -> Unit) {
    SecureWindow()
    val activity = fragmentActivity()
    val scope = rememberCoroutineScope()
    // Acceptance and the input mode are saveable, but the typed input uses remember. After
    // recreation the user keeps the chosen mode but must enter the phrase or key again.
    var accepted by rememberSaveable { mutableStateOf(false) }
    var isMnemonic by rememberSaveable { mutableStateOf(true) }
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val focus = LocalFocusManager.current

    ScreenScaffold("Import wallet", onBack) {
        // The warnings replace the form until accepted. The early return skips every field below.
        if (!accepted) {
            SeedWarnings { accepted = true }
            return@ScreenScaffold
        }
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // Switching mode clears the input and any error, so text meant for one format is never
            // checked against the other.
            SegmentedButton(
                selected = isMnemonic, onClick = { isMnemonic = true; input = ""; error = null },
                shape = SegmentedButtonDefaults.itemShape(0, 2), label = { Text("Recovery phrase") },
            )
            SegmentedButton(
                selected = !isMnemonic, onClick = { isMnemonic = false; input = ""; error = null },
                shape = SegmentedButtonDefaults.itemShape(1, 2), label = { Text("Private key") },
            )
        }
        Text(
            if (isMnemonic) "Enter your 12 or 24 words, separated by spaces. The first account "
                + "(m/44'/60'/0'/0/0, same as MetaMask) will be imported."
            else "Paste your 64-character hex private key.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A phrase is shown in plain text over several lines. A key is masked and kept on a single
        // line. Both use the password keyboard type with autocorrect off.
        OutlinedTextField(
            value = input, onValueChange = { input = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (isMnemonic) "Recovery phrase" else "Private key") },
            visualTransformation = if (isMnemonic) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false, keyboardType = KeyboardType.Password,
            ),
            singleLine = !isMnemonic,
            minLines = if (isMnemonic) 3 else 1,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is disabled until there is non-blank input. Checking happens only on tap.
        PrimaryButton("Import", busy = busy, enabled = input.isNotBlank(), onClick = {
            focus.clearFocus()
            val key = if (isMnemonic) {
                // The phrase is normalized before validation, and the private key is derived only
                // from a phrase that passes the check.
                val normalized = WalletKeys.normalizeMnemonic(input)
                // Both branches give null for bad input, so the single check below covers both
                // modes.
                if (WalletKeys.isValidMnemonic(normalized)) WalletKeys.privateKeyFromMnemonic(normalized) else null
            } else WalletKeys.privateKeyFromHex(input)
            if (key == null) {
                error = if (isMnemonic) "That isn't a valid recovery phrase. Check spelling and word count."
                else "That isn't a valid private key."
                return@PrimaryButton
            }
            busy = true
            // importWalletSave zeroes the key on every path.
            scope.launch { importWalletSave(activity, key, onDone, inputState, errorState, busyState) }
        })
    }
}
