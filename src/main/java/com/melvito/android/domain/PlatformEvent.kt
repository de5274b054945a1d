/*
 * Carries a platform event; type and id lack defaults, every other field defaults null.
 */
package com.melvito.android.domain

data class PlatformEvent(val id: String?, val type: String, val resourceId: String? = null, val conversationId: String? = null, val memberId: String? = null, val typing: Boolean? = null, val online: Boolean? = null, val expiresAt: String? = null)
