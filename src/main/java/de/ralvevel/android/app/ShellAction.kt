package de.ralvevel.android.app

/**
 * None stands for no action; private, so only this file can use it.
 */
private enum class ShellAction {
    None,
    StartNight,
    AddPlayer,
    RequestFriend,
    OpenProfile,
}
