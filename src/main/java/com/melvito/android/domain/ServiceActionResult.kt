package com.melvito.android.domain

/**
 * A closed result that is either a message or a detail, so a when over it can be exhaustive.
 */
sealed interface ServiceActionResult {
    data class Message(val value: ServiceMessage) : ServiceActionResult
    data class Detail(val value: ServiceDetail) : ServiceActionResult
}
