/*
 * Holds call-join connection details; toString prints none of them, token included.
 */
package com.melvito.android.domain

class CallJoinGrant(val serverUrl: String, val participantToken: String, val roomName: String, val expiresAt: String) {
    override fun toString() = "CallJoinGrant(redacted)"
}
