package com.melvito.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The two Phosphor icons the earnings screen names. No served icon set has them, so each is a
 * plain placeholder of one solid shape on a 24-unit grid: a triangle for ArrowClockwise, a disc for
 * HandCoins. Icon() tints them like any other vector.
 */
object PhosphorIcons {
    val ArrowClockwise: ImageVector by lazy {
        solid("ArrowClockwise") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() }
    }
    val HandCoins: ImageVector by lazy {
        solid("HandCoins") { moveTo(4f, 12f); arcTo(8f, 8f, 0f, true, true, 20f, 12f); arcTo(8f, 8f, 0f, true, true, 4f, 12f); close() }
    }

    private fun solid(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black), pathBuilder = shape).build()
}
