/*
 * Tests KniffelReducer directly. regular scores one field from five dice, evaluate applies field
 * eligibility, the repeated-Kniffel bonus and cross-out rules, and replay, append and undo build
 * and change a whole game state. Refusals surface as KniffelViolation codes. The last test wires a
 * KniffelController to a KniffelDraftStore in a temporary directory and to a gateway that only
 * loads. It then corrupts and swaps the stored draft file to check the recovery path and the
 * store's scope check.
 */
package de.ralvevel.android.sessions.kniffel

import de.ralvevel.android.core.api.KniffelRequest
import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.model.KniffelProfile
import de.ralvevel.android.core.model.ScoreProfileMeta
import de.ralvevel.android.core.model.SessionDetailPayload
import de.ralvevel.android.core.model.SessionInfo
import de.ralvevel.android.core.model.SessionPlayer
import de.ralvevel.android.core.model.SessionScoreContract
import de.ralvevel.android.core.scoring.KniffelDraftStore
import de.ralvevel.android.core.scoring.KniffelReducer
import de.ralvevel.android.core.scoring.KniffelValue
import de.ralvevel.android.core.scoring.KniffelViolation
import de.ralvevel.android.core.scoring.PhaseDraftScope
import de.ralvevel.android.features.sessions.KniffelController
import de.ralvevel.android.features.sessions.KniffelGateway
import de.ralvevel.android.features.sessions.KniffelStatus
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the Kniffel screen (S5) rests on: the scoring table, the Kniffel bonus and cross-out rules of
// KniffelReducer, totals with the upper bonus, and the recovery of an unreadable local draft. The controller keeps its
// record in Compose state, which needs the Android classes of the Robolectric sandbox.
@RunWith(RobolectricTestRunner::class)
class KniffelRulesTest {
    /**
     * Fails unless block throws a KniffelViolation, and returns that violation's code for
     * comparison.
     */
    private fun code(block: () -> Unit) = assertThrows(KniffelViolation::class.java, block).code

    @Test
    fun fullHouseAndStraightsScoreOnlyTheirPattern() {
        assertEquals(25, KniffelReducer.regular(listOf(3, 2, 3, 2, 3), KniffelCategory.full_house))
        // Five of a kind is not a full house.
        assertEquals(0, KniffelReducer.regular(listOf(4, 4, 4, 4, 4), KniffelCategory.full_house))
        // 6, 4, 3, 5, 3 holds the run 3 to 6 out of order, so it is a small straight; 1, 2, 3, 5,
        // 6 has no run of four.
        assertEquals(30, KniffelReducer.regular(listOf(6, 4, 3, 5, 3), KniffelCategory.small_straight))
        assertEquals(0, KniffelReducer.regular(listOf(1, 2, 3, 5, 6), KniffelCategory.small_straight))
        assertEquals(40, KniffelReducer.regular(listOf(2, 3, 4, 5, 6), KniffelCategory.large_straight))
        assertEquals(0, KniffelReducer.regular(listOf(1, 2, 3, 4, 6), KniffelCategory.large_straight))
        // Three of a kind scores all five dice, 5 + 5 + 5 + 1 + 3 = 19, while fives counts only
        // the three 5s, giving 15.
        assertEquals(19, KniffelReducer.regular(listOf(5, 5, 5, 1, 3), KniffelCategory.three_kind))
        assertEquals(0, KniffelReducer.regular(listOf(5, 5, 1, 1, 3), KniffelCategory.four_kind))
        assertEquals(15, KniffelReducer.regular(listOf(5, 5, 5, 1, 3), KniffelCategory.fives))
        // A face of 7 is refused as a bad request before any field is scored.
        assertEquals("INVALID_REQUEST", code { KniffelReducer.regular(listOf(7, 1, 1, 1, 1), KniffelCategory.chance) })
    }

    @Test
    fun repeatedKniffelScoresAnyOpenFieldAtItsMaximumPlusBonus() {
        val open = listOf(KniffelCategory.ones, KniffelCategory.chance)
        // The first five of a kind is an ordinary roll: nothing matches "ones".
        assertEquals("CATEGORY_NOT_ELIGIBLE", code { KniffelReducer.evaluate(List(5) { 3 }, KniffelCategory.ones, KniffelMode.score, 0, open) })
        // With 1 as the fourth argument, the same roll fills ones at its maximum, 5 × 1, plus the
        // 50 bonus.
        assertEquals(KniffelValue(5, 50), KniffelReducer.evaluate(List(5) { 3 }, KniffelCategory.ones, KniffelMode.score, 1, open))
        // Chance takes its maximum of 30, not the dice sum of 15.
        assertEquals(KniffelValue(30, 50), KniffelReducer.evaluate(List(5) { 3 }, KniffelCategory.chance, KniffelMode.score, 1, open))
        // kniffel is not in the open list, so it counts as filled.
        assertEquals("CATEGORY_FILLED", code { KniffelReducer.evaluate(List(5) { 3 }, KniffelCategory.kniffel, KniffelMode.score, 1, open) })
    }

    @Test
    fun crossingOutIsAllowedOnlyWhenNoOpenFieldScores() {
        val dice = listOf(1, 2, 3, 5, 6)
        // Chance is open and would score the 17 pips, so a cross-out is refused.
        assertEquals(
            "CROSS_NOT_ALLOWED",
            code { KniffelReducer.evaluate(dice, KniffelCategory.kniffel, KniffelMode.cross, 0, listOf(KniffelCategory.kniffel, KniffelCategory.chance)) },
        )
        // Neither kniffel nor full house scores with these dice, so the cross-out is allowed and
        // scores nothing.
        assertEquals(
            KniffelValue(0, 0),
            KniffelReducer.evaluate(dice, KniffelCategory.kniffel, KniffelMode.cross, 0, listOf(KniffelCategory.kniffel, KniffelCategory.full_house)),
        )
    }

    @Test
    fun upperSectionOfAtLeast63EarnsTheBonusAndTurnsFollowTheSeats() {
        var state = KniffelReducer.replay(listOf(1, 2), emptyList(), "r0")
        // Player 1 rolls four of each face (84 points), player 2 three of each (63 points, exactly the threshold).
        for (face in 1..6) {
            val category = KniffelCategory.entries[face - 1]
            // The odd die is never the face itself, so no roll is five of a kind: for face 1 it is
            // 2, otherwise 1.
            val other = if (face == 1) 2 else 1
            state = KniffelReducer.append(state, 1, listOf(face, face, face, face, other), category, KniffelMode.score, uuid(), "r")
            // Seat 1 has just played, so a second turn by it is refused before seat 2 moves.
            assertEquals("NOT_YOUR_TURN", code { KniffelReducer.append(state, 1, List(5) { face }, category, KniffelMode.score, uuid(), "r") })
            state = KniffelReducer.append(state, 2, listOf(face, face, face, other, other), category, KniffelMode.score, uuid(), "r")
        }
        val (first, second) = state.players
        assertEquals(84 to 35, first.totals.upper to first.totals.upperBonus)
        // 119 is 84 plus the 35 bonus; the odd dice never land in a field that counts them.
        assertEquals(119, first.totals.total)
        assertEquals(63 to 35, second.totals.upper to second.totals.upperBonus)
        // 62 is one below the 63 that player 2 reached, and it earns no bonus.
        assertEquals(0, KniffelReducer.upperBonus(62))
        assertEquals(listOf(1L, 2L), state.standings.map { it.playerId })
        // Six rounds of two turns each leave round 7 next.
        assertEquals(7, state.nextTurn!!.roundNumber)
        // Only the last turn can be undone.
        assertEquals("UNDO_NOT_LAST", code { KniffelReducer.undo(state, state.turns.first().turnId, "r2") })
        assertEquals(state.turns.dropLast(1), KniffelReducer.undo(state, state.turns.last().turnId, "r2").turns)
    }

    /**
     * runBlocking<Unit> fixes the return type to Unit, because the last expression yields an
     * assertThrows result and JUnit 4 needs a void test method.
     */
    @Test
    fun unreadableDraftIsDiscardedForAFreshOneFromTheServer() = runBlocking<Unit> {
        val payload = kniffelSession(7)
        val scope = PhaseDraftScope.create("https://scores.example/", 5, 7)
        val directory = Files.createTempDirectory("kniffel-drafts").toFile()
        val store = KniffelDraftStore(directory)
        val gateway = object : KniffelGateway {
            override suspend fun load() = payload
            override suspend fun write(request: KniffelRequest) = error("no writes here")
        }
        // A first controller's record gives the store exactly one file, which is then overwritten
        // with cut-off JSON.
        KniffelController(payload, scope, store, gateway).record.let(store::save)
        directory.listFiles()!!.single().writeText("{\"scope\":")

        val controller = KniffelController(payload, scope, store, gateway)
        controller.load()
        // A draft that cannot be parsed leaves the controller in StorageError instead of letting
        // load throw.
        assertEquals(KniffelStatus.StorageError, controller.status)
        controller.discardUnreadableDraft()
        assertEquals(KniffelStatus.Ready, controller.status)
        // The stored draft is now the fresh one built from the payload, which starts with player
        // 1.
        assertEquals(1L, store.load(scope)!!.draft.playerId)
        // A file whose content belongs to another account is refused, not handed out.
        val file = directory.listFiles()!!.single()
        // A different scope gives a second file. Copying its content under the first file's name
        // makes the stored scope differ from the one asked for, so load throws.
        store.save(controller.record.copy(scope = PhaseDraftScope.create("https://scores.example", 6, 7)))
        directory.listFiles()!!.single { it != file }.copyTo(file, overwrite = true)
        assertThrows(IllegalArgumentException::class.java) { store.load(scope) }
    }

    private fun uuid() = UUID.randomUUID().toString()

    private fun kniffelSession(id: Int) = SessionDetailPayload(
        session = SessionInfo(
            id = id, gameId = 1, gameName = "Kniffel", gameNightId = 2, gameNightTitle = "Friday", sessionCode = "K$id",
            active = true, canWrite = true, scoreProfile = KniffelProfile,
        ),
        scoreContract = SessionScoreContract("r1", KniffelProfile),
        scoreProfile = ScoreProfileMeta(profile = KniffelProfile, nativeInput = true),
        players = listOf(SessionPlayer(1, "Ann"), SessionPlayer(2, "Ben")),
        kniffel = KniffelReducer.replay(listOf(1, 2), emptyList(), "r1"),
    )
}
