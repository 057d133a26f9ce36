/*
 * Seven named states; the enum itself encodes no transitions between them.
 */
package com.galvevik.vera.mtrxwrapper

enum class State {
    IDLE,
    ONGOING,
    WAIT_MANUAL_PASSPHRASE_VERIFICATION,
    WAIT_MANUAL_PASSPHRASE_SETUP,
    LOADING_CRYPTO_KEYS,
    ERROR,
    READY
}
