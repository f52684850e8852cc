/*
 * Validates a round draft against a participant list and gathers each problem it finds as a
 * Flip7Issue instead of stopping at the first one. issues walks the ids in order and uses a
 * default player draft for any id without an entry. It also tracks state across players, such as
 * plus cards already seen and how many asked for doubleNumbers. entry builds a round only when
 * issues finds nothing.
 */
package de.ralvevel.android.core.scoring

import kotlinx.serialization.Serializable

@Serializable data class Flip7Draft(
    val roundEndReason: String? = null,
    val flip7PlayerId: Int? = null,
    val players: Map<Int, Flip7PlayerDraft> = emptyMap()
) {
    fun issues(ids: List<Int>): List<Flip7Issue> {
        val out = mutableListOf<Flip7Issue>()
        if (ids.size !in 3..18 || ids.distinct().size != ids.size || ids.any { it <= 0 }) out += Flip7Issue(Flip7Error.Participants)
        if (players.keys.any { it !in ids }) out += Flip7Issue(Flip7Error.Participants)
        if (roundEndReason !in listOf("all_inactive", "flip7")) out += Flip7Issue(Flip7Error.RoundEnd)
        val seven = mutableListOf<Int>()
        val plusSeen = mutableSetOf<Int>()
        var doubles = 0
        for (id in ids) {
            val p = players[id] ?: Flip7PlayerDraft()
            if (p.outcome !in listOf("scored", "bust")) { out += Flip7Issue(Flip7Error.Outcome, id); continue }
            if (p.outcome == "bust") continue
            if (p.numberCards.size > 7 || p.numberCards.distinct().size != p.numberCards.size || p.numberCards.any { it !in 0..12 }) out += Flip7Issue(Flip7Error.Numbers, id)
            if (p.numberCards.isEmpty() && !p.emptyNumbersConfirmed) out += Flip7Issue(Flip7Error.EmptyNumbers, id)
            if (p.numberCards.size == 7) seven += id
            // plusSeen spans all scored players, so a plus card already held by an earlier player
            // is flagged on the later one, as is a repeat within one hand.
            if (p.plusCards.distinct().size != p.plusCards.size || p.plusCards.any { it !in flip7PlusCards || !plusSeen.add(it) }) out += Flip7Issue(Flip7Error.Modifiers, id)
            // The first scored player with doubleNumbers is accepted; each later one is flagged.
            if (p.doubleNumbers && ++doubles > 1) out += Flip7Issue(Flip7Error.Modifiers, id)
        }
        // A number card may be used at most as often as its value (at least once) across all scored hands
        val counts = ids.flatMap { players[it]?.takeIf { p -> p.outcome == "scored" }?.numberCards ?: emptyList() }.filter { it in 0..12 }.groupingBy { it }.eachCount()
        // Only the smallest over-used value is reported. If 3 appears in four scored hands, 4 >
        // maxOf(1, 3) flags 3; values 0 and 1 are each allowed once.
        val duplicate = counts.filter { (value, count) -> count > maxOf(1, value) }.keys.minOrNull()
        if (duplicate != null) ids.filter { players[it]?.outcome == "scored" && duplicate in players[it]!!.numberCards }.forEach { out += Flip7Issue(Flip7Error.DeckMultiplicity, it, duplicate) }
        if (roundEndReason == "all_inactive" && (seven.isNotEmpty() || flip7PlayerId != null)) out += Flip7Issue(Flip7Error.Flip7End)
        // A flip7 end needs exactly one seven-card hand, and it must belong to flip7PlayerId, who
        // must be a participant.
        if (roundEndReason == "flip7" && (flip7PlayerId !in ids || seven != listOf(flip7PlayerId))) out += Flip7Issue(Flip7Error.Flip7End)
        return out
    }
    /**
     * Re-runs the full validation, so any issue throws IllegalArgumentException instead of
     * producing an entry.
     */
    fun entry(ids: List<Int>) = if (issues(ids).isEmpty()) Flip7RoundEntry(requireNotNull(roundEndReason), flip7PlayerId, ids.map { players.getValue(it).entry(it) }) else throw IllegalArgumentException("Incomplete Flip 7 draft")
}
