package org.dorrevel.wallet.wallet

/**
 * How the wallet key demands user authentication before it can be used.
 */
enum class AuthMode {
    /** per-use biometric or device credential, enforced on API 30+ */
    PER_USE_BIOMETRIC_OR_CREDENTIAL,

    /** biometric strength alone */
    PER_USE_BIOMETRIC,

    /** device lock within a short window */
    TIMED_CREDENTIAL
}
