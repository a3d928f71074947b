/*
 * Invitation code with its type, status and message; only the code and message may be null.
 */
package com.elmetro.ring.activity.main.event

class InvitationCodeEvent (val invitationCode: String?,
                           val type: String,
                           val status: Int,
                           val message: String?)
