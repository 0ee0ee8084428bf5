/*
 * Material shapes with zero corner radius at every size, so themed surfaces draw with square
 * corners.
 */
package uk.co.quarator.authtoolkitnativeauthui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val shapes = Shapes(
    small = RoundedCornerShape(0.dp),
    medium = RoundedCornerShape(0.dp),
    large = RoundedCornerShape(0.dp)
)
