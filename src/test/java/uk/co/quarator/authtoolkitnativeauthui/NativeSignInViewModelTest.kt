/*
 * Exercises the native sign-in view model and activity through a callback that records what it is
 * asked to do. Each callback appends a line to calls, and signInResult decides what the fake
 * sign-in returns. Each test drives the model, drains the main looper so the launched work
 * finishes, and then compares the recorded calls with the ui state. The last test checks on its
 * own how mapSignInError parses a server's error body.
 */
package uk.co.quarator.authtoolkitnativeauthui

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInError
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorException
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorType
import uk.co.quarator.authtoolkitnativeauthui.ui.error.mapSignInError
import uk.co.quarator.authtoolkitshared.AutoSignInOption

@RunWith(RobolectricTestRunner::class)
class NativeSignInViewModelTest {
    /**
     * The callback calls, in order; JUnit builds a new test object for each test, so every test
     * starts with an empty list.
     */
    private val calls = mutableListOf<String>()
    /**
     * Mutable, so a test can make the next sign-in fail; it starts as a success whose code the
     * model then passes to exchange.
     */
    private var signInResult: Result<String> = Result.success("code-1")

    private val callback = object : NativeSignInCallback {
        // Records the username only, so assertions never depend on the password.
        override suspend fun signIn(username: String, password: String): Result<String> {
            calls += "signIn $username"
            return signInResult
        }

        override suspend fun exchange(authCode: String): Result<Boolean> {
            calls += "exchange $authCode"
            return Result.success(true)
        }

        override fun onSuccess() {
            calls += "success"
        }

        override fun onSignInShare(autoSignInOptInChoice: AutoSignInOption, autoSignInOptionText: String) {
            calls += "share $autoSignInOptInChoice"
        }

        // These callbacks record nothing, so they never appear in calls.
        override fun onCancel() {}
        override fun onHelpViewed(helpText: String) {}
        override fun onRegistrationViewed() {}
        override fun onSignInViewed() {
            calls += "viewed"
        }
        override fun showOrHideToggleClicked(itemName: String) {}
        override fun onError(message: String, signInErrorType: SignInErrorType, errorType: String?) {}
    }

    /**
     * Arguments in order: the callback, false, true, the auto sign-in option under test, false and
     * a help URL; only the option differs between tests.
     */
    private fun viewModel(option: AutoSignInOption?) =
        NativeSignInViewModel(NativeSignInDependencies(callback, false, true, option, false, "https://help.example/"))

    /**
     * Runs the main looper's due tasks, which is where the view model's launched sign-in work
     * completes under Robolectric.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun newUserSignsInThenChoosesAutoSignIn() {
        val viewModel = viewModel(AutoSignInOption.NOT_NOW)
        viewModel.signIn("sam", "secret")
        // Nothing is recorded until the looper is drained, because signIn only launches the work.
        idle()

        // The code from signIn goes to exchange, and success follows; the auto sign-in offer comes
        // only after that.
        assertEquals(listOf("signIn sam", "exchange code-1", "success"), calls)
        val offer = viewModel.uiState.value.autoSignInState
        // With NOT_NOW as the stored choice, the model offers the auto sign-in screen with its
        // never button.
        assertTrue(offer.showAutoSignInScreen && offer.showNeverButton)

        // No idle is needed: the choice reaches the callback and finishActivity is set at once.
        viewModel.shareSignIn(AutoSignInOption.ENABLE, "Turn on")
        assertEquals("share ENABLE", calls.last())
        assertTrue(viewModel.uiState.value.finishActivity)
    }

    @Test
    fun errorsAreShownWithoutFinishing() {
        val viewModel = viewModel(AutoSignInOption.ENABLE)
        // An empty username is rejected before any work is launched: the error is set at once and
        // the callback is never called.
        viewModel.signIn("", "secret")
        assertEquals(SignInErrorType.NO_CREDENTIALS_ERROR_MESSAGE, viewModel.uiState.value.errorState.errorType)
        assertTrue(calls.isEmpty())

        // The next sign-in fails with an account-locked error wrapped in SignInErrorException, and
        // the model takes its type into errorState.
        signInResult = Result.failure(SignInErrorException(SignInError(true, errorType = SignInErrorType.ACCOUNT_LOCKED_ERROR)))
        viewModel.signIn("sam", "secret")
        idle()
        assertEquals(SignInErrorType.ACCOUNT_LOCKED_ERROR, viewModel.uiState.value.errorState.errorType)
        // Only signIn is recorded: a failed sign-in goes on to neither exchange nor success.
        assertEquals(listOf("signIn sam"), calls)
    }

    @Test
    fun activityShowsTheFormFromTheCoordinatorsDependencies() {
        // The activity reads its dependencies from the static provider, so they must be set before
        // it is built; the field keeps its value for anything run later in the same process.
        NativeSignInDependencyProvider.nativeSignInDependencies =
            NativeSignInDependencies(callback, false, true, AutoSignInOption.ENABLE, false, "https://help.example/")
        val activity = Robolectric.buildActivity(NativeSignInActivity::class.java).setup().get()
        idle()

        assertFalse(activity.isFinishing)
        // The first thing the activity reports is that the sign-in screen was viewed.
        assertEquals("viewed", calls.first())
    }

    @Test
    fun validationBodyGivesFieldErrors() {
        // Only password is listed in invalidFields, so only the password fields are filled.
        val error = mapSignInError(
            """{"message":"validationError","invalidFields":["password"],
               "errors":{"password":{"message":"Too short","errorID":"1, 2..3"}}}"""
        )
        assertEquals("Too short", error.passwordError)
        // The errorID is normalised: from "1, 2..3" the comma and the space are dropped and the
        // dots collapse to one, giving "12.3".
        assertEquals("12.3", error.passwordErrorID)
        assertEquals(null, error.usernameError)
        // Any message other than validationError maps to the generic failure-with-message type.
        assertEquals(SignInErrorType.FAILURE_WITH_ERROR_MESSAGE, mapSignInError("""{"message":"other"}""").errorType)
    }
}
