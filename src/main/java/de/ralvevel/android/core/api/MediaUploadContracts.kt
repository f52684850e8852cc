/*
 * Holds the upload targets used by RalveVelApi: the own profile image, and images for a player or
 * a team. The player and team targets carry their id as an extra form field.
 */
package de.ralvevel.android.core.api

object MediaUploadContracts {
    val profile: MediaUploadContract = MediaUploadContract(
        path = "api/v1/me/avatar.php",
        fields = emptyMap(),
        fileField = "profile_image",
        fileNameStem = "avatar",
    )

    fun player(playerId: Int): MediaUploadContract = MediaUploadContract(
        path = "api/v1/players/avatar.php",
        fields = mapOf("player_id" to playerId.toString()),
        fileField = "player_image",
        fileNameStem = "player-avatar",
    )

    /**
     * The team image goes to the teams endpoint itself, not to an avatar path.
     */
    fun team(teamId: Int): MediaUploadContract = MediaUploadContract(
        path = "api/v1/teams.php",
        fields = mapOf("team_id" to teamId.toString()),
        fileField = "team_image",
        fileNameStem = "team",
    )
}
