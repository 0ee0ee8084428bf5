package uk.co.quarator.authtoolkitnativeauthui.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uk.co.quarator.authtoolkitnativeauthui.R

/**
 * Register-button text content kept in an object, so the lambda is created once and shared by
 * every composition.
 */
internal object ComposableSingletonsMobileHelpSectionKt1 {
  // Content of the register button
  val lambda_1: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.authtoolkit_register),
      style = MaterialTheme.typography.displayMedium,
      color = MaterialTheme.colorScheme.primaryContainer,
    )
  }

}
