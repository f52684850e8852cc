package de.ralvevel.android.core.api

/** Categories of API request failures. */
enum class ApiFailureKind { Unauthorized, Forbidden, Client, Server, Network, Timeout, InvalidResponse }
