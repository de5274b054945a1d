/*
 * Holds a service action with owner and request ids; case, offer, subject and text default to
 * null.
 */
package com.melvito.android.domain

class PendingServiceAction(val ownerId: String, val action: String, val requestId: String, val caseId: String? = null, val offer: ServiceOffer? = null, val subject: String? = null, val text: String? = null) { override fun toString() = "PendingServiceAction(redacted)" }
