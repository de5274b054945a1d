/*
 * Value type for a member benefit with its source, time window and test flag.
 */
package com.melvito.android.domain

data class ActiveMemberBenefit(
    val source: String,
    val startsAt: String,
    val expiresAt: String,
    val test: Boolean,
)
