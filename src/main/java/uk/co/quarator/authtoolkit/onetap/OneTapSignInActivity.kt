/*
 * Runs a One Tap sign-in for saved passwords and then drives follow-up dialogs from a shared view
 * model. onCreate gets the SignInClient and the view model from OneTapDependencyProvider and
 * subscribes to its oneTapUIModel. It then calls signIn, which starts beginSignIn and launches the
 * returned intent sender through loginResultHandler. A returned password goes to the view model's
 * signIn, and later UI model values show a retry dialog or an auto sign-in prompt, or finish the
 * activity. Failures reported by the client go through signInFailure, and alertDialog keeps the
 * latest dialog so onDestroy can dismiss it.
 */
package uk.co.quarator.authtoolkit.onetap

import android.content.DialogInterface
import android.content.IntentSender
import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes

import uk.co.quarator.authtoolkit.onetap.AlertDialogButtonUi.createButton
import uk.co.quarator.authtoolkit.onetap.AlertDialogButtonUi.createVerticalButtonLayout
import uk.co.quarator.authtoolkitshared.AutoSignInOption
import uk.co.quarator.authtoolkitwebui.R

class OneTapSignInActivity : AppCompatActivity() {

    /**
     * Holds the most recently created dialog, from either the auto sign-in prompt or the failure
     * alert; it is set to null in onDestroy.
     */
    private var alertDialog: AlertDialog? = null
    private lateinit var oneTapClient: SignInClient
    private lateinit var oneTapSignInViewModel: OneTapSignInViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        oneTapClient = Identity.getSignInClient(this)
        // The cast throws ClassCastException if the provider returns any type other than
        // OneTapSignInViewModel.
        oneTapSignInViewModel =
            (OneTapDependencyProvider.getViewModel(this) as OneTapSignInViewModel).apply {
                // The observer is tied to this activity's lifecycle; values not matched below are
                // ignored by the empty else branch.
                oneTapUIModel.observe(this@OneTapSignInActivity) {
                    when (it) {
                        OneTapUIModel.SIGN_IN_FAILED -> showOTFailureDialogAlert()
                        // The Boolean chooses the button set: false gives Turn on and Not now, and
                        // true adds a Never button.
                        OneTapUIModel.SHARE_SIGN_IN_PROMPT -> displayAutoSignInAlert(false)
                        OneTapUIModel.SHARE_SIGN_IN_PROMPT_WITH_NEVER_OPTION -> {
                            displayAutoSignInAlert(true)
                        }
                        OneTapUIModel.FINISH -> finish()
                        else -> {}
                    }
                }
            }
        // Runs after the observer is registered, so UI model changes caused by the sign-in result
        // have an active listener.
        signIn()
    }

    /**
     * The three labels are fetched first so each button's click can send both the chosen
     * AutoSignInOption and its visible text to shareSignIn. The dialog is not cancellable, so Back
     * or a touch outside does not close it.
     */
    private fun displayAutoSignInAlert(showNever: Boolean) {
        AlertDialog.Builder(this)
            .apply {
                setTitle(R.string.authtoolkit_autosignin_dialog_title)
                setMessage(R.string.authtoolkit_autosignin_dialog_body)
                setCancelable(false)
                setView(
                    getString(R.string.authtoolkit_never)
                        .let { neverButtonText ->
                            getString(R.string.authtoolkit_turn_on_autosignin_button)
                                .let { turnOnButtonText ->
                                    getString(R.string.authtoolkit_not_now_button).let { notNowButtonText ->
                                        val turnOnButton =
                                            createButton(
                                                this@OneTapSignInActivity,
                                                turnOnButtonText
                                            ) {
                                                oneTapSignInViewModel.shareSignIn(
                                                    AutoSignInOption.ENABLE,
                                                    turnOnButtonText
                                                )
                                            }
                                        val notNowButton =
                                            createButton(
                                                this@OneTapSignInActivity,
                                                notNowButtonText
                                            ) {
                                                oneTapSignInViewModel.shareSignIn(
                                                    AutoSignInOption.NOT_NOW,
                                                    notNowButtonText
                                                )
                                            }
                                        val neverButton =
                                            createButton(
                                                this@OneTapSignInActivity,
                                                neverButtonText
                                            ) {
                                                oneTapSignInViewModel.shareSignIn(
                                                    AutoSignInOption.NEVER,
                                                    neverButtonText
                                                )
                                            }

                                        // Buttons are stacked in argument order, for example Turn
                                        // on, Not now, Never when showNever is true.
                                        if (showNever) {
                                            createVerticalButtonLayout(
                                                this@OneTapSignInActivity,
                                                turnOnButton,
                                                notNowButton,
                                                neverButton
                                            )
                                        } else {
                                            createVerticalButtonLayout(
                                                this@OneTapSignInActivity,
                                                turnOnButton,
                                                notNowButton
                                            )
                                        }
                                    }
                                }
                        }
                )
            }
            .create().also {
                // Stored so onDestroy can dismiss it if the activity is torn down while the prompt
                // is visible.
                alertDialog = it
                it.show()
            }
    }

    override fun onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving the activity's window.
        alertDialog?.dismiss()
        alertDialog = null
        super.onDestroy()
    }

    /**
     * The positive button and the Back key both report AuthCodeFailure and then finish the
     * activity.
     */
    private fun showOTFailureDialogAlert() {
        val buttonDialogInterfaceListener =
            DialogInterface.OnClickListener { _, _ ->
                signInFailure(OneTapSignInFailureType.AuthCodeFailure)
            }
        alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.authtoolkit_onetap_signin_failure_message_title)
            .setMessage(R.string.authtoolkit_please_try_again)
            .setPositiveButton(R.string.authtoolkit_signin, buttonDialogInterfaceListener)
            .setCancelable(false)
            .create()
        alertDialog?.show()
        // The listener returns true for every key, so all key events are consumed; only Back
        // triggers cancel and the failure report.
        alertDialog?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                alertDialog?.cancel()
                signInFailure(OneTapSignInFailureType.AuthCodeFailure)
            }
            true
        }
    }

    private fun signIn() {
        // The flag on the view model makes beginSignIn run at most once per view model instance,
        // even if onCreate runs again with the same view model.
        if (!oneTapSignInViewModel.showSignIn) {
            oneTapSignInViewModel.showSignIn = true
            // Passing the activity scopes these listeners to it, so the Play services Task drops
            // them when the activity stops.
            oneTapClient.beginSignIn(createSignInRequest())
                .addOnSuccessListener(this) { result ->
                    try {
                        val intentSenderRequest =
                            IntentSenderRequest.Builder(result.pendingIntent.intentSender).build()
                        loginResultHandler.launch(intentSenderRequest)
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                }
                .addOnFailureListener(this) {
                    // Any beginSignIn failure, such as no saved password being available, is
                    // reported as NoCredentialFailure.
                    signInFailure(OneTapSignInFailureType.NoCredentialFailure)
                }
        }
    }

    /**
     * Registered in a property initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires.
     */
    private val loginResultHandler: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            try {
                // Throws ApiException when the user dismissed the sheet or the result could not be
                // read.
                oneTapClient.getSignInCredentialFromIntent(result.data).apply {
                    // A credential is forwarded only when it carries a password, with id as the
                    // account identifier; when password is null, no call is made here.
                    password?.let {
                        oneTapSignInViewModel.signIn(id, it)
                    }
                }
            } catch (e: ApiException) {
                e.printStackTrace()
                // For example, a CANCELED status maps to OneTapCanceled, and any other status code
                // maps to AuthCodeFailure.
                if (e.statusCode == CommonStatusCodes.CANCELED) {
                    signInFailure(OneTapSignInFailureType.OneTapCanceled)
                } else {
                    signInFailure(OneTapSignInFailureType.AuthCodeFailure)
                }
            }
        }

    private fun signInFailure(failureType: OneTapSignInFailureType) {
        // The callback is optional; finish runs whether or not a callback is set.
        oneTapSignInViewModel.oneTapCallBack?.onFailure(failureType)
        finish()
    }

    /**
     * Only password options are enabled, so the One Tap sheet offers saved passwords and no Google
     * ID tokens.
     */
    private fun createSignInRequest(): BeginSignInRequest =
        BeginSignInRequest.builder()
            .setPasswordRequestOptions(
                BeginSignInRequest.PasswordRequestOptions.builder()
                    .setSupported(true)
                    .build()
            )
            .build()
}
