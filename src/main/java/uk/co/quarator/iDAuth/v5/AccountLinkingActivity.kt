/*
 * Runs account linking once the toolkit reports that it is initialised. While it waits, it shows a
 * loading dialog, and it gives up after the wait time. Once initialised, it builds the view model
 * from the launching intent and may ask the user to sign in first. It then adds the consent screen
 * when the view model emits an event. When the data URI's client_id matches the Alexa client,
 * client id, redirect URI and state come from that URI's query; otherwise they come from string
 * extras, and the calling package must be allowed.
 */
package uk.co.quarator.iDAuth.v5

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import uk.co.quarator.authtoolkit.AuthToolkit
import uk.co.quarator.authtoolkit.accountlinking.AccountLinkingDependencyProvider
import uk.co.quarator.authtoolkit.accountlinking.AccountLinkingViewModel
import uk.co.quarator.authtoolkit.accountlinking.ConsentScreenFragment
import uk.co.quarator.authtoolkit.accountlinking.ThirdPartyClient
import uk.co.quarator.authtoolkitlibrary.R
import uk.co.quarator.iDAuth.v5.viewModelEvent.ViewModelEvent

class AccountLinkingActivity : AppCompatActivity() {
    /**
     * The toolkit gets this long to initialise before the activity finishes; initialised is set
     * only by the true branch of the observer.
     */
    private val waitTimeInMillis: Long = 5000
    private var initialised = false
    private lateinit var accountLinkingViewModel: AccountLinkingViewModel
    private var loadingDialog: AlertDialog? = null
    private var signInDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeAuthToolkitInitialisedLiveData(savedInstanceState)
        maxWaitTimeToInitialiseATK()
    }

    private fun observeAuthToolkitInitialisedLiveData(savedInstanceState: Bundle?) {
        // The observer is tied to this activity's lifecycle, so a false value followed by true
        // first shows the loading dialog and then dismisses it.
        AuthToolkit.isInitialisedLiveData.observe(this) {
            when (it) {
                false -> {
                    showLoadingDialogAlert()
                }
                true -> {
                    initialised = true
                    dismissLoadingDialog()
                    // After recreation from saved state, the view model and the consent flow are
                    // not set up again; only initialised is set and the loading dialog dismissed.
                    if (savedInstanceState == null) {
                        setupViewModel()
                        // Setup can already have called finish, either for a refused caller or a
                        // missing extra; stopping here starts no dialog and no linking.
                        if (isFinishing) {
                            return@observe
                        }
                        if (accountLinkingViewModel.shouldShowSignInMessage()) {
                            showSignInDialogAlert()
                            return@observe
                        }
                        linkAccount()
                    }
                }
            }
        }
    }

    private fun linkAccount() {
        val observer =
            Observer<ViewModelEvent> {
                // The handled flag keeps an event that is delivered again, such as the last value
                // sent to a new observer, from adding a second consent fragment.
                if (!it.handled) {
                    supportFragmentManager.beginTransaction()
                        .add(android.R.id.content, ConsentScreenFragment()).commit()
                    it.handled()
                }
            }
        accountLinkingViewModel.observeViewModelEvents().observe(this, observer)
        accountLinkingViewModel.accountLink(accountLinkingViewModel.clientId, this)
    }

    private fun showSignInDialogAlert() {
        signInDialog = AlertDialog.Builder(this)
            .setTitle(R.string.authtoolkit_sign_in_dialog_title)
            .setMessage(R.string.authtoolkit_sign_in_dialog_text)
            .setPositiveButton(R.string.authtoolkit_ok) { dialog, which ->
                linkAccount()
            }
            .setCancelable(false)
            .create()
        signInDialog?.show()
        // The dialog is not cancelable, so back is handled here: it cancels the dialog and
        // finishes the activity, and every key is consumed by returning true.
        signInDialog?.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                signInDialog?.cancel()
                finish()
            }
            true
        }
    }

    private fun setupViewModel() {
        accountLinkingViewModel = AccountLinkingDependencyProvider.getViewModel(this) as AccountLinkingViewModel
        val uri = intent.data

        // A missing data URI or client_id compares unequal to the Alexa id, so the extras path is
        // taken.
        if (uri?.getQueryParameter("client_id") == ThirdPartyClient.AmazonAlexa.clientId) {
            setupAlexaParameters()
        } else {
            setupSonosParameters()
        }
    }

    private fun setupAlexaParameters() {
        val uri = intent.data
        // All three query parameters must be present, because each !! throws on a missing one.
        accountLinkingViewModel.clientId = uri?.getQueryParameter("client_id")!!
        accountLinkingViewModel.redirectUri = uri.getQueryParameter("redirect_uri")!!
        accountLinkingViewModel.state = uri.getQueryParameter("state")!!
    }

    private fun setupSonosParameters() {
        // A refused caller gets RESULT_CANCELED, and the activity ends before any extra is read.
        if (!accountLinkingViewModel.isCallingPackageAllowed(callingPackage)) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        accountLinkingViewModel.clientId = getIntentStringExtra("CLIENT_ID")
        accountLinkingViewModel.redirectUri = getIntentStringExtra("REDIRECT_URI")
        accountLinkingViewModel.state = getIntentStringExtra("STATE")
    }

    /**
     * A missing extra finishes the activity but still returns an empty string, so setup carries on
     * and the isFinishing check in the observer then stops the flow.
     */
    private fun getIntentStringExtra(key: String) = intent.getStringExtra(key) ?: run {
        finish()
        ""
    }

    private fun maxWaitTimeToInitialiseATK() {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // The callback is posted from onCreate and runs 5000 ms later; if initialisation
                // has finished by then, it does nothing.
                if (!initialised) {
                    dismissLoadingDialog()
                    finish()
                }
            }, waitTimeInMillis
        )
    }

    private fun showLoadingDialogAlert() {
        val dialogBuilder = AlertDialog.Builder(
            this,
            R.style.ThemeOverlay_MaterialComponents_Dialog
        )
        dialogBuilder.setView(R.layout.authtoolkit_loading_screen)
        loadingDialog = dialogBuilder.create()
        loadingDialog?.show()
        setLoadingDialogKeyListener()
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    private fun setLoadingDialogKeyListener() {
        // Works like the sign-in dialog's listener: back cancels the dialog and finishes the
        // activity, and every key is consumed.
        loadingDialog?.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                loadingDialog?.cancel()
                finish()
            }
            true
        }
    }
}
