/*
 * Robolectric UI tests for first run: creating a wallet with its word quiz, and importing one by
 * recovery phrase or private key. PhoneRule starts with a lock set and no wallet, and ui.answer
 * accepts or cancels the authentication prompt that comes before saving. Each test ends by
 * checking the vault and the address on screen.
 */
package org.dorrevel.wallet

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.dorrevel.wallet.chain.Address
import org.dorrevel.wallet.wallet.WalletKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Welcome, create and import, from MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule(order = 0) val phone = PhoneRule(lock = true, wallet = false)
    @get:Rule(order = 1) val ui = mainActivityRule()

    /**
     * Ticks each warning by part of its text, then accepts.
     */
    private fun acceptWarnings() {
        listOf("Never share", "We cannot recover", "Anyone who has it").forEach { ui.tap(it, substring = true) }
        ui.tap("I understand")
    }

    /**
     * Requiring a set-text action picks the editable field, not other nodes showing the same
     * label.
     */
    private fun field(label: String) = ui.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun createWalletQuizzesTheWordsAndSavesBehindThePrompt() {
        ui.onNodeWithText("Import existing wallet").assertIsEnabled()
        ui.tap("Create a new wallet")
        acceptWarnings()
        // Only whole texts shaped like "3. word" yield a word, so other nodes containing ". " drop
        // out when matchEntire fails.
        val words = ui.onAllNodesWithText(". ", substring = true).fetchSemanticsNodes()
            .mapNotNull { Regex("""\s*\d+\. (\w+)""").matchEntire(it.config[SemanticsProperties.Text].joinToString(""))?.groupValues?.get(1) }
        assertEquals(12, words.size)
        ui.tap("I've written it down")
        // The screen chooses which words to ask, so the test reads their numbers from the Word #
        // labels.
        val asked = ui.onAllNodesWithText("Word #", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString("").removePrefix("Word #").toInt() }
        asked.forEach { field("Word #$it").performTextReplacement("wrong") }
        ui.tap("Create wallet")
        ui.onNodeWithText("One or more words don't match", substring = true).assertExists()

        // Word numbers start at 1, hence words[it - 1].
        asked.forEach { field("Word #$it").performTextReplacement(words[it - 1]) }
        ui.tap("Create wallet")
        ui.answer(false)
        ui.onNodeWithText("Authentication cancelled — the wallet was not saved.").assertExists()
        // A cancelled prompt leaves no wallet, and Create wallet can be tapped again.
        assertFalse(ui.activity.container.vault.hasWallet)

        ui.tap("Create wallet")
        ui.answer(true)
        // The expected address is derived separately from the same words, so it checks the saved
        // key, not just the screen.
        val address = WalletKeys.addressOf(WalletKeys.privateKeyFromMnemonic(words.joinToString(" ")))
        assertEquals(address, ui.activity.container.wallet.address)
        ui.onNodeWithText(Address.short(address)).assertExists()
    }

    @Test
    fun importTakesAPhraseOrKeyAndRejectsInvalidInput() {
        ui.tap("Import existing wallet")
        acceptWarnings()
        // Replacing about with abandon gives a phrase that must be refused as a whole.
        field("Recovery phrase").performTextReplacement(World.PHRASE.replace("about", "abandon"))
        ui.tap("Import")
        ui.onNodeWithText("That isn't a valid recovery phrase", substring = true).assertExists()

        ui.tap("Private key")
        field("Private key").performTextReplacement("0x" + "0".repeat(64))
        ui.tap("Import")
        ui.onNodeWithText("That isn't a valid private key.").assertExists()
        // Neither failed import saved a wallet.
        assertFalse(ui.activity.container.vault.hasWallet)

        ui.tap("Recovery phrase")
        // An uppercase phrase still imports, so words are matched regardless of case.
        field("Recovery phrase").performTextReplacement(World.PHRASE.uppercase())
        ui.tap("Import")
        ui.answer(true)
        assertTrue(ui.activity.container.vault.hasWallet)
        ui.onNodeWithText(Address.short(World.ME)).assertExists()
    }
}
