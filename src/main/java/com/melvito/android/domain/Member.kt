/*
 * Immutable member record whose four fields are all non-null strings.
 */
package com.melvito.android.domain

data class Member(val id: String, val name: String, val email: String, val role: String)
