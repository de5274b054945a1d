/*
 * Declares service-case operations: summary, detail, creating a case from a displayed offer,
 * replying and cancelling. It also covers inspecting, recovering and erasing a pending action.
 */
package com.melvito.android.domain

interface MemberServicesRepository {
  suspend fun summary(): MemberServices
  suspend fun detail(id: String): ServiceDetail
  suspend fun create(
    displayed: ServiceOffer,
    subject: String,
    message: String,
    termsAccepted: Boolean
  ): ServiceDetail
  suspend fun reply(
    serviceCase: MemberServiceCase,
    text: String
  ): ServiceMessage
  suspend fun cancel(serviceCase: MemberServiceCase): ServiceDetail
  /**
   * This call and erasePending are synchronous. The other methods suspend.
   */
  fun pendingAttempt(): PendingServiceAction?
  suspend fun recover(): ServiceActionResult
  fun erasePending(ownerId: String)
}
