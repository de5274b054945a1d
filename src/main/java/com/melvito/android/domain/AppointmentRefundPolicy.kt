/*
 * Groups eight Int values suffixed Bps, one for each cancellation, no-show, provider-failure or
 * incomplete-service case that a refund may depend on.
 */
package com.melvito.android.domain

data class AppointmentRefundPolicy(val beforeCutoffBps: Int, val payerLateCancelBps: Int, val otherCancelBps: Int, val payerNoShowBps: Int, val otherNoShowBps: Int, val bothNoShowBps: Int, val providerFailureBps: Int, val incompleteServiceBps: Int)
