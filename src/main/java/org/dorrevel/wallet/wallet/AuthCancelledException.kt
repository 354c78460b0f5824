/*
 * Signals that the biometric or credential prompt ended in an error, carrying the system's error
 * text as the message.
 */
package org.dorrevel.wallet.wallet

class AuthCancelledException(message: String) : Exception(message)
