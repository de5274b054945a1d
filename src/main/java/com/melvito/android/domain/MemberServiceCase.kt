/*
 * Describes one service case: its status, priorities, terms, outcome and linked introductions.
 */
package com.melvito.android.domain

data class MemberServiceCase(
  val id: String,
  val kind: String,
  val version: Int,
  val status: String,
  val priority: String,
  val effectivePriority: String,
  val benefitState: String,
  val subject: String,
  val createdAt: String,
  val updatedAt: String,
  val assignedStaffDisplayName: String?,
  val terms: ServiceTerms,
  val outcome: String?,
  val introductionIds: List<String>
) {
  /**
   * True only for "resolved" or "cancelled". Any other status counts as open.
   */
  val closed: Boolean get() = status in setOf("resolved", "cancelled")
}
