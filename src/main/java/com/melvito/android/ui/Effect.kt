package com.melvito.android.ui

/**
 * A one-off instruction from MemberViewModel to the screen, handled by EffectCollector: open a
 * route, show a notice, or save an export to a file the member picks.
 */
sealed interface Effect {
    data class Navigate(val route: String) : Effect
    data class Notice(val message: String) : Effect
    data class Export(val data: String) : Effect
}
