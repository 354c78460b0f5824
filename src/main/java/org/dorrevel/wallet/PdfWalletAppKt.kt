@file:JvmName("PdfWalletAppKt")

package org.dorrevel.wallet

import android.content.Context

/** The [AppContainer] backing the running app. */
val Context.container: AppContainer
    get() = (applicationContext as PdfWalletApp).container
