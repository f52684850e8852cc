/*
 * Defines two fixed action values, NewPlayer and FriendRequest, carrying no extra data.
 */
package de.ralvevel.android.features.players

enum class PlayersInitialAction {
    NewPlayer,
    FriendRequest,
}
