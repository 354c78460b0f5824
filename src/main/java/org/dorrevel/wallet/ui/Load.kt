package org.dorrevel.wallet.ui

/** Loading, ready or failed state of a value. */
sealed interface Load<out T> {
    /**
     * Loading and Failed carry no value; as Load<Nothing> they fit any Load<T> through the out
     * variance.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val message: String) : Load<Nothing>
}
