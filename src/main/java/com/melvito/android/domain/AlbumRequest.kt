/*
 * Request record whose accessMode and paidAgreementId default to null when omitted.
 */
package com.melvito.android.domain

data class AlbumRequest(val id: String, val ownerId: String, val requesterId: String, val status: String, val createdAt: String, val accessMode: String? = null, val paidAgreementId: String? = null)
