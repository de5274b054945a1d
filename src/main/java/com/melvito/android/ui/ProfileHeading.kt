/*
 * Joins the profile's name and age with ", ", dropping whichever is null, so a null age leaves
 * just the name.
 */
package com.melvito.android.ui

import com.melvito.android.domain.Profile

fun profileHeading(profile: Profile): String =
    listOfNotNull(
        profile.name,
        profile.age?.toString(),
    ).joinToString(", ")
