/*
 * Renders the settings screen as one scrolling column of cards showing the wallet address, token
 * details, key storage and approval mode, about links, and a wallet-removal entry. Values are read
 * from ctx.container at each composition, and only the removal path acts on it. Removal takes two
 * steps: the destructive button only sets a remembered flag that shows a dialog, and only the
 * dialog's enabled confirm button calls the wallet's wipe and then the caller's onWiped callback.
 */
package org.dorrevel.wallet.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.dorrevel.wallet.container
import org.dorrevel.wallet.ui.Card
import org.dorrevel.wallet.ui.LabelValue
import org.dorrevel.wallet.ui.Notice
import org.dorrevel.wallet.ui.SecondaryButton
import org.dorrevel.wallet.ui.copyToClipboard
import org.dorrevel.wallet.ui.openUrl
import org.dorrevel.wallet.theme.Mono
import org.dorrevel.wallet.wallet.AuthMode

@Composable
fun SettingsTab(onWiped: () -> Unit) {
    val ctx = LocalContext.current
    val c = ctx.container
    val token = c.chain.token
    // Held with remember rather than rememberSaveable, so the flag survives recomposition but
    // resets to false when the composition is recreated, for example on rotation.
    var showRemoveDialog by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the 20 dp padding is part of the scrolled content
    // rather than fixed at the viewport edges; spacedBy puts 16 dp between the cards.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineMedium)

        Card {
            Text("Your wallet", style = MaterialTheme.typography.titleMedium)
            // Tapping the address copies it to the clipboard.
            Text(
                c.wallet.address ?: "",
                style = Mono,
                modifier = Modifier.clickable {
                    // The address is read again when the click happens rather than captured, and a
                    // null address copies an empty string, matching what the Text shows.
                    copyToClipboard(ctx, "Address", c.wallet.address ?: "")
                },
            )
            // The link is explorerUrl followed by "/address/" and the address, joined with no
            // normalisation of either part.
            Text(
                "View on BscScan ›",
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable { openUrl(ctx, c.config.explorerUrl + "/address/" + c.wallet.address) },
            )
        }

        Card {
            Text("Token", style = MaterialTheme.typography.titleMedium)
            LabelValue("Symbol", token.symbol)
            LabelValue("Name", token.name)
            LabelValue("Decimals", token.decimals.toString())
            LabelValue("Network", "BNB Smart Chain (BEP-20)")
            // Reuses the monospace style at bodySmall's font size so the long contract address
            // fits; copy keeps Mono's other attributes.
            Text(
                token.contractAddress,
                style = Mono.copy(fontSize = MaterialTheme.typography.bodySmall.fontSize),
            )
            Text(
                "The token contract is fixed in this app build and can't be changed here. " +
                    "If anyone asks you to \"switch\" tokens, it's a scam.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Card {
            Text("Security", style = MaterialTheme.typography.titleMedium)
            // Only two labels exist here: whenever isStrongBox is false the vault is described as
            // hardware Keystore.
            LabelValue(
                "Key storage",
                if (c.vault.isStrongBox) "StrongBox secure chip" else "Android Keystore (hardware)",
            )
            // The when is used as an expression with no else branch, so it must cover every
            // AuthMode constant; adding a constant stops this from compiling until a label is
            // added.
            LabelValue(
                "Approve transactions with",
                when (c.vault.authMode) {
                    AuthMode.PER_USE_BIOMETRIC_OR_CREDENTIAL -> "Biometrics or screen lock"
                    AuthMode.PER_USE_BIOMETRIC -> "Fingerprint"
                    AuthMode.TIMED_CREDENTIAL -> "Screen lock"
                },
            )
            Text(
                "Your key is encrypted on this phone, excluded from backups, and never sent " +
                    "anywhere. The app has no analytics or tracking.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Card {
            Text("About", style = MaterialTheme.typography.titleMedium)
            LabelValue("Version", "1.0.0")
            // Each label and URL pair becomes a full-width row; padding comes after clickable, so
            // the 4 dp vertical padding lies inside the tap target, and each lambda opens its own
            // pair's url.
            listOf(
                "Website" to c.config.links.website,
                "Telegram" to c.config.links.telegram,
                "Facebook" to c.config.links.facebook,
            ).forEach { (label, url) ->
                Text(
                    "$label ›",
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.fillMaxWidth().clickable { openUrl(ctx, url) }.padding(vertical = 4.dp),
                )
            }
            Text(
                "Only install updates from walletsite.example.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Card {
            Text(
                "Remove wallet from this device",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.error,
            )
            Text(
                "Use this if your phone may be compromised or you're handing it on. Your funds stay " +
                    "on the blockchain, but you'll need your recovery phrase or private key to access " +
                    "them again.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            SecondaryButton("Remove wallet", { showRemoveDialog = true }, destructive = true)
        }
    }

    // The dialog is composed only while the flag is true.
    if (showRemoveDialog) {
        // Remembered inside the if branch, so the typed text is dropped when the dialog closes and
        // every reopening starts empty.
        var confirmText by remember { mutableStateOf("") }
        // Dismissing from outside and pressing Cancel both only clear the flag; nothing is wiped
        // on either path.
        AlertDialog(
            onDismissRequest = { showRemoveDialog = false },
            title = { Text("Remove wallet?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Notice(
                        "Without your recovery phrase or private key, the funds in this wallet " +
                            "will be lost for good.",
                        destructive = true,
                    )
                    Text("Type REMOVE to confirm.")
                    // This text gates the confirm button: it is enabled only when the trimmed text
                    // equals REMOVE exactly, so " REMOVE " enables it but "remove" does not. On
                    // confirm, wipe runs first, then the dialog closes, then onWiped is called, so
                    // the caller hears of removal only after wipe returns.
                    OutlinedTextField(
                        value = confirmText,
                        onValueChange = { confirmText = it },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        c.wallet.wipe()
                        showRemoveDialog = false
                        onWiped()
                    },
                    enabled = confirmText.trim() == "REMOVE",
                ) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { showRemoveDialog = false }) { Text("Cancel") } },
        )
    }
}
