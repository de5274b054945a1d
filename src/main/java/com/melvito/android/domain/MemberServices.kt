/*
 * Groups offers, cases, evaluation time and any pending action into one snapshot.
 */
package com.melvito.android.domain

data class MemberServices(
  val offers: List<ServiceOffer>,
  val cases: List<MemberServiceCase>,
  val evaluatedAt: String,
  val pending: PendingServiceAction?
)
