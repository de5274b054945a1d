package com.melvito.android.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.melvito.android.R

/**
 * Shared visual design (cream / ink / accent, serif display + sans-serif body): cream ground, ink
 * text, accent for interactive marks, warm-gray muted text, sand hairlines.
 */
val Cream = Color(0xFFF8F8F3) // body ground
val Ink = Color(0xFF23413B) // primary text / headings
val Accent = Color(0xFFB70913) // links, interactive marks
val WarmGray = Color(0xFF626C66) // muted text
val Sand = Color(0xFFECECE4) // hairlines / disabled fills

/**
 * Color roles not set here, such as tertiary and the container colors, keep the lightColorScheme
 * defaults.
 */
private val palette: ColorScheme = lightColorScheme(
    primary = Ink,
    onPrimary = Cream,
    secondary = Accent,
    onSecondary = Color.White,
    surface = Cream,
    onSurface = Ink,
    background = Cream,
    onBackground = Ink,
    surfaceVariant = Sand,
    onSurfaceVariant = WarmGray,
    error = Color(0xFFAB1E2C),
    outline = Color(0xFF9CABA2)
)

/**
 * Line heights run about 1.0 to 1.2 times size for display styles and about 1.55 for body, such as
 * 16 to 25.
 */
private val type = Typography(
    displayLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 46.sp, fontWeight = FontWeight.Normal, letterSpacing = (-1).sp, lineHeight = 47.sp),
    headlineLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 36.sp, fontWeight = FontWeight.Normal, lineHeight = 39.sp),
    headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontSize = 28.sp, lineHeight = 32.sp),
    titleLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 25.sp, lineHeight = 29.sp),
    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, lineHeight = 25.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, lineHeight = 22.sp),
    labelLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 11.sp, letterSpacing = 1.sp, lineHeight = 16.sp)
)

/**
 * Run [content] under the shared cream palette + typography. Composables also reference [Cream],
 * [Ink], [Accent], [WarmGray] directly. Display and title styles get the display face, body and
 * label styles the body face.
 */
@Composable
fun TtmTheme(content: @Composable () -> Unit) {
    // Only the first (primary) locale is checked, so a device listing Thai second gets the Jost
    // and Cormorant faces. Reading LocalConfiguration.current re-runs this when the locale
    // changes.
    val isThai = LocalConfiguration.current.locales[0].language == "th"
    // Thai uses Prompt (regular weight only) for both roles; other locales use Jost for body
    // and Cormorant for display.
    val body = if (isThai) FontFamily(Font(R.font.prompt_regular)) else FontFamily(
        Font(R.font.jost_regular),
        Font(R.font.jost_medium, FontWeight.Medium)
    )
    // Thai headings reuse the regular-only Prompt family, so labelLarge's Medium weight has no
    // Medium face to match.
    val display = if (isThai) body else FontFamily(Font(R.font.cormorant_regular))

    // Every slot set in type is re-faced here, so the Serif and SansSerif families there never
    // reach the screen; only sizes, weights, spacing and line heights carry over. Slots not listed
    // keep Material defaults and their default font.
    val typography = type.copy(
        displayLarge = type.displayLarge.copy(fontFamily = display),
        headlineLarge = type.headlineLarge.copy(fontFamily = display),
        headlineMedium = type.headlineMedium.copy(fontFamily = display),
        titleLarge = type.titleLarge.copy(fontFamily = display),
        bodyLarge = type.bodyLarge.copy(fontFamily = body),
        bodyMedium = type.bodyMedium.copy(fontFamily = body),
        labelLarge = type.labelLarge.copy(fontFamily = body),
        labelSmall = type.labelSmall.copy(fontFamily = body),
    )

    MaterialTheme(colorScheme = palette, typography = typography) {
        // Default content color to ink.
        CompositionLocalProvider(LocalContentColor provides Ink) { content() }
    }
}
