/*
 * Gives the rest of the toolkit one place to reach the presenter of the federated sign-in page,
 * which is set after construction.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus
import uk.co.quarator.authtoolkit.startup.interfaces.SignInCallBack

/**
 * Shows the federated sign-in page in a custom tab, when the device can.
 */
interface FederatedFlowPresenter {
    fun canPresentFederatedFlow(): CustomTabCapabilityStatus
    fun present(callback: SignInCallBack)
}

interface FederatedFlowProvider {
    val presenter: FederatedFlowPresenter
}

class AuthFederatedFlowProvider : FederatedFlowProvider {
    /**
     * Reading this before setFederatedFlowPresenter throws UninitializedPropertyAccessException,
     * and each later call replaces the presenter.
     */
    override lateinit var presenter: FederatedFlowPresenter
        private set

    fun setFederatedFlowPresenter(federatedFlowPresenter: FederatedFlowPresenter) {
        presenter = federatedFlowPresenter
    }
}
