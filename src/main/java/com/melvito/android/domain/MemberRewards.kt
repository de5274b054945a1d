/*
 * Holds a member's rewards flags, referral and subscription records, and optional provider
 * memberships.
 */
package com.melvito.android.domain

data class MemberRewards(
  val enabled: Boolean,
  val sandbox: Boolean,
  val referrals: List<ReferralRecord>,
  val subscriptions: List<SubscriptionRecord>,
  val providerMemberships: List<ProviderMembership>? = null
)
