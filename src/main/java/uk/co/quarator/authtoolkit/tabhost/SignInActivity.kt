/*
 * Runs a sign-in flow inside a Custom Tab and reacts to the result. onCreate fetches a
 * SignInViewModel from SignInDependencyProvider, observes its model LiveData and connects to
 * CustomTabHostPresenter. The presenter, stored through setPresenter, is then told the view exists
 * and can ask the view to open the tab through launchCustomTab. The tab's redirect arrives in
 * onNewIntent, where it is wrapped in a DeepLinkUri and handed to the view model. The model values
 * it emits either finish the flow, show an auto sign-in prompt or release the presenter. onDestroy
 * reads customTabConnectionCreated and forceActivityFinish to decide whether the tab service must
 * be unbound.
 */
package uk.co.quarator.authtoolkit.tabhost

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.lifecycle.Observer
import java.lang.ref.WeakReference
import kotlin.UninitializedPropertyAccessException
import uk.co.quarator.authtoolkit.domain.DeepLinkUri
import uk.co.quarator.authtoolkit.onetap.AlertDialogButtonUi
import uk.co.quarator.authtoolkit.tabhost.interfaces.FederatedAuthPresenter
import uk.co.quarator.authtoolkit.tabhost.interfaces.FederatedAuthView
import uk.co.quarator.authtoolkitshared.AutoSignInOption
import uk.co.quarator.authtoolkitwebui.R

class SignInActivity : AppCompatActivity(), FederatedAuthView {
    private var presenter: FederatedAuthPresenter? = null
    private lateinit var authUrl: String
    private lateinit var customTabsClient: CustomTabsClient
    private lateinit var customTabConnection: CustomTabsServiceConnection
    private var customTabsSession: CustomTabsSession? = null
    /**
     * Holds the result of bindCustomTabsService, so it is true only after a bind call succeeded.
     */
    private var customTabConnectionCreated = false
    /**
     * Set only when onCreate fails, so that onDestroy skips unbinding a connection that was never
     * assigned.
     */
    private var forceActivityFinish = false
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var deepLinkUri: DeepLinkUri
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // An UninitializedPropertyAccessException raised while getting the view model or
            // reading its url lands in the catch below.
            signInViewModel = SignInDependencyProvider.getViewModel(this) as SignInViewModel
            authUrl = signInViewModel.url
            // The observer is bound to this activity's lifecycle, so it only delivers values while
            // the activity is active.
            signInViewModel.uiModelLiveData.observe(
                this,
                Observer { ccSignInModel ->
                    when (ccSignInModel) {
                        CCTSignInModel.FINISH -> dismissAfterSignInSuccess()
                        // The flag picks the dialog variant: false gives two buttons, and true
                        // adds a third "never" button.
                        CCTSignInModel.SAVE_CREDENTIALS_PROMPT -> displayAutoSignInAlert(false)
                        CCTSignInModel.NEVER_SHOW_CREDENTIALS_PROMPT -> displayAutoSignInAlert(true)
                        CCTSignInModel.FINISH_POST_FAILURE -> dismissAfterSignInFailure()
                        else -> {
                            // DO Nothing
                        }
                    }
                },
            )

            // This runs only if the view model and url were read without throwing.
            presentCustomTabView()
        } catch (uninitiallizedPropertyAccessException: UninitializedPropertyAccessException) {
            // Close without tearing down the custom tab connection in onDestroy
            forceActivityFinish = true
            finish()
        }
    }

    private fun presentCustomTabView() {
        // The theme is applied before setContentView so that the layout inflates without a
        // toolbar.
        setTheme(R.style.authtoolkit_noToolbarTheme)
        CustomTabHostPresenter.connectUi(this)

        setContentView(R.layout.activity_federated_auth)
        // The "pkg" extra may be absent, in which case null is passed on unchanged.
        val pkg = intent.getStringExtra("pkg")
        // This is skipped by the safe call unless setPresenter has already stored a presenter.
        presenter?.viewWasCreated(authUrl, pkg)
    }

    private fun displayAutoSignInAlert(addAutoSignInOptionNeverButton: Boolean) {
        val context = this
        val builder = AlertDialog.Builder(context).apply {
            setTitle(R.string.authtoolkit_autosignin_dialog_title)
            setMessage(R.string.authtoolkit_autosignin_dialog_body)
            // Because the dialog cannot be cancelled, it closes only when one of the buttons below
            // is tapped.
            setCancelable(false)
        }

        val neverButtonTitle = getString(R.string.authtoolkit_never)
        val enableAutoSignInButtonTitle = getString(R.string.authtoolkit_turn_on_autosignin_button)
        val notNowButtonTitle = getString(R.string.authtoolkit_not_now_button)

        // Each button reports its AutoSignInOption and its own label to the view model, then
        // releases the presenter.
        val enableAutoSignInButton = AlertDialogButtonUi.createButton(context, enableAutoSignInButtonTitle) {
            signInViewModel.signInSuccess(AutoSignInOption.ENABLE, enableAutoSignInButtonTitle)
            presenter?.clearPresenter()
        }

        val notNowButton = AlertDialogButtonUi.createButton(context, notNowButtonTitle) {
            signInViewModel.signInSuccess(AutoSignInOption.NOT_NOW, notNowButtonTitle)
            presenter?.clearPresenter()
        }

        val neverButton = AlertDialogButtonUi.createButton(context, neverButtonTitle) {
            signInViewModel.signInSuccess(AutoSignInOption.NEVER, neverButtonTitle)
            presenter?.clearPresenter()
        }

        // For example, NEVER_SHOW_CREDENTIALS_PROMPT passes true, so the stack holds enable,
        // not-now and never buttons.
        if (addAutoSignInOptionNeverButton) {
            builder.setView(AlertDialogButtonUi.createVerticalButtonLayout(context, enableAutoSignInButton, notNowButton, neverButton))
        } else {
            builder.setView(AlertDialogButtonUi.createVerticalButtonLayout(context, enableAutoSignInButton, notNowButton))
        }

        // The dialog is kept in a field so that onDestroy can dismiss it.
        alertDialog = builder.create()
        alertDialog?.show()
    }

    private fun dismissAfterSignInSuccess() {
        // A finish without a prompt reports no option and no label.
        signInViewModel.signInSuccess(null, null)
        presenter?.clearPresenter()
    }

    private fun dismissAfterSignInFailure() {
        presenter?.clearPresenter()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun launchCustomTab(urlString: String, packageName: String) {
        customTabConnection = AuthCustomTabsServiceConnection(this)
        // Binding is asynchronous, and onCustomTabsServiceConnected runs later on the main thread.
        customTabConnectionCreated = CustomTabsClient.bindCustomTabsService(this, packageName, customTabConnection)
        // customTabsSession is therefore still null here unless an earlier connection already set
        // it, and the tab then opens without a session.
        CustomTabsIntent.Builder(customTabsSession).build().apply {
            // The tab is pinned to the same browser package that the service was bound to.
            intent.setPackage(packageName)
            launchUrl(this@SignInActivity, Uri.parse(urlString))
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The cancel callback runs after the default back handling, and only if the view model has
        // a callback set.
        signInViewModel.signInCallback?.onCancel()
    }

    override fun setPresenter(presenter: FederatedAuthPresenter) {
        this.presenter = presenter
    }

    override fun dismiss() {
        finish()
    }

    override fun clearPresenter() {
        presenter = null
    }

    override fun onDestroy() {
        alertDialog?.dismiss()
        alertDialog = null
        super.onDestroy()
        // The presenter lets go of this view however the screen ends. Unbind only when
        // launchCustomTab bound the service, whether or not a session followed; after a forced
        // finish the connection was never created, and unbinding an unset lateinit would throw.
        CustomTabHostPresenter.disconnectUi()
        if (!forceActivityFinish && customTabConnectionCreated) {
            unbindService(customTabConnection)
        }
    }

    override fun onResume() {
        super.onResume()
        // Passes the latest model value, which is null if nothing has been emitted yet.
        presenter?.viewDidResume(signInViewModel.uiModelLiveData.value)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        presenter?.relaunched()
        // Only redirects that carry data are forwarded, and only for a Custom Tab flow.
        if (signInViewModel.isCustomTab) {
            intent.data?.let {
                deepLinkUri = DeepLinkUri(it.toString())
                signInViewModel.handleDeepLinkUri(deepLinkUri)
            }
        }
    }

    private class AuthCustomTabsServiceConnection(
        activity: SignInActivity,
    ) : CustomTabsServiceConnection() {
        /**
         * A weak reference keeps the bound connection from holding a destroyed activity in memory;
         * the callback does nothing once the activity is gone.
         */
        private val activityWeakReference: WeakReference<SignInActivity> = WeakReference(activity)

        override fun onCustomTabsServiceConnected(
            name: ComponentName,
            client: CustomTabsClient,
        ) {
            val activity = activityWeakReference.get() ?: return
            activity.customTabsClient = client
            // newSession can return null; the tab then opens without a session.
            val session = client.newSession(null) ?: return
            activity.customTabsSession = session
        }

        /**
         * Nothing is cleared here, so the stored client and session keep their last values after a
         * disconnect.
         */
        override fun onServiceDisconnected(componentName: ComponentName) {
        }
    }
}
