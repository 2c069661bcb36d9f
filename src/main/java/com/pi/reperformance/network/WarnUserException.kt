package com.pi.reperformance.network

/**
 * An error whose message is meant for the user as it is; NetworkManager.getErrorMessage returns it.
 */
class WarnUserException(message: String) : RuntimeException(message)
