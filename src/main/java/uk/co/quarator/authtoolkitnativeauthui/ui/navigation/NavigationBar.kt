/*
 * Draws a transparent, title-less top app bar whose only content is a back-arrow icon. Tapping
 * anywhere in a fixed 76dp square around the icon calls the caller's onclick and shows an
 * unbounded 32dp ripple. Two flags set the arrow's tint and size, so callers can adjust contrast
 * and scale without changing the layout.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * TopAppBar is part of the experimental Material3 API, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NavigationBar(
    setBackArrowColor: Boolean = false,
    isMobileOrTablet: Boolean = false,
    onclick: () -> Unit,
) {

    // When setBackArrowColor is false, the arrow follows the theme's onPrimary, the same color
    // used for the bar's title content.
    val color = if (setBackArrowColor) Color.Black else MaterialTheme.colorScheme.onPrimary

    // The arrow is 28dp when isMobileOrTablet is true and 44dp otherwise; the 76dp touch box
    // around it stays the same in both cases.
    val size = if (isMobileOrTablet) 28.dp else 44.dp

    TopAppBar(
        title = {},
        modifier = Modifier.height(96.dp).padding(start = 16.dp),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            titleContentColor = MaterialTheme.colorScheme.onPrimary
        ),
        navigationIcon = {
            val interactionSource = remember {
                // Remembering the interaction source keeps the same instance across
                // recompositions, so an ongoing press and ripple are not lost.
                MutableInteractionSource()
            }
            Box(
                Modifier
                    .width(76.dp)
                    .height(76.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = ripple(bounded = false, radius = 32.dp),
                        onClick = onclick
                    ), contentAlignment = Alignment.Center
            ) {
                // Because contentDescription is null, accessibility services get no spoken label
                // for this back control.
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier
                        .height(size)
                        .width(size),
                    tint = color
                )
            }
        })
}
