/*
 * Derives display names, role labels, search matches, status text and sort keys from game, session
 * and live-session models. The name getters for Game, SessionInfo and PlaySession share one
 * fallback order: display name, full name, custom name, base name, then the generic name only when
 * both catalog schema version and catalog name status are null, and finally the raw name.
 * Participant deduplication keeps only the first entry for each identity key.
 */
package de.ralvevel.android.core.model

fun DashboardLiveSession.isLeader(): Boolean = viewerRole == "leader"

// Drops duplicate participants, keyed by linked user, then e-mail, then name, then player id.
val DashboardLiveSession.normalizedParticipants: List<DashboardLiveParticipant>
    get() {
        // The set is created on every access, so duplicates are only detected within one
        // participant list.
        val seen = mutableSetOf<String>()
        return participants.filter { participant ->
            val key = participant.linkedUserId?.let { "u:$it" }
                ?: participant.email?.trim()?.lowercase()?.takeIf { it.isNotBlank() }?.let { "e:$it" }
                ?: participant.name.trim().lowercase().takeIf { it.isNotBlank() }?.let { "n:$it" }
                ?: "p:${participant.playerId}"
            seen.add(key)
        }
    }

/**
 * The reference title is used only when playfulReferenceNames is true and neither catalog field is
 * set. Blank values count as absent, and "Spiel" is returned when every candidate is null or
 * blank.
 */
fun DashboardLiveSession.displayGameName(playfulReferenceNames: Boolean = false): String =
    customName?.takeIf { it.isNotBlank() }
        ?: displayName?.takeIf { it.isNotBlank() }
        ?: referenceTitle?.takeIf { playfulReferenceNames && catalogSchemaVersion == null && catalogNameStatus == null && it.isNotBlank() }
        ?: genericName?.takeIf { catalogSchemaVersion == null && catalogNameStatus == null && it.isNotBlank() }
        ?: gameName?.takeIf { it.isNotBlank() }
        ?: "Spiel"

/**
 * Input is trimmed and lowercased first, so " Host " yields "Spielleitung". Unknown roles and null
 * return null.
 */
fun String?.viewerRoleLabel(): String? = when (this?.trim()?.lowercase()) {
    "leader", "host", "owner" -> "Spielleitung"
    "scorekeeper", "writer" -> "Punkteeingabe"
    "participant", "member" -> "Teilnehmer"
    "viewer", "guest" -> "Gast"
    else -> null
}

val Game.userDisplayName: String
    get() = displayName
        ?.takeIf { it.isNotBlank() }
        ?: fullDisplayName?.takeIf { it.isNotBlank() }
        ?: customName?.takeIf { it.isNotBlank() }
        ?: baseDisplayName?.takeIf { it.isNotBlank() }
        ?: genericName?.takeIf { catalogSchemaVersion == null && catalogNameStatus == null && it.isNotBlank() }
        ?: name

/**
 * Returns the reference title only for games with no catalog metadata or catalog key, and only
 * when it differs from userDisplayName ignoring case, so the same text is never shown twice.
 */
val Game.legacyReferenceTitle: String?
    get() = referenceTitle
        ?.takeIf { catalogSchemaVersion == null && catalogNameStatus == null && catalogKey.isNullOrBlank() && it.isNotBlank() && !it.equals(userDisplayName, ignoreCase = true) }

/**
 * A blank query matches every game. Null fields are dropped and the rest are joined with spaces
 * before one case-insensitive substring check, so a query can also match across the boundary of
 * two adjacent fields.
 */
fun Game.matchesSearch(query: String): Boolean {
    val normalized = query.trim()
    if (normalized.isBlank()) return true
    return listOfNotNull(
        userDisplayName,
        baseDisplayName, customName, genericName, referenceTitle, referenceDisplay, searchAliases.joinToString(" "), name,
        description, searchTerms, searchAliases.joinToString(" "), tags.joinToString(" "), category.name,
    ).joinToString(" ").contains(normalized, ignoreCase = true)
}

/**
 * A non-null statusLabel wins even if it is blank. An unknown or null status falls back to "Nicht
 * gemerkt".
 */
val Game.statusText: String
    get() = statusLabel ?: when (status) {
        "owned" -> "Habe ich"
        "wishlist" -> "Will ich"
        "hidden" -> "Ausgeblendet"
        else -> "Nicht gemerkt"
    }

/**
 * Unlike the Game version, the generic name is used here without checking catalog fields.
 */
val GameNightAwardGame.userDisplayName: String
    get() = displayName
        ?.takeIf { it.isNotBlank() }
        ?: customName?.takeIf { it.isNotBlank() }
        ?: genericName?.takeIf { it.isNotBlank() }
        ?: name

/**
 * The first non-null sheet in this order is returned, so categorySheet takes precedence over every
 * game-specific sheet. The result is null when none is set.
 */
val SessionDetailPayload.categoryScoreSheet: CategoryScoreSheet?
    get() = categorySheet
        ?: catanScoreSheet ?: carcassonneScoreSheet ?: ticketToRideScoreSheet ?: azulScoreSheet
        ?: sevenWondersDuelScoreSheet ?: wingspanScoreSheet ?: terraformingMarsScoreSheet ?: dominionScoreSheet
        ?: splendorScoreSheet ?: patchworkScoreSheet ?: dixitScoreSheet ?: qwirkleScoreSheet
        ?: kingdominoScoreSheet ?: jaipurScoreSheet ?: monopolyScoreSheet ?: scrabbleScoreSheet
        ?: cascadiaScoreSheet ?: everdellScoreSheet ?: rootScoreSheet ?: arkNovaScoreSheet
        ?: heatScoreSheet ?: sushiGoScoreSheet ?: quacksalberScoreSheet ?: bohnanzaScoreSheet
        ?: elDoradoScoreSheet ?: unoScoreSheet ?: skipBoScoreSheet ?: loveLetterScoreSheet
        ?: explodingKittensScoreSheet ?: pandemicScoreSheet ?: theCrewScoreSheet ?: codenamesScoreSheet
        ?: hanabiScoreSheet ?: tabuScoreSheet ?: activityScoreSheet ?: sequenceScoreSheet
        ?: mysteriumScoreSheet ?: cluedoScoreSheet ?: scotlandYardScoreSheet ?: micromacroScoreSheet
        ?: werwoelfeScoreSheet ?: phase10ScoreSheet ?: hitsterScoreSheet ?: dobbleScoreSheet
        ?: tacoReactionScoreSheet ?: theMindScoreSheet ?: skullKingScoreSheet ?: skyTeamScoreSheet
        ?: bombBustersScoreSheet ?: dorfromantikScoreSheet ?: sevenWondersScoreSheet ?: qwixxScoreSheet

val SessionInfo.userDisplayName: String
    get() = displayName
        ?.takeIf { it.isNotBlank() }
        ?: fullDisplayName?.takeIf { it.isNotBlank() }
        ?: customName?.takeIf { it.isNotBlank() }
        ?: baseDisplayName?.takeIf { it.isNotBlank() }
        ?: genericName?.takeIf { catalogSchemaVersion == null && catalogNameStatus == null && it.isNotBlank() }
        ?: gameName

val PlaySession.userDisplayName: String
    get() = displayName
        ?.takeIf { it.isNotBlank() }
        ?: fullDisplayName?.takeIf { it.isNotBlank() }
        ?: customName?.takeIf { it.isNotBlank() }
        ?: baseDisplayName?.takeIf { it.isNotBlank() }
        ?: genericName?.takeIf { catalogSchemaVersion == null && catalogNameStatus == null && it.isNotBlank() }
        ?: gameName

/**
 * The session is marked active. Night id, title, player count and viewer role come from gameNight;
 * every other field is copied from the started session.
 */
fun StartedSession.toPlaySession(gameNight: GameNight): PlaySession = PlaySession(
    id = id,
    gameId = gameId,
    gameName = gameName,
    genericName = genericName,
    referenceTitle = referenceTitle,
    referenceDisplay = referenceDisplay,
    customName = customName,
    baseDisplayName = baseDisplayName,
    displayName = displayName,
    fullDisplayName = fullDisplayName,
    canonicalSlug = canonicalSlug,
    catalogKey = catalogKey,
    catalogSchemaVersion = catalogSchemaVersion,
    catalogNameStatus = catalogNameStatus,
    gameNightId = gameNight.id,
    gameNightTitle = gameNight.title,
    sessionCode = sessionCode,
    active = true,
    playersCount = gameNight.playersCount,
    viewerRole = gameNight.viewerRole,
    url = url,
)

/**
 * Prefers endedAt, then startedAt, then sessionCode. Sorting compares the chosen strings as text,
 * even when different sessions supply different kinds of value.
 */
val PlaySession.historySortKey: String
    get() = endedAt ?: startedAt ?: sessionCode
