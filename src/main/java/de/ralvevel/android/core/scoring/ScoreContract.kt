/*
 * Pure scoring rules for a set of board and card games, kept apart from any storage or UI. Each
 * game's result function checks its inputs with require and throws IllegalArgumentException on bad
 * data. It then adds this round's scores to the caller's running totals using exact arithmetic,
 * decides whether the game has ended, and lists all tied winners in ascending id order. The object
 * keeps no state, so callers must pass the totals returned for one round back in as startingTotals
 * for the next. The Skyjo and Rummikub round-score helpers run the full result function from zero
 * totals and keep only the round part.
 */
package de.ralvevel.android.core.scoring

/**
 * Pure scoring and draft rules.
 * No Android or persistence dependencies.
 */
object ScoreContract {
    const val DRUIDS_VERSION = 1

    /** Profile ids that are scored natively. */
    val nativeProfiles = setOf(
        "flip7_standard_rounds_v1",
        "simple_points",
        "six_nimmt",
        "rummikub",
        "target_highest",
        "target_lowest",
        "category_sheet",
        "coop_counter",
        "fixed_rounds_highest",
        "druids",
        "wizard",
        "skyjo",
        "tichu_team_round",
        "catan_victory_points",
        "carcassonne_final_score",
        "ticket_to_ride_final_score",
        "azul_final_score",
        "seven_wonders_duel_final_score",
        "wingspan_final_score",
        "terraforming_mars_final_score",
        "dominion_victory_points",
        "splendor_prestige_points",
        "patchwork_final_score",
        "dixit_story_points",
        "qwirkle_line_points",
        "kingdomino_final_score",
        "jaipur_market_points",
        "monopoly_house_score",
        "scrabble_word_points",
        "cascadia_final_score",
        "everdell_final_score",
        "root_victory_points",
        "ark_nova_final_score",
        "heat_race_points",
        "sushi_go_round_points",
        "quacksalber_final_score",
        "bohnanza_coins",
        "el_dorado_race_points",
        "uno_card_points",
        "skip_bo_stack_points",
        "love_letter_tokens",
        "exploding_kittens_survival_points",
        "pandemic_outbreak_result",
        "the_crew_mission_result",
        "codenames_team_result",
        "hanabi_firework_result",
        "tabu_word_guessing_result",
        "activity_creative_result",
        "sequence_grid_result",
        "mysterium_vision_result",
        "cluedo_deduction_result",
        "scotland_yard_chase_result",
        "micromacro_case_result",
        "werwoelfe_role_result",
        "phase_10_phase_result",
        "hitster_music_timeline",
        "dobble_spot_match",
        "taco_reaction_penalty",
        "the_mind_level_result",
        "skull_king_bid_score",
        "sky_team_landing_result",
        "bomb_busters_defusal_result",
        "dorfromantik_campaign_score",
        "seven_wonders_final_score",
        "qwixx_cross_score",
    )

    /**
     * Result of one Rummikub round; totals are Long so long sessions cannot overflow Int, and
     * winnerIds stays empty until the game has ended.
     */
    data class RummikubResult(
        val roundScores: Map<Int, Int>,
        val totals: Map<Int, Long>,
        val ended: Boolean,
        val winnerIds: List<Int>,
    ) {
        // Computed once at construction from the list. As a body property it is left out of equals
        // and copy.
        val winnerId: Int? = winnerIds.firstOrNull()
    }

    /**
     * Six nimmt totals are plain Int, unlike the Long totals of the other games.
     */
    data class SixNimmtResult(
        val totals: Map<Int, Int>,
        val ended: Boolean,
        val winnerIds: List<Int>,
    ) {
        val winnerId: Int? = winnerIds.firstOrNull()
    }

    data class DruidsResult(
        val roundScores: Map<Int, Int>,
        val totals: Map<Int, Int>,
        val ended: Boolean,
        val winnerIds: List<Int>,
    ) {
        /**
         * Evaluated on each access, unlike the stored winnerId of the other result classes.
         */
        val winnerId: Int? get() = winnerIds.firstOrNull()
    }

    /**
     * isValid needs both the trick count to match the round's expected count and no player to be
     * outside the allowed range.
     */
    data class WizardValidation(
        val expectedTricks: Int,
        val enteredTricks: Int,
        val outOfRangePlayerIds: List<Int>,
    ) { val isValid: Boolean get() = expectedTricks == enteredTricks && outOfRangePlayerIds.isEmpty() }

    data class WizardResult(
        val roundScores: Map<Int, Int>,
        val totals: Map<Int, Long>,
        val ended: Boolean,
        val winnerIds: List<Int>,
    ) { val winnerId: Int? = winnerIds.firstOrNull() }

    data class SkyjoResult(
        val adjustedScores: Map<Int, Int>,
        val totals: Map<Int, Long>,
        val ended: Boolean,
        val winnerIds: List<Int>,
    ) { val winnerId: Int? = winnerIds.firstOrNull() }

    data class TichuResult(
        val roundScores: Map<Int, Int>,
        val totals: Map<Int, Long>,
        val ended: Boolean,
        val winnerIds: List<Int>,
    ) { val winnerId: Int? = winnerIds.firstOrNull() }

    enum class RankingDirection { HighestWins, LowestWins }

    /** Adds the round penalties; the game ends once a total reaches the limit and the lowest totals win. */
    fun sixNimmtResult(startingTotals: Map<Int, Int>, roundScores: Map<Int, Int>, limit: Int = 66): SixNimmtResult {
        // The limit must be positive, the same players must appear on both sides, and penalties
        // cannot be negative.
        require(limit > 0)
        require(startingTotals.keys == roundScores.keys)
        require(roundScores.values.all { it >= 0 })
        // requireNotNull cannot fail because the key sets were checked to be equal; addExact
        // throws ArithmeticException if an Int total would overflow.
        val totals = startingTotals.mapValues { (playerId, previous) ->
            Math.addExact(previous, requireNotNull(roundScores[playerId]))
        }
        // With the default limit, totals of 70 and 40 end the game and player 40's id wins; every
        // player tied on the lowest total is listed.
        val ended = totals.values.any { it >= limit }
        val winnerIds = if (ended) totals.values.min().let { lowest -> totals.filterValues { it == lowest }.keys.sorted() } else emptyList()
        return SixNimmtResult(totals, ended, winnerIds)
    }

    /**
     * Either mode field set to lowest_wins (case and spaces ignored) overrides the profile.
     * Otherwise only the three listed profiles rank low first, so " SKYJO " also gives LowestWins.
     */
    fun rankingDirection(profile: String, scoreMode: String?, scoreDirection: String?): RankingDirection {
        val normalized = profile.trim().lowercase()
        val explicit = listOfNotNull(scoreMode, scoreDirection).any { it.trim().lowercase() == "lowest_wins" }
        return if (explicit || normalized in setOf("six_nimmt", "target_lowest", "skyjo")) {
            RankingDirection.LowestWins
        } else {
            RankingDirection.HighestWins
        }
    }

    /**
     * Returns only an objective progress value. Profiles without a positive limit, lowest-wins sessions
     * and Phase 10 get no progress value.
     */
    fun sessionProgress(
        profile: String,
        scoreMode: String?,
        scoreDirection: String?,
        limitKind: String?,
        limit: Int?,
        completedRounds: Int,
        totals: List<Long>,
    ): Float? {
        // Phase 10 is excluded before the limit is even examined.
        if (profile == "phase_10_phase_result") return null
        if (limit == null || limit <= 0) return null
        // A round limit measures completed rounds, so 3 of 10 gives 0.3, and extra rounds are
        // clamped to 1.
        if (limitKind == "rounds") return (completedRounds.toFloat() / limit).coerceIn(0f, 1f)
        // For score limits on a lowest-wins game, reaching the limit means losing, so no progress
        // value is returned.
        if (rankingDirection(profile, scoreMode, scoreDirection) == RankingDirection.LowestWins) return null
        // An empty totals list has no leader and yields null; otherwise a leader at 120 against a
        // limit of 100 is clamped to 1.
        val highest = totals.maxOrNull() ?: return null
        return (highest.toFloat() / limit).coerceIn(0f, 1f)
    }

    /** Summary points of a round card; Rummikub shows the sum of the negative rest values, else the largest entry. */
    fun roundSummary(profile: String, points: List<Int>): Int = when (profile.trim().lowercase()) {
        "rummikub" -> points.filter { it < 0 }.sumOf { -it }.takeIf { it > 0 } ?: (points.maxOrNull() ?: 0).coerceAtLeast(0)
        "coop_counter" -> points.firstOrNull() ?: 0
        else -> points.sum()
    }

    /** Numeric round fields stay blankable: empty or whitespace-only is pending, other non-integer text is invalid. */
    fun hasInvalidIntegerDraft(values: Iterable<String>): Boolean =
        values.any { value -> value.trim().isNotEmpty() && value.trim().toIntOrNull() == null }

    /** Points of one category entry on a score sheet, depending on its input kind. */
    fun categoryPoints(inputKind: String, rawValue: Int, pointsPerUnit: Int?, fixedValue: Int?): Int {
        // A missing multiplier counts as 1 point per unit.
        val amount = pointsPerUnit ?: 1
        // Booleans give fixedValue, or else the multiplier, for any nonzero value. Count clamps
        // negative input to 0. Negative kinds always give zero or less, so negative_count with raw
        // -2 and 5 per unit gives -10. Unknown kinds fall back to the raw value floored at zero.
        return when (inputKind) {
            "boolean", "checkbox" -> if (rawValue == 0) 0 else fixedValue ?: amount
            "count" -> rawValue.coerceAtLeast(0) * amount
            "negative_count" -> -kotlin.math.abs(rawValue * amount)
            "signed_points" -> rawValue
            "negative_points" -> -kotlin.math.abs(rawValue)
            else -> rawValue.coerceAtLeast(0)
        }
    }

    /**
     * A bid of 2 that is met gives 40 points; a bid of 3 with 1 trick gives -20.
     */
    fun wizardPoints(bid: Int, tricks: Int): Int =
        if (bid == tricks) 10 * tricks + 20 else -10 * kotlin.math.abs(bid - tricks)

    /** Number of rounds in a Wizard game by player count; null for unsupported counts. */
    fun wizardMaximumRounds(playerCount: Int): Int? = when (playerCount) {
        // Each supported player count multiplied by its round count gives 60.
        3 -> 20
        4 -> 15
        5 -> 12
        6 -> 10
        else -> null
    }

    /** Checks a Wizard round entry without throwing. */
    fun validateWizardRound(
        roundNumber: Int,
        bids: Map<Int, Int>,
        tricks: Map<Int, Int>,
    ): WizardValidation {
        // Round numbers below 1 are treated as round 1, so the expected trick count is never zero
        // or negative.
        val expected = roundNumber.coerceAtLeast(1)
        // Ids come from both maps, so a player missing from one map is checked with 0 in its place
        // rather than skipped.
        val outOfRange = (bids.keys + tricks.keys).mapNotNull { playerId ->
            val bid = bids[playerId] ?: 0
            val trick = tricks[playerId] ?: 0
            playerId.takeIf { bid !in 0..expected || trick !in 0..expected }
        }.sorted()
        // Negative trick entries add nothing to the sum but still flag the player. In round 3,
        // tricks of 2 and 2 give 4 entered against 3 expected, which is invalid.
        return WizardValidation(expected, tricks.values.sumOf { it.coerceAtLeast(0) }, outOfRange)
    }

    fun wizardResult(
        startingTotals: Map<Int, Long>,
        roundNumber: Int,
        bids: Map<Int, Int>,
        tricks: Map<Int, Int>,
    ): WizardResult {
        // Unlike validateWizardRound, these checks throw, so callers should validate entries
        // before calling.
        require(startingTotals.size in 3..6)
        require(startingTotals.keys.all { it > 0 })
        // Incoming totals must fit in Int even though they are stored as Long.
        require(startingTotals.values.all { it in -2_147_483_648L until 2_147_483_648L })
        require(bids.keys == startingTotals.keys && tricks.keys == startingTotals.keys)
        val maximum = requireNotNull(wizardMaximumRounds(startingTotals.size))
        require(roundNumber in 1..maximum)
        require(bids.values.all { it in 0..roundNumber })
        require(tricks.values.all { it in 0..roundNumber })
        // Every trick of the round must be assigned exactly once.
        require(tricks.values.sumOf { it.toLong() } == roundNumber.toLong())
        val roundScores = startingTotals.keys.associateWith { playerId ->
            wizardPoints(requireNotNull(bids[playerId]), requireNotNull(tricks[playerId]))
        }
        val totals = startingTotals.mapValues { (playerId, previous) ->
            val total = Math.addExact(previous, requireNotNull(roundScores[playerId]).toLong())
            // The running total must also stay in Int range after this round is added.
            require(total in -2_147_483_648L until 2_147_483_648L)
            total
        }
        // Wizard ends only on the last round for the player count, whatever the scores.
        val ended = roundNumber == maximum
        // maxOrNull cannot be null because there are at least three players; all players tied on
        // the top total win.
        val winnerIds = if (ended) requireNotNull(totals.values.maxOrNull()).let { best -> totals.filterValues { it == best }.keys.sorted() } else emptyList()
        return WizardResult(roundScores, totals, ended, winnerIds)
    }

    /** Adjusted round scores computed from a starting score of zero; returns the raw scores when they fail validation. */
    fun skyjoAdjustedRoundScores(rawScores: Map<Int, Int>, finisherId: Int): Map<Int, Int> = runCatching {
        // Starting from zero makes the adjusted scores depend only on this round. Any failed
        // requirement makes the function return the raw map unchanged instead of throwing.
        skyjoResult(rawScores.keys.associateWith { 0L }, rawScores, finisherId).adjustedScores
    }.getOrDefault(rawScores)

    fun skyjoResult(startingTotals: Map<Int, Long>, rawScores: Map<Int, Int>, finisherId: Int): SkyjoResult {
        require(rawScores.size in 2..8)
        require(rawScores.keys.all { it > 0 })
        require(startingTotals.keys == rawScores.keys)
        require(finisherId in rawScores)
        // Each raw round score must lie between -24 and 144.
        require(rawScores.values.all { it in -24..144 })
        val raw = requireNotNull(rawScores[finisherId])
        // An opponent who ties the finisher also counts, so finisher 10 against an opponent's 10
        // is doubled.
        val opponentAtOrBelowFinisher = rawScores.any { (playerId, value) -> playerId != finisherId && value <= raw }
        // Only a positive finisher score can double. Finisher 10 against opponent 8 becomes 20,
        // while a finisher at 0 or below is never changed.
        val adjusted = if (raw > 0 && opponentAtOrBelowFinisher) {
            rawScores + (finisherId to raw * 2)
        } else {
            rawScores
        }
        val totals = startingTotals.mapValues { (playerId, previous) ->
            Math.addExact(previous, requireNotNull(adjusted[playerId]).toLong())
        }
        // The game ends once anyone reaches 100, and the lowest totals win.
        val ended = totals.values.any { it >= 100L }
        val winnerIds = if (ended) requireNotNull(totals.values.minOrNull()).let { lowest -> totals.filterValues { it == lowest }.keys.sorted() } else emptyList()
        return SkyjoResult(adjusted, totals, ended, winnerIds)
    }

    /** Round score of one Tichu team: base points plus the calls of the team's players. */
    fun tichuTeamTotal(
        team: String,
        oneTwo: String,
        teamACardPoints: Int,
        playerIds: Set<Int>,
        calls: Map<Int, String>,
    ): Int = tichuBasePoints(team, oneTwo, teamACardPoints) + calls.filterKeys { it in playerIds }.values.sumOf {
        // Calls are already limited to the team's players. "none", "" and any other text score 0.
        when (it) {
            "grand_success" -> 200; "tichu_success" -> 100
            "tichu_fail" -> -100; "grand_fail" -> -200; else -> 0
        }
    }

    /** Partnerships are seats 0/2 and 1/3. */
    fun tichuResult(
        playerIds: List<Int>,
        startingTotals: Map<Int, Long>,
        oneTwo: String,
        teamACardPoints: Int,
        calls: Map<Int, String>,
    ): TichuResult {
        // Exactly four distinct positive ids in seat order are required, because partners are
        // picked by position.
        require(playerIds.size == 4 && playerIds.distinct().size == 4 && playerIds.all { it > 0 })
        require(startingTotals.keys == playerIds.toSet())
        require(startingTotals.values.all { it in -2_147_483_648L until 2_147_483_648L })
        require(oneTwo in setOf("none", "a", "b"))
        require(teamACardPoints in -25..125)
        require(calls.keys.all { it in startingTotals })
        require(calls.values.all { it in setOf("none", "", "tichu_success", "tichu_fail", "grand_success", "grand_fail") })
        val teamA = setOf(playerIds[0], playerIds[2])
        val teamB = setOf(playerIds[1], playerIds[3])
        // Partners must enter the round with equal totals, since both always receive the same team
        // score.
        require(startingTotals.getValue(playerIds[0]) == startingTotals.getValue(playerIds[2]))
        require(startingTotals.getValue(playerIds[1]) == startingTotals.getValue(playerIds[3]))
        val scoreA = tichuTeamTotal("a", oneTwo, teamACardPoints, teamA, calls)
        val scoreB = tichuTeamTotal("b", oneTwo, teamACardPoints, teamB, calls)
        // Each player gets the full team score, not a share of it.
        val roundScores = playerIds.associateWith { if (it in teamA) scoreA else scoreB }
        val totals = startingTotals.mapValues { (playerId, previous) ->
            val total = Math.addExact(previous, requireNotNull(roundScores[playerId]).toLong())
            require(total in -2_147_483_648L until 2_147_483_648L)
            total
        }
        val teamAScore = totals.getValue(playerIds[0])
        val teamBScore = totals.getValue(playerIds[1])
        // Reaching 1000 does not end the game while both teams are tied, so play continues until
        // one team leads.
        val ended = maxOf(teamAScore, teamBScore) >= 1_000L && teamAScore != teamBScore
        val winners = when { !ended -> emptyList(); teamAScore > teamBScore -> teamA.sorted(); else -> teamB.sorted() }
        return TichuResult(roundScores, totals, ended, winners)
    }

    /**
     * The team named in oneTwo gets 200 and the other team 0. Without one, card points split to
     * 100: 60 for team a leaves 40 for b, and -25 gives b 125.
     */
    fun tichuBasePoints(team: String, oneTwo: String, teamACardPoints: Int): Int = when {
        team == oneTwo -> 200
        oneTwo in setOf("a", "b") -> 0
        team == "a" -> teamACardPoints
        else -> 100 - teamACardPoints
    }

    fun rummikubRoundScores(playerIds: List<Int>, winnerId: Int, restValues: Map<Int, Int>): Map<Int, Int> {
        val startingTotals = playerIds.associateWith { 0L }
        // Int.MAX_VALUE as target only keeps the end check from mattering; only roundScores is
        // returned.
        return rummikubResult(startingTotals, winnerId, restValues, Int.MAX_VALUE).roundScores
    }

    /**
     * The winner receives +sum(others), each other player receives the negative of their entered rest rack.
     * The game ends once the winner's total reaches the target; sums use exact integer arithmetic.
     */
    fun rummikubResult(
        startingTotals: Map<Int, Long>,
        winnerId: Int,
        restValues: Map<Int, Int>,
        target: Int = 500,
    ): RummikubResult {
        require(target > 0)
        require(startingTotals.isNotEmpty())
        require(startingTotals.keys == restValues.keys)
        require(winnerId in startingTotals)
        require(restValues.values.all { it >= 0 })
        // Rests {winner 0, 10, 5} give the winner 15, and addExact throws if the Int sum
        // overflows.
        var winnerGain = 0
        restValues.forEach { (playerId, rest) -> if (playerId != winnerId) winnerGain = Math.addExact(winnerGain, rest) }
        // The winner's own rest value is ignored.
        val roundScores = restValues.mapValues { (playerId, rest) -> if (playerId == winnerId) winnerGain else -rest }
        val totals = startingTotals.mapValues { (playerId, previous) ->
            Math.addExact(previous, requireNotNull(roundScores[playerId]).toLong())
        }
        // Only the round winner's total is checked against the target, so only that player can be
        // listed as the winner.
        val ended = requireNotNull(totals[winnerId]) >= target
        return RummikubResult(roundScores, totals, ended, if (ended) listOf(winnerId) else emptyList())
    }

    /**
     * The fifth-domain player scores -3 this round, other players score their entered points;
     * totals carry over and the game ends after round five.
     */
    fun druidsResult(
        startingTotals: Map<Int, Int>,
        roundNumber: Int,
        points: Map<Int, Int>,
        fifthDomainPlayerId: Int?,
    ): DruidsResult {
        require(startingTotals.size in 3..5)
        require(roundNumber in 1..5)
        require(startingTotals.keys == points.keys)
        require(startingTotals.keys.all { it > 0 })
        require(fifthDomainPlayerId == null || fifthDomainPlayerId in startingTotals)
        // Starting totals must be reachable from earlier rounds, between -3 and 48 per round;
        // before round 3 that means -6..96.
        require(startingTotals.values.all { it <= (roundNumber - 1) * 48 && it >= (roundNumber - 1) * -3 })
        require(points.values.all { it in 0..48 })
        val roundScores = druidsRoundScores(startingTotals.keys.toList(), points, fifthDomainPlayerId)
        // Plain addition is used here because the checks above keep totals between -15 and 240.
        val totals = startingTotals.mapValues { (playerId, previous) -> previous + roundScores.getValue(playerId) }
        val ended = roundNumber == 5
        // maxOrNull is never null with at least three players; all players tied on the top total
        // win.
        val winnerIds = if (ended) totals.values.maxOrNull().let { topScore -> totals.filterValues { it == topScore }.keys.sorted() } else emptyList()
        return DruidsResult(roundScores, totals, ended, winnerIds)
    }

    /**
     * Missing points count as 0 and entries are clamped to 0..48. The fifth-domain player gets -3
     * whatever points were entered.
     */
    fun druidsRoundScores(playerIds: List<Int>, points: Map<Int, Int>, fifthDomainPlayerId: Int?): Map<Int, Int> =
        playerIds.associateWith { playerId ->
            when {
                fifthDomainPlayerId == playerId -> -3
                else -> (points[playerId] ?: 0).coerceIn(0, 48)
            }
        }

    /**
     * An upper section of 62 earns nothing; 63 or more earns 35.
     */
    fun kniffelBonus(upperTotal: Int): Int = if (upperTotal >= 63) 35 else 0

    /**
     * Negative entries count as 0, and the bonus is judged on the clamped upper sum.
     */
    fun kniffelTotal(upperValues: List<Int>, lowerValues: List<Int>): Int {
        val upper = upperValues.sumOf { it.coerceAtLeast(0) }
        return upper + kniffelBonus(upper) + lowerValues.sumOf { it.coerceAtLeast(0) }
    }

    /**
     * Phase 4 completed with 25 rest points and no adjustment gives 5 × 1000 − 25 = 4975. The
     * reached phase outweighs rest points below 1000.
     */
    fun phase10Total(phase: Int, completed: Boolean, restCardPoints: Int, bonusAdjustment: Int): Int =
        (phase.coerceIn(1, 10) + if (completed) 1 else 0) * 1_000 - restCardPoints.coerceAtLeast(0) + bonusAdjustment
}
