/*
 * Session tokens and member id. toString returns fixed text, so printing it shows no field.
 */
package com.melvito.android.data

class StoredSession(
    val token: String,
    val refreshToken: String? = null,
    val expiresAt: String? = null,
    val memberId: String? = null,
) {
    override fun toString(): String = "StoredSession(redacted)"
}
