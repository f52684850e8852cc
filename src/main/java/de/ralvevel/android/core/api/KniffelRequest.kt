package de.ralvevel.android.core.api

val kniffelRequestHeaders: Map<String, String> = mapOf(
    "X-Ralvevel-Request" to "kniffel-turns-v1",
)
