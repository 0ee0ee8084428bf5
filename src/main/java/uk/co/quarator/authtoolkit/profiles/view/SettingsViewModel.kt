/*
 * Holds the settings URL, copied from the dependencies once when the view model is created.
 */
package uk.co.quarator.authtoolkit.profiles.view

import androidx.lifecycle.ViewModel
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies

/** The account settings page to load. */
internal class SettingsViewModel(dependencies: ProfileDependencies) : ViewModel() {
    val baseUrl: String = dependencies.settingsUrl
}
