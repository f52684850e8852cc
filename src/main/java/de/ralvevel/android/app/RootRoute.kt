package de.ralvevel.android.app

/**
 * Top-level screens; CheckingSession is the default route in RalveVelUiState.
 */
enum class RootRoute {
    CheckingSession,
    ConnectionError,
    PublicLanding,
    TwoFactor,
    BiometricLock,
    EmailChangeConfirm,
    Authenticated,
}
