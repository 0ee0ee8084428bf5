/*
 * Runs a custom-tab federated sign-in and turns the host view's lifecycle events into failure or
 * cancel callbacks. launch stores the callbacks and asks the CustomTabManager to open the tab, and
 * the view, attached through connectUi, reports viewWasCreated and viewDidResume. The companion
 * holds one view and the most recently constructed presenter, shared across the process. A second
 * counted resume without relaunched in between fires onCancel and tears the view down.
 */
package uk.co.quarator.authtoolkit.tabhost

import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkit.tabhost.interfaces.CustomTabManager
import uk.co.quarator.authtoolkit.tabhost.interfaces.FederatedAuthPresenter
import uk.co.quarator.authtoolkit.tabhost.interfaces.FederatedAuthView
import uk.co.quarator.authtoolkitshared.AutoSignInOption

internal class CustomTabHostPresenter(
    private val customTabManager: CustomTabManager
) : FederatedAuthPresenter {
    private var onFailure: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    /**
     * Set by the first counted resume and cleared by the second, by relaunched and by
     * clearPresenter; while set, viewWasCreated does not launch a tab.
     */
    private var hasBeenResumed: Boolean = false

    init {
        presenter = this
    }

    override fun viewWasCreated(urlString: String, packageName: String?) {
        if (!hasBeenResumed) {
            if (packageName == null) {
                onFailure?.invoke()
            } else {
                view?.launchCustomTab(urlString, packageName)
            }
        }
    }

    /**
     * Example: a resume with a null model sets hasBeenResumed; a later resume with any non-prompt
     * model clears it, calls onCancel and then clearPresenter.
     */
    override fun viewDidResume(uiModelValue: CCTSignInModel?) {
        when (uiModelValue) {
            // Resuming behind either save-credentials prompt does not count toward the cancel check.
            CCTSignInModel.SAVE_CREDENTIALS_PROMPT, CCTSignInModel.NEVER_SHOW_CREDENTIALS_PROMPT -> return
            else -> {
                if (hasBeenResumed) {
                    hasBeenResumed = false
                    onCancel?.invoke()
                    clearPresenter()
                } else {
                    hasBeenResumed = true
                }
            }
        }
    }

    override fun clearPresenter() {
        hasBeenResumed = false
        // The view is dismissed and unlinked before the companion drops it; the companion's
        // presenter reference is kept.
        view?.dismiss()
        view?.clearPresenter()
        view = null
    }

    override fun relaunched() {
        hasBeenResumed = false
    }

    override fun launch(
        packageToLaunch: String,
        onSuccess: (AuthResponse, AutoSignInOption, String) -> Unit,
        onFailure: () -> Unit,
        onCancel: () -> Unit
    ) {
        this.onFailure = onFailure
        this.onCancel = onCancel
        customTabManager.launchCustomTab(packageToLaunch)
    }

    companion object {
        /**
         * The view is stored even when no presenter exists yet; setPresenter is only called once
         * one has been constructed.
         */
        fun connectUi(view: FederatedAuthView) {
            this.view = view
            presenter?.let {
                view.setPresenter(it)
            }
        }

        fun disconnectUi() {
            view = null
        }

        var view: FederatedAuthView? = null
        var presenter: FederatedAuthPresenter? = null
    }
}
