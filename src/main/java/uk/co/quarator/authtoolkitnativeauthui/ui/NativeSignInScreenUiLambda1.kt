package uk.co.quarator.authtoolkitnativeauthui.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import uk.co.quarator.authtoolkitnativeauthui.R

internal object NativeSignInScreenUiLambda1 {
    /**
     * Typed as a RowScope receiver so it can fill a row slot. Shows the sign-in string resource as
     * white displayMedium text.
     */
    val lambda: @Composable RowScope.() -> Unit = { Text( text = stringResource(R.string.authtoolkit_signin), color = Color.White, style = MaterialTheme.typography.displayMedium, ) }
}
