/*
 * Pure boolean checks for hosting and scorekeeping handover.
 */
package de.ralvevel.android.features.sessions

/**
 * Role must equal "leader" exactly; a null role gives false.
 */
fun canTransferHosting(active: Boolean, viewerRole: String?): Boolean = active && viewerRole == "leader"

/**
 * Example: 3 and 5 gives true; 4 and 4, or any null, gives false.
 */
fun isHostingCandidate(linkedUserId: Int?, hostUserId: Int?): Boolean =
    linkedUserId != null && hostUserId != null && linkedUserId != hostUserId

fun canTransferScorekeeping(active: Boolean, canTransfer: Boolean): Boolean = active && canTransfer
