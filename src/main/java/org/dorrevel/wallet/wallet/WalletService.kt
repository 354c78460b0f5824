package org.dorrevel.wallet.wallet

import androidx.fragment.app.FragmentActivity

import javax.crypto.Cipher

import org.dorrevel.wallet.data.ChainService
import org.dorrevel.wallet.data.LocalTxStore
import org.dorrevel.wallet.data.PreparedTx
import org.dorrevel.wallet.data.TxRecord
import org.dorrevel.wallet.data.TxStatus

/**
 * Orchestrates unlock -> key decrypt -> sign -> broadcast -> local record.
 */
class WalletService(
    private val chain: ChainService,
    private val vault: KeyVault,
    private val localTxs: LocalTxStore,
) {
    val address: String? get() = vault.address

    /** Encrypt + store a private key after the user unlocks the vault cipher. */
    suspend fun saveKey(activity: FragmentActivity, privateKey: ByteArray) {
        // A fresh mode is chosen on save; later unlocks read it back via authMode.
        val mode = vault.chooseAuthMode()
        val address = WalletKeys.addressOf(privateKey)
        // The cipher is built inside unlock so the prompt authorizes that exact cipher.
        val cipher = Authenticator.unlock(activity, mode, "Protect your wallet",
            "Confirm to encrypt your key on this device") { vault.newEncryptCipher(mode) }
        vault.store(cipher, privateKey, address)
    }

    /** Unlock -> decrypt key -> sign -> broadcast -> record pending. Returns the hash. */
    suspend fun signAndSend(activity: FragmentActivity, tx: PreparedTx, record: (String) -> TxRecord, promptSubtitle: String): String {
        val mode = vault.authMode
        val cipher = Authenticator.unlock(activity, mode, "Confirm transaction", promptSubtitle) { vault.decryptCipher() }
        val key = vault.decrypt(cipher)
        // Zeroing runs even if signing throws; broadcast needs only the signed bytes.
        val rawTx = try {
            WalletKeys.sign(tx.raw, chain.config.chainId, key)
        } finally {
            key.fill(0) // minimize plaintext key life
        }
        val hash = chain.rpc.sendRawTransaction(rawTx)
        // Recorded only after broadcast returns a hash, with status forced to PENDING.
        localTxs.upsert(record(hash).copy(status = TxStatus.PENDING))
        return hash
    }

    /**
     * Clears the stored key and the local transaction history together.
     */
    fun wipe() {
        vault.wipe()
        localTxs.clear()
    }
}
