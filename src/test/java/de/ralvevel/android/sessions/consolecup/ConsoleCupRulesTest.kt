/*
 * Unit tests for the Console Cup rules, with no UI. One capabilities object and one open
 * two-player cup payload are built once. Copies of them then check supportsConsoleCup, race
 * parsing with consoleCupScores, request bodies from consoleCupRequest, the draft store kept per
 * scope, and ConsoleCupController's status after a failed and a successful load. Each store test
 * uses its own fresh temporary directory, so drafts don't carry over between tests.
 */
package de.ralvevel.android.sessions.consolecup

import de.ralvevel.android.core.api.consoleCupRequest
import de.ralvevel.android.core.model.ConsoleCupCapabilities
import de.ralvevel.android.core.model.ConsoleCupStanding
import de.ralvevel.android.core.model.ConsoleCupState
import de.ralvevel.android.core.model.ScoreProfileMeta
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionInfo
import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.model.SessionScoreContract
import de.ralvevel.android.core.scoring.ConsoleCupDraftStore
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.core.scoring.StoredConsoleCupDraft
import de.ralvevel.android.core.scoring.consoleCupScores
import de.ralvevel.android.core.scoring.supportsConsoleCup
import de.ralvevel.android.features.sessions.ConsoleCupController
import de.ralvevel.android.features.sessions.ConsoleCupGateway
import de.ralvevel.android.features.sessions.CupStatus
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules the Console Cup screen (S8) rests on: which sessions it may write, what a race entry may hold, the write
// body it sends, and the local draft store.
class ConsoleCupRulesTest {
    /**
     * The capabilities are passed by position. Only roundLimitPresets is named below, where
     * reordering that list alone makes the session unsupported.
     */
    private val capabilities = ConsoleCupCapabilities(
        1, 0, 9999, 2, 16, false, "displayed_per_race_points", "cup", "race", "competition_1_1_3", true,
        "replace_latest_same_id", "journal_and_reopen", false, false, true, 1, 99, true, listOf(4, 8, 12, 24),
    )
    /**
     * A supported cup: active, writable, console medium, matching contract and profile, two
     * players each with a standing, and finish state open.
     */
    private val cup = SessionDetailPayload(
        session = SessionInfo(
            id = 9, gameId = 1, gameName = "Kart", gameNightId = 2, gameNightTitle = "Friday", sessionCode = "K9",
            active = true, canWrite = true, scoreProfile = "console_race_cup_v1", playMedium = "console",
        ),
        scoreContract = SessionScoreContract("r1", "console_race_cup_v1"),
        scoreProfile = ScoreProfileMeta(profile = "console_race_cup_v1", nativeInput = true, consoleCup = capabilities),
        players = listOf(SessionPlayer(3, "Ada"), SessionPlayer(4, "Bo")),
        consoleCup = ConsoleCupState(1, 4, "open", listOf(ConsoleCupStanding(3, 0, 1), ConsoleCupStanding(4, 0, 1))),
    )

    @Test
    fun onlyAnExactConsoleCupSessionIsWrittenHere() {
        assertTrue(cup.supportsConsoleCup())
        // Each copy changes one thing and must be refused. The changes are table medium, team
        // game, empty contract, reordered presets, fewer standings than players, a finish state
        // other than open, and a lone player even with a matching standing.
        val others = listOf(
            cup.copy(session = cup.session.copy(playMedium = "table")),
            cup.copy(session = cup.session.copy(isTeamGame = true)),
            cup.copy(scoreContract = SessionScoreContract("")),
            cup.copy(scoreProfile = cup.scoreProfile.copy(consoleCup = capabilities.copy(roundLimitPresets = listOf(8, 4, 12, 24)))),
            cup.copy(consoleCup = cup.consoleCup!!.copy(standings = cup.consoleCup!!.standings.take(1))),
            cup.copy(consoleCup = cup.consoleCup!!.copy(finishState = "paused")),
            cup.copy(players = cup.players.take(1), consoleCup = cup.consoleCup!!.copy(standings = cup.consoleCup!!.standings.take(1))),
        )
        others.forEach { assertFalse(it.supportsConsoleCup()) }
    }

    @Test
    fun raceEntryNeedsDigitsWithinTheLimitsForEveryPlayer() {
        // Scores parse to ints keyed by player id when every cup player has plain digits within
        // the limits; for example, 15 and 0 pass.
        assertEquals(mapOf(3 to 15, 4 to 0), consoleCupScores(mapOf(3 to "15", 4 to "0"), listOf(3, 4), capabilities))
        // Any fault gives null for the whole entry, never a partial map. The faults are a missing
        // or empty value, a sign, a leading space, 10000, or a player outside the cup.
        listOf(
            mapOf(3 to "15"), // a player without points
            mapOf(3 to "15", 4 to ""),
            mapOf(3 to "-3", 4 to "0"),
            mapOf(3 to " 5", 4 to "0"),
            mapOf(3 to "10000", 4 to "0"),
            mapOf(3 to "15", 4 to "0", 5 to "1"), // a player not in the cup
        ).forEach { assertNull(consoleCupScores(it, listOf(3, 4), capabilities)) }
    }

    @Test
    fun writeBodyCarriesRoundAndScoresExactlyForTheirActions() {
        // Scores go out as a JSON object keyed by the player id as text, next to the expected
        // revision.
        val add = consoleCupRequest(9, "r1", "add_round", null, mapOf(3 to 15, 4 to 0))
        assertEquals(JsonPrimitive(15), add.getValue("scores").jsonObject["3"])
        assertEquals(JsonPrimitive("r1"), add["expected_revision"])
        assertEquals(JsonPrimitive(7), consoleCupRequest(9, "r1", "delete_round", 7, null)["round_id"])
        // Each call must throw IllegalArgumentException: update_round with a null round id, end
        // carrying scores, end with an empty revision, and add_round with scores for only one of
        // two players.
        listOf<() -> Unit>(
            { consoleCupRequest(9, "r1", "update_round", null, mapOf(3 to 1, 4 to 2)) },
            { consoleCupRequest(9, "r1", "end", null, mapOf(3 to 1, 4 to 2)) },
            { consoleCupRequest(9, "", "end", null, null) },
            { consoleCupRequest(9, "r1", "add_round", null, mapOf(3 to 1)) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun draftStoreKeepsOneDraftPerScopeAndRemovesAnAccountsDrafts() {
        val store = ConsoleCupDraftStore(Files.createTempDirectory("cup").toFile())
        // The scope is normalised: an upper-case scheme and host, the explicit default port and a
        // trailing slash still load as the plain https origin used later.
        val mine = PhaseDraftScope.create("HTTPS://Example.org:443/", 5, 9)
        val other = PhaseDraftScope.create("https://example.org", 6, 9)
        val draft = StoredConsoleCupDraft(mine, mapOf(3 to "12"), null, "r1", false, cup)
        store.save(draft)
        // A second, blocked draft for another account in the same session.
        store.save(StoredConsoleCupDraft(other, revision = "r1", blocked = true, snapshot = cup))
        assertEquals(draft, store.load(PhaseDraftScope.create("https://example.org", 5, 9)))
        // Changing the last argument gives a separate scope that has no draft.
        assertNull(store.load(PhaseDraftScope.create("https://example.org", 5, 10)))
        // Drops only account 5's drafts for that origin; account 6's blocked draft stays.
        store.removeAccount("https://example.org/", 5)
        assertNull(store.load(mine))
        assertEquals(true, store.load(other)?.blocked)
    }

    @Test
    fun aDraftBlockedWhileOfflineIsWritableAgainOnceALaterLoadReachesTheServer() = runBlocking {
        val store = ConsoleCupDraftStore(Files.createTempDirectory("cup").toFile())
        val scope = PhaseDraftScope.create("https://example.org", 5, 9)
        store.save(StoredConsoleCupDraft(scope, mapOf(3 to "12"), null, "r1", false, cup))
        // load and write both return the answer or throw whatever it throws.
        fun gateway(answer: () -> SessionDetailPayload) = object : ConsoleCupGateway {
            override suspend fun load() = answer()
            override suspend fun write(revision: String, action: String, roundId: Int?, scores: Map<Int, Int>?) = answer()
        }
        val offline = ConsoleCupController(cup, scope, store, gateway { throw IOException("offline") })
        // A load that fails on the connection leaves the controller offline and unable to write.
        offline.load()
        assertEquals(CupStatus.Offline, offline.status)
        assertFalse(offline.canWrite)
        // The screen is opened again with the server back: the draft is kept and can be saved.
        val online = ConsoleCupController(cup, scope, store, gateway { cup })
        online.load()
        assertEquals(CupStatus.Ready, online.status)
        // The points saved in the draft come back as the controller's draft record.
        assertEquals(mapOf(3 to "12"), online.record.draft)
    }
}
