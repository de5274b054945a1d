/*
 * Lists the four placement kind strings in a fixed order.
 */
package com.melvito.android.domain

val placementKinds = listOf("boost", "featured", "online_spotlight", "category_priority")
