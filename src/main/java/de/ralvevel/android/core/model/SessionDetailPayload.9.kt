package de.ralvevel.android.core.model

import kotlinx.serialization.Serializable

/**
 * The first five properties have no default, so kotlinx.serialization fails decoding with a
 * missing-field error when any of them is absent, even though a JSON null inside myScores or
 * allScores (or a null inner list in allScores) is accepted. Every later property defaults to
 * null, so an absent key decodes to null rather than failing; with the default Json setting
 * (encodeDefaults off), such null values are also left out when encoding. Adding a property
 * without a default makes older payloads that lack it undecodable.
 */
@Serializable
data class SessionDetailPayload(
    val sessionInfo: SessionInfo,
    val session: SessionScoreContract,
    val recommendedScoreProfile: ScoreProfileMeta,
    val myScores: List<PlayerScoreContract?>,
    val allScores: List<List<PlayerScoreContract?>?>,
    val flip7State: Flip7State? = null,
    val consoleCupState: ConsoleCupState? = null,
    val kniffelState: KniffelState? = null,
    val lastScoreMutation: KniffelMutation? = null,
    val upperOne: CategoryScoreSheet? = null,
    val upperTwo: CategoryScoreSheet? = null,
    val upperThree: CategoryScoreSheet? = null,
    val upperFour: CategoryScoreSheet? = null,
    val upperFive: CategoryScoreSheet? = null,
    val upperSix: CategoryScoreSheet? = null,
    val lowerThreeOfKind: CategoryScoreSheet? = null,
    val lowerFourOfKind: CategoryScoreSheet? = null,
    val lowerFullHouse: CategoryScoreSheet? = null,
    val lowerSmallStraight: CategoryScoreSheet? = null,
    val lowerLargeStraight: CategoryScoreSheet? = null,
    val lowerKniffel: CategoryScoreSheet? = null,
    val lowerChance: CategoryScoreSheet? = null,
    val lowerKniffelBonus: CategoryScoreSheet? = null,
    val knobbelApproveVotes: CategoryScoreSheet? = null,
    val knobbelConsumedStraight: CategoryScoreSheet? = null,
    val knobbelConsumedFlush: CategoryScoreSheet? = null,
    val knobbelBustCounts: CategoryScoreSheet? = null,
    val knobbelThrows: CategoryScoreSheet? = null,
    val knobbelScores: CategoryScoreSheet? = null,
    val knobbelCombos: CategoryScoreSheet? = null,
    val knobbelNewRecordId: CategoryScoreSheet? = null,
    val knobbelRecentChallenge: CategoryScoreSheet? = null,
    val therminatorRoundScores: CategoryScoreSheet? = null,
    val therminatorRoundHasStraight: CategoryScoreSheet? = null,
    val therminatorPercentages: CategoryScoreSheet? = null,
    val yatzyUpperCalls: CategoryScoreSheet? = null,
    val yatzyBonusCalls: CategoryScoreSheet? = null,
    val yatzyEligible: CategoryScoreSheet? = null,
    val battleplanePlanes: CategoryScoreSheet? = null,
    val battleplaneHits: CategoryScoreSheet? = null,
    val battleplaneBombers: CategoryScoreSheet? = null,
    val battleplaneMisses: CategoryScoreSheet? = null,
    val battleplaneHoles: CategoryScoreSheet? = null,
    val xpRanked: CategoryScoreSheet? = null,
    val championsLeagueLobby: CategoryScoreSheet? = null,
    val lastClmLineups: CategoryScoreSheet? = null,
    val championsLeagueSaveResult: CategoryScoreSheet? = null,
    val seterStageTotals: CategoryScoreSheet? = null,
    val seterStageValues: CategoryScoreSheet? = null,
    val seterStageOpen: CategoryScoreSheet? = null,
    val seterFrontier: CategoryScoreSheet? = null,
    val seterSettled: CategoryScoreSheet? = null,
    val seterSettledWinner: CategoryScoreSheet? = null,
    val seterSettledCandidate: CategoryScoreSheet? = null,
    val extraScoreSheet1: CategoryScoreSheet? = null,
    val extraScoreSheet2: CategoryScoreSheet? = null,
    val extraScoreSheet3: CategoryScoreSheet? = null,
    val extraScoreSheet4: CategoryScoreSheet? = null,
    val extraScoreSheet5: CategoryScoreSheet? = null,
    val extraScoreSheet6: CategoryScoreSheet? = null,
    val extraScoreSheet7: CategoryScoreSheet? = null,
    val extraScoreSheet8: CategoryScoreSheet? = null,
)
