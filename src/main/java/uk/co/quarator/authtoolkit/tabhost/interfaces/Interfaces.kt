/*
 * A presenter and view pair for custom-tab sign-in, plus the tab launcher. The presenter hears of
 * creation, resume and relaunch, and launch takes the outcome callbacks. The view can open the tab
 * or dismiss, and both sides offer clearPresenter.
 */
package uk.co.quarator.authtoolkit.tabhost.interfaces

import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkit.tabhost.CCTSignInModel
import uk.co.quarator.authtoolkitshared.AutoSignInOption

interface FederatedAuthPresenter {
    fun viewWasCreated(urlString: String, packageName: String?)
    fun viewDidResume(uiModelValue: CCTSignInModel?)
    fun clearPresenter()
    fun relaunched()
    fun launch(
        packageToLaunch: String,
        onSuccess: (AuthResponse, AutoSignInOption, String) -> Unit,
        onFailure: () -> Unit,
        onCancel: () -> Unit,
    )
}

interface FederatedAuthView {
    fun launchCustomTab(urlString: String, packageName: String)
    fun setPresenter(presenter: FederatedAuthPresenter)
    fun dismiss()
    fun clearPresenter()
}

interface CustomTabManager {
    fun launchCustomTab(packageName: String)
}
