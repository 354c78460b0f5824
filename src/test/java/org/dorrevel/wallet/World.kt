/*
 * Provides shared fixtures. World holds the parsed test config, the test wallet's phrase and
 * addresses, and unit helpers. It also builds the local chain node on port 18545, with two pools,
 * a lock and funded balances. PhoneRule starts that node, sets the screen lock and can save the
 * wallet before each test, then stops the node after it; UI tests order it before mainActivityRule
 * so the activity starts with everything in place. The Ui extensions wrap taps, waits, back
 * presses, started intents and prompt answers so that tests read as user steps.
 */
package org.dorrevel.wallet

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.math.BigInteger
import org.dorrevel.wallet.config.AppConfig
import org.dorrevel.wallet.wallet.AuthMode
import org.dorrevel.wallet.wallet.WalletKeys
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChainNode
import stubs.Phone

/** The chain, feed and phone a test starts from (the config is the tests' asset, pointed at the node). */
object World {
    /**
     * The relative path resolves against the working directory, so tests expect to run from the
     * module directory.
     */
    val config = AppConfig.parse(File("src/test/assets/app_config.json").readText())
    val token = config.activeToken
    /** The BIP-39 test phrase and its first account at m/44'/60'/0'/0/0. */
    const val PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    const val ME = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
    const val OTHER = "0x00000000000000000000000000000000000000b0"
    const val USDT = "0x55d398326f99059fF775485246999027B3197955"

    /**
     * BNB has 18 decimals, so bnb(2) is 2 × 10^18 wei.
     */
    fun bnb(n: Long): BigInteger = BigInteger.TEN.pow(18) * BigInteger.valueOf(n)
    /**
     * This uses the active token's decimals, 9 in the test config, so tokens(1) is 10^9 units.
     */
    fun tokens(n: Long): BigInteger = BigInteger.TEN.pow(token.decimals) * BigInteger.valueOf(n)

    /** A node with the token's pool (1 PDF = 0.0001 BNB), BNB at 600 USDT, a lock and [ME] funded. */
    fun node(): ChainNode = ChainNode(config.chainId, config.pancakeRouterV2, config.wbnb, config.pinkLockContract).apply {
        addPair(token.pairAddress, token.contractAddress, config.wbnb, tokens(1_000_000), bnb(100))
        // USDT amounts use bnb() because they are counted with 18 decimals here: 60,000 against
        // 100 BNB gives 600 per BNB.
        addPair(config.bnbUsdPair, USDT, config.wbnb, bnb(60_000), bnb(100))
        // The test config must set pinkLockId, or the !! throws. The lock is keyed by that id on
        // the token's pair.
        locks[token.pinkLockId!!] = ChainNode.Lock(token.pinkLockId!!, token.pairAddress, OTHER, bnb(5), 1_700_000_000, 1_900_000_000)
        fund(this, ME)
        news = """{"items":[{"id":"a","date":"2026-01-02","title":"Listing","body":"Now listed.","link":"https://walletsite.example/a"},
            {"id":"b","date":"2026-03-04","title":"Audit","body":"Audit done."}]}"""
        // The port matches the test config's RPC URL, so each node must be stopped before the next
        // test starts another.
        start(18545)
    }

    /** A wallet's starting funds: 2 BNB and 5,000 tokens. */
    fun fund(node: ChainNode, address: String) {
        node.fund(address, bnb(2))
        node.mintToken(token.contractAddress, address, tokens(5_000))
    }

    /** Stores [PHRASE]'s key the way the app does once the prompt is answered. */
    fun saveWallet() {
        val vault = RuntimeEnvironment.getApplication().container.vault
        val key = WalletKeys.privateKeyFromMnemonic(PHRASE)
        // The address is derived from the key, so the stored wallet is ME.
        vault.store(vault.newEncryptCipher(AuthMode.PER_USE_BIOMETRIC_OR_CREDENTIAL), key, WalletKeys.addressOf(key))
    }
}

/** Sets the phone (screen lock, saved wallet) and starts the node before the activity launches. */
class PhoneRule(private val lock: Boolean = true, private val wallet: Boolean = true) : ExternalResource() {
    /**
     * This is set in before(), and reading it earlier throws.
     */
    lateinit var node: ChainNode
    override fun before() {
        node = World.node()
        Phone.screenLock(lock)
        // With wallet set to false, the app starts as on a phone with no wallet saved.
        if (wallet) World.saveWallet()
    }
    /**
     * Stopping the node frees port 18545 for the next test.
     */
    override fun after() = node.stop()
}

typealias Ui = AndroidComposeTestRule<*, MainActivity>

/**
 * MainActivity as Android starts it. Coroutines resume on the main thread after their IO, as on
 * Android's main dispatcher (the first createAndroidComposeRule resumes them on the IO thread).
 */
fun mainActivityRule() = createAndroidComposeRule<MainActivity>()

/** Taps the clickable node showing [text] (or an icon described so), scrolled into view first. */
fun Ui.tap(text: String, substring: Boolean = false) {
    // Matches by text or content description, and takes the first clickable match in semantics
    // tree order when several exist.
    val node = onAllNodes((hasText(text, substring) or hasContentDescription(text, substring)) and hasClickAction()).onFirst()
    // Scrolling fails for a node outside any scrollable container. That failure is ignored, and
    // the click goes ahead.
    runCatching { node.performScrollTo() }
    node.performClick()
    // Waiting for idle lets the click's recomposition settle before the next step.
    waitForIdle()
}

/** Waits for the app's network work to show [text]. */
fun Ui.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** The user presses back. */
fun Ui.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** The next activity the app asked Android to start. */
fun Ui.started(): Intent = shadowOf(activity).nextStartedActivity

/** The user answers the prompt that the last step raised. */
fun Ui.answer(ok: Boolean) { waitUntil(10_000) { Phone.prompting }; Phone.answer(ok); waitForIdle() }
