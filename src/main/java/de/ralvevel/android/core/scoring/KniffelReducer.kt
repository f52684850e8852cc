/*
 * Scores Kniffel dice turns and rebuilds a whole game state by replaying its turn list from the
 * start. Each scoring request goes through regular for the raw category value, then evaluate adds
 * the open-field, eligibility, cross and repeat five-of-a-kind rules. replay walks the turns in
 * seat order, checks each recorded turn against a fresh evaluation, and derives fields, totals,
 * standings, next turn and winners. append and undo never edit a state directly; they build a new
 * turn list and call replay, so every state they return has passed the same checks as validate.
 */
package de.ralvevel.android.core.scoring

import de.ralvevel.android.core.model.KniffelCategory
import de.ralvevel.android.core.model.KniffelField
import de.ralvevel.android.core.model.KniffelFieldStatus
import de.ralvevel.android.core.model.KniffelFinish
import de.ralvevel.android.core.model.KniffelMode
import de.ralvevel.android.core.model.KniffelNextTurn
import de.ralvevel.android.core.model.KniffelPlayer
import de.ralvevel.android.core.model.KniffelStanding
import de.ralvevel.android.core.model.KniffelState
import de.ralvevel.android.core.model.KniffelTotals
import de.ralvevel.android.core.model.KniffelTurn

object KniffelReducer {
    // Highest field points per category, indexed by category ordinal; awarded for a repeated five of a kind.
    private val maxima = listOf(5, 10, 15, 20, 25, 30, 30, 30, 25, 30, 40, 50, 30)

    /**
     * Every rule check in this object fails through here, turning a false condition into a
     * KniffelViolation that carries the given code.
     */
    private fun guard(valid: Boolean, code: String) {
        if (!valid) {
            throw KniffelViolation(code)
        }
    }

    /**
     * Raw category score for exactly five dice of 1..6, ignoring whether the field is open. counts
     * holds the face frequencies in ascending order, so counts.last() is the largest group; for
     * example, [2,2,3,3,3] gives counts [2,3], which is a full house worth 25.
     */
    fun regular(dice: List<Int>, category: KniffelCategory): Int {
        guard(dice.size == 5 && dice.all { it in 1..6 }, "INVALID_REQUEST")
        val counts = dice.groupingBy { it }.eachCount().values.sorted()
        val distinct = dice.toSet()
        // The first six categories are the upper section: count of the matching face times the face value.
        if (category.ordinal < 6) {
            return dice.count { it == category.ordinal + 1 } * (category.ordinal + 1)
        }
        return when (category) {
            KniffelCategory.three_kind -> if (counts.last() >= 3) dice.sum() else 0
            KniffelCategory.four_kind -> if (counts.last() >= 4) dice.sum() else 0
            KniffelCategory.full_house -> if (counts == listOf(2, 3)) 25 else 0
            // Needs four consecutive faces starting at 1, 2 or 3; for example, [1,3,4,5,6] passes
            // with start 3.
            KniffelCategory.small_straight -> if ((1..3).any { start -> (start..start + 3).all(distinct::contains) }) 30 else 0
            KniffelCategory.large_straight -> if (distinct == (1..5).toSet() || distinct == (2..6).toSet()) 40 else 0
            KniffelCategory.kniffel -> if (counts.last() == 5) 50 else 0
            KniffelCategory.chance -> dice.sum()
            else -> error("unreachable")
        }
    }

    /**
     * The first regular call only validates the dice, and the chosen field must still be open. A
     * repeat means the player already has a five of a kind and rolls another; it makes every open
     * field eligible and pays the category maximum plus a 50 bonus. For example, a second run of
     * sixes put into chance gives 30 field points and 50 bonus.
     */
    fun evaluate(dice: List<Int>, category: KniffelCategory, mode: KniffelMode, fiveKindBefore: Int, open: List<KniffelCategory>): KniffelValue {
        regular(dice, category)
        guard(category in open, "CATEGORY_FILLED")
        val repeat = fiveKindBefore >= 1 && dice.distinct().size == 1
        val eligible = open.filter { repeat || regular(dice, it) > 0 }
        if (mode == KniffelMode.cross) {
            // Crossing out is allowed only when no open field would score, and it always records
            // zero.
            guard(eligible.isEmpty(), "CROSS_NOT_ALLOWED")
            return KniffelValue(0, 0)
        }
        guard(category in eligible, "CATEGORY_NOT_ELIGIBLE")
        return KniffelValue(if (repeat) maxima[category.ordinal] else regular(dice, category), if (repeat) 50 else 0)
    }

    /**
     * ids fix the seat order, so turn i belongs to seat i mod player count and carries a 1-based
     * turnIndex and roundNumber. With 3 players, the fifth turn (index 4) is seat 1, turnIndex 5,
     * round 2.
     */
    fun replay(ids: List<Long>, turns: List<KniffelTurn>, revision: String): KniffelState {
        guard(ids.size in 2..8 && ids.distinct().size == ids.size && ids.all { it in 1..9007199254740991L } && revision.isNotBlank() && revision.length <= 256, "STATE_INCONSISTENT")
        guard(turns.size <= ids.size * 13 && turns.map { it.turnId }.distinct().size == turns.size, "STATE_INCONSISTENT")
        // Each player starts with one open field per category, held at the list position equal to
        // the category ordinal, so a field is replaced by writing at its ordinal.
        val fields = ids.associateWith { KniffelCategory.entries.map { category -> KniffelField(category) }.toMutableList() }
        val fiveKinds = ids.associateWith { 0 }.toMutableMap()
        val repeatTotals = ids.associateWith { 0 }.toMutableMap()
        turns.forEachIndexed { index, turn ->
            guard(turn.playerId == ids[index % ids.size] && turn.turnIndex == index + 1 && turn.roundNumber == index / ids.size + 1 && turn.turnId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")), "STATE_INCONSISTENT")
            val playerFields = fields.getValue(turn.playerId)
            val value = evaluate(turn.dice, turn.category, turn.mode, fiveKinds.getValue(turn.playerId), playerFields.filter { it.status == KniffelFieldStatus.open }.map { it.category })
            val fiveKind = turn.dice.distinct().size == 1
            // Recorded values must equal a fresh evaluation, and dice must be stored sorted, so an
            // altered or reordered turn fails the replay.
            guard(turn.fieldPoints == value.fieldPoints && turn.repeatBonus == value.repeatBonus && turn.fiveKind == fiveKind && turn.dice == turn.dice.sorted(), "STATE_INCONSISTENT")
            playerFields[turn.category.ordinal] = KniffelField(turn.category, if (turn.mode == KniffelMode.cross) KniffelFieldStatus.crossed else KniffelFieldStatus.scored, value.fieldPoints, turn.turnId)
            // Every five of a kind counts toward later repeats, whichever category or mode it went
            // into.
            fiveKinds[turn.playerId] = fiveKinds.getValue(turn.playerId) + if (fiveKind) 1 else 0
            repeatTotals[turn.playerId] = repeatTotals.getValue(turn.playerId) + value.repeatBonus
        }
        val players = ids.map { playerId ->
            val playerFields = fields.getValue(playerId).toList()
            val upper = playerFields.take(6).sumOf { it.points ?: 0 }
            val lower = playerFields.drop(6).sumOf { it.points ?: 0 }
            val filled = playerFields.count { it.status != KniffelFieldStatus.open }
            val fiveKindCount = fiveKinds.getValue(playerId)
            val repeat = repeatTotals.getValue(playerId)
            val bonus = upperBonus(upper)
            KniffelPlayer(playerId, filled, fiveKindCount, playerFields, KniffelTotals(upper, bonus, lower, repeat, bonus + upper + lower + repeat))
        }
        val standings = players.sortedByDescending { it.totals.total }.map { player ->
            KniffelStanding(player.playerId, player.totals.total, 1 + players.count { it.totals.total > player.totals.total })
        }
        val finished = turns.size == ids.size * 13
        val nextPlayer = if (finished) null else KniffelNextTurn(ids[turns.size % ids.size], turns.size / ids.size + 1)
        val winners = if (finished) standings.filter { it.rank == 1 }.map { it.playerId } else emptyList()
        // winnerId is set only for a single winner; ties leave it null and list everyone in
        // winnerIds.
        return KniffelState(participantIds = ids, finishState = if (finished) KniffelFinish.finished else KniffelFinish.playing, nextTurn = nextPlayer, players = players, turns = turns, standings = standings, winnerId = winners.singleOrNull(), winnerIds = winners, revision = revision)
    }

    /**
     * Rejects any state that differs from what replay derives from the state's own participants,
     * turns and revision.
     */
    fun validate(state: KniffelState) {
        guard(state == replay(state.participantIds, state.turns, state.revision), "STATE_INCONSISTENT")
    }

    /**
     * Checks the session, membership and turn order, then builds the turn with sorted dice and
     * recomputed values. The extended list is replayed under the new revision, and the turnId
     * format is checked there.
     */
    fun append(state: KniffelState, playerId: Long, dice: List<Int>, category: KniffelCategory, mode: KniffelMode, turnId: String, revision: String): KniffelState {
        guard(state.finishState == KniffelFinish.playing, "SESSION_FINISHED")
        guard(playerId in state.participantIds, "PLAYER_NOT_IN_SESSION")
        guard(state.nextTurn?.playerId == playerId, "NOT_YOUR_TURN")
        val player = state.players.first { it.playerId == playerId }
        val value = evaluate(dice, category, mode, player.fiveKindCount, player.fields.filter { it.status == KniffelFieldStatus.open }.map { it.category })
        val turn = KniffelTurn(turnId, state.turns.size + 1, state.turns.size / state.participantIds.size + 1, playerId, dice.sorted(), category, mode, value.fieldPoints, value.repeatBonus, dice.distinct().size == 1)
        return replay(state.participantIds, state.turns + turn, revision)
    }

    /**
     * Only the latest turn can be removed, named by its turnId; the remaining turns are replayed.
     */
    fun undo(state: KniffelState, turnId: String, revision: String): KniffelState {
        guard(state.turns.isNotEmpty(), "NOTHING_TO_UNDO")
        guard(state.turns.last().turnId == turnId, "UNDO_NOT_LAST")
        return replay(state.participantIds, state.turns.dropLast(1), revision)
    }

    /**
     * For example, three of each face in the upper section gives 3+6+9+12+15+18 = 63, which earns
     * 35.
     */
    fun upperBonus(upper: Int): Int = if (upper >= 63) 35 else 0
}
