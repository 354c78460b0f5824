/*
 * Hosts the app's whole screen flow on one backstack of keys, with each entry's screen callbacks
 * pushing, popping or resetting that stack. Welcome, CreateWallet and ImportWallet make up
 * onboarding, and both creation paths replace the stack with Main. Main pushes the Send, Receive,
 * Swap and History screens, each of which pops itself.
 */
package org.dorrevel.wallet

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import org.dorrevel.wallet.ui.main.MainScreen
import org.dorrevel.wallet.ui.onboarding.CreateWalletScreen
import org.dorrevel.wallet.ui.onboarding.ImportWalletScreen
import org.dorrevel.wallet.ui.onboarding.WelcomeScreen
import org.dorrevel.wallet.ui.tx.HistoryScreen
import org.dorrevel.wallet.ui.tx.ReceiveScreen
import org.dorrevel.wallet.ui.tx.SendScreen
import org.dorrevel.wallet.ui.tx.SwapScreen

/**
 * Root of the app navigation: a Navigation 3 [NavDisplay] over a plain
 * backstack. Chooses the start screen based on whether a wallet exists, and
 * handles back-out-at-root by finishing the activity.
 */
@Composable
fun MainNavigation() {
    val context = LocalContext.current
    // The start key counts only when the stack is first created; after that the remembered stack
    // keeps its own contents.
    val hasWallet = context.container.vault.hasWallet
    val activity = LocalActivity.current

    val backStack = rememberNavBackStack(if (hasWallet) Main else Welcome)

    // Pops while more than one entry remains, and otherwise finishes the activity, so back at the
    // root never empties the stack.
    val goBack: () -> Unit = {
        if (backStack.size > 1) {
            backStack.removeLastOrNull()
        } else {
            activity?.finish()
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = goBack,
        entryProvider = entryProvider {
            entry<Welcome> {
                WelcomeScreen(
                    onCreateWallet = { backStack.add(CreateWallet) },
                    onImportWallet = { backStack.add(ImportWallet) },
                )
            }
            entry<CreateWallet> {
                CreateWalletScreen(
                    onBack = { backStack.removeLastOrNull() },
                    onDone = { backStack.resetTo(Main) },
                )
            }
            entry<ImportWallet> {
                ImportWalletScreen(
                    onBack = { backStack.removeLastOrNull() },
                    onDone = { backStack.resetTo(Main) },
                )
            }
            entry<Main> {
                MainScreen(
                    onSend = { backStack.add(Send) },
                    onReceive = { backStack.add(Receive) },
                    onSwap = { backStack.add(Swap) },
                    onHistory = { backStack.add(History) },
                    onLogout = { backStack.resetTo(Welcome) },
                )
            }
            entry<Send> {
                SendScreen(onBack = { backStack.removeLastOrNull() })
            }
            entry<Receive> {
                ReceiveScreen(onBack = { backStack.removeLastOrNull() })
            }
            entry<Swap> {
                SwapScreen(onBack = { backStack.removeLastOrNull() })
            }
            entry<History> {
                HistoryScreen(onBack = { backStack.removeLastOrNull() })
            }
        },
    )
}

/** Replace the whole stack with a single destination (post-onboarding / logout). */
private fun NavBackStack<NavKey>.resetTo(destination: NavKey) {
    // Adding before trimming keeps the stack non-empty throughout; [Welcome, CreateWallet] becomes
    // [Welcome, CreateWallet, Main], then loses index 0 twice to leave [Main].
    add(destination)
    while (size > 1) {
        removeAt(0)
    }
}
