/*
 * Builds the Compose sign-in screen and the previews that show it on phone, automotive and
 * large-screen layouts. NativeSignIn holds the typed username and password itself and reads
 * everything else from the view model's uiState flow. It sends sign-in, error, auto-sign-in and
 * dismiss events back through model method references. A DeviceType value chooses the widths,
 * heights, header, image and help section. Each preview builds a real view model with a fake
 * callback and pairs it with a DeviceType made from that same model.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.material3.Surface
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavController
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInDependencies
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInViewModel
import uk.co.quarator.authtoolkitnativeauthui.R
import uk.co.quarator.authtoolkitnativeauthui.SignInContainer
import uk.co.quarator.authtoolkitnativeauthui.theme.NativeSignInTheme
import uk.co.quarator.authtoolkitnativeauthui.ui.components.AutomotiveHelpSection
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType
import uk.co.quarator.authtoolkitnativeauthui.ui.components.MobileHelpSection
import uk.co.quarator.authtoolkitnativeauthui.ui.components.previewFontScaleProvider
import uk.co.quarator.authtoolkitnativeauthui.ui.error.ErrorCodeHandler
import uk.co.quarator.authtoolkitnativeauthui.ui.error.ErrorMessageUi
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorType
import uk.co.quarator.authtoolkitnativeauthui.ui.navigation.NavigationBar
import uk.co.quarator.authtoolkitnativeauthui.ui.textFields.PasswordField
import uk.co.quarator.authtoolkitnativeauthui.ui.textFields.UserNameField
import uk.co.quarator.authtoolkitshared.AutoSignInDialog
import uk.co.quarator.authtoolkitshared.AutoSignInOption

@Composable
fun NativeSignIn(
    model: NativeSignInViewModel = viewModel(),
    navController: NavController,
    deviceType: DeviceType,
    finishActivity: () -> Unit
) {
    // Username and password live here rather than in the model, and rememberSaveable keeps them
    // across recreation; the model only sees them when signIn is called with them.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val scrollState = rememberScrollState()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // collectAsState recomposes the screen on every new uiState value, so the error messages,
    // dialog and finish flag below always follow the latest state.
    val uiState by model.uiState.collectAsState()
    val isTablet = deviceType.isTablet
    val isMobile = deviceType.isMobile
    val isWideScreen = deviceType.wideScreen
    val isLargeScreen = deviceType.largeScreen
    val isLandscape = deviceType.isTabletLandscapeMode

    // Runs inside composition, before any layout is emitted, whenever the model's state has the
    // finish flag set.
    if (uiState.finishActivity) {
        finishActivity()
    }
    val keyboardController = LocalSoftwareKeyboardController.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Wide screens get a fixed 980dp column with no top padding; other devices take
        // deviceType.widthPercent of the width plus its top padding. Both scroll with the one
        // scrollState.
        Column(
            modifier = if (isWideScreen) Modifier
                .width(980.dp)
                .verticalScroll(scrollState)
            else
                Modifier
                    .fillMaxWidth(deviceType.widthPercent)
                    .padding(top = deviceType.topPadding)
                    .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The block row is 28dp tall on phones and 40dp otherwise, with 32dp above it and 24dp
            // below it.
            BBCBlocks(
                modifier = Modifier.padding(top = 32.dp, bottom = 24.dp).fillMaxSize()
                    .height(if (isMobile) 28.dp else 40.dp)
            )
            // The title is shown only when at least one of the three flags holds, so a device with
            // none of them starts straight at the spacer.
            if (isLargeScreen || isMobile || isTablet)
                HeaderWithVisibility()

            Spacer(Modifier.height(24.dp))
            // In tablet landscape mode the identifiers image and its trailing 24dp spacer are both
            // dropped, which pulls the form up by the image height plus 24dp.
            if (isLandscape.not()) {
                Image(
                    painterResource(id = R.drawable.authtoolkit_identifiers),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                )
                Spacer(Modifier.height(24.dp))
            }
            ErrorCodeHandler(uiState.errorState, model.hideUnder13Registration, model::onErrorEvent)

            // The dialog is composed only while the state asks for it, and the third button
            // appears only when showNeverButton is set; the user's choice goes to
            // model.shareSignIn.
            if (uiState.autoSignInState.showAutoSignInScreen)
                AutoSignInDialog(
                    showThirdButton = uiState.autoSignInState.showNeverButton,
                    share = model::shareSignIn
                )

            // Below the username there is either the error message or a 24dp spacer. Because
            // composables return Unit, the elvis branch runs only when usernameError is null.
            UserNameField(username, { username = it }, deviceType, uiState, model::clearErrorState)
            uiState.errorState.usernameError?.let {
                ErrorMessageUi(
                    it,
                    uiState.errorState.userIdentifierErrorID,
                    signInErrorType = SignInErrorType.USERNAME_VALIDATION_ERROR,
                    invokeErrorMessage = model::onErrorEvent,
                )
            } ?: Spacer(Modifier.height(24.dp))

            // The field is handed the username and model::signIn as well as its own value, the
            // same pair the button below uses.
            PasswordField(
                username,
                password,
                { password = it },
                deviceType,
                uiState,
                model::clearErrorState,
                model::signIn,
                model::showOrHidePasswordClicked,
            )
            // Unlike the username, no spacer stands in when there is no password error; the
            // button's 24dp vertical padding gives the gap instead.
            uiState.errorState.passwordError?.let {
                ErrorMessageUi(
                    it,
                    uiState.errorState.passwordErrorID,
                    signInErrorType = SignInErrorType.PASSWORD_VALIDATION_ERROR,
                    invokeErrorMessage = model::onErrorEvent,
                )
            }

            // A click signs in with the current field values and then hides the keyboard; the safe
            // call skips the hide when no keyboard controller is present.
            Button(
                onClick = {
                    model.signIn(username, password)
                    keyboardController?.hide()
                          },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = 24.dp)
                    .height(if (isMobile) 52.dp else 76.dp)
                    .then(
                        if (isMobile || isTablet) Modifier.fillMaxWidth()
                        else Modifier.width(300.dp)
                    )
                    .bringIntoViewRequester(bringIntoViewRequester),
                shape = RoundedCornerShape(0.dp)
            ) {
                ButtonContent(isMobile)
            }

            if (isMobile || isTablet) {
                MobileHelpSection(navController, model)
            } else {
                AutomotiveHelpSection(navController, model)
            }
        }
    }
    // The bar sits outside the Row and takes a mobile-or-tablet flag; its action asks the model to
    // dismiss the sign-in screen rather than finishing here.
    NavigationBar(false, isMobile || isTablet) {
        model.dismissSignInScreen()
    }
}

/**
 * A single centered title showing the sign-in string in displayLarge, coloured onBackground so it
 * follows the theme's background.
 */
@Composable
fun HeaderWithVisibility() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(id = R.string.authtoolkit_signin),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.displayLarge
        )
    }
}

/**
 * The sign-in button's label: the sign-in text in white, a size smaller on phones.
 */
@Composable
fun RowScope.ButtonContent(isMobile: Boolean) {
    Text(
        text = stringResource(R.string.authtoolkit_signin),
        color = Color.White,
        style = if (isMobile) MaterialTheme.typography.displaySmall else MaterialTheme.typography.displayMedium,
    )
}

@Preview
@Composable
fun PreviewMobile() {
    NativeSignInTheme {
        previewContentMobile()
    }
}

@Preview
@Composable
fun PreviewAutomotive() {
    // Only this preview passes isAutomotive to the theme; its view model is built with the
    // automotive flag as well.
    NativeSignInTheme(isAutomotive = true) {
        previewContentAutomotive()
    }
}

/**
 * Both tablet previews render on the same large device spec. Portrait or landscape comes from the
 * DeviceType argument, not from the spec.
 */
@Preview(device = "spec:parent=Galaxy Tab S4")
@Composable
fun PreviewTabletPortrait() {
    NativeSignInTheme {
        previewContentTabletPortrait()
    }
}

@Preview(device = "spec:parent=Galaxy Tab S4")
@Composable
fun PreviewTabletLandscape() {
    NativeSignInTheme {
        previewContentTabletLandscape()
    }
}

/**
 * Builds a real NativeSignInViewModel whose dependencies carry FakeCallback, so previews never
 * reach a live callback. The defaults give no auto-sign-in screen, AutoSignInOption.ENABLE and
 * under-13 registration left visible. The arguments are positional, so their order must match the
 * NativeSignInDependencies constructor.
 */
fun previewSignInViewModel(
    isAutomotive: Boolean = false,
    showAutoSignIn: Boolean = false,
    autoSignInOption: AutoSignInOption = AutoSignInOption.ENABLE,
    hideUnder13Registration: Boolean = false
): NativeSignInViewModel {
    return NativeSignInViewModel(
        dependencies =
        NativeSignInDependencies(
            FakeCallback,
            isAutomotive,
            showAutoSignIn,
            autoSignInOption,
            hideUnder13Registration,
            ""
        )
    )
}

/**
 * Phone portrait: DeviceType(false, ORIENTATION_PORTRAIT).
 */
@Composable
fun previewContentMobile() {
    // The same model instance goes to both NativeSignIn and DeviceType, so the layout flags and
    // the screen read one source; the finish callback is a no-op.
    val signInViewModel = previewSignInViewModel()
    Surface {
        NativeSignIn(
            signInViewModel,
            rememberNavController(),
            DeviceType(signInViewModel, false, Configuration.ORIENTATION_PORTRAIT, previewFontScaleProvider),
            {}
        )
    }
}

/**
 * Automotive: the same device values as the phone, with an automotive model.
 */
@Composable
fun previewContentAutomotive() {
    val signInViewModel = previewSignInViewModel(isAutomotive = true)
    Surface {
        NativeSignIn(
            signInViewModel,
            rememberNavController(),
            DeviceType(signInViewModel, false, Configuration.ORIENTATION_PORTRAIT, previewFontScaleProvider),
            {}
        )
    }
}

/**
 * Matches the phone preview except that the device is large.
 */
@Composable
fun previewContentTabletPortrait() {
    // The model here is the default phone one; only the DeviceType's large flag changes the
    // layout.
    val signInViewModel = previewSignInViewModel()
    Surface {
        NativeSignIn(
            signInViewModel,
            rememberNavController(),
            DeviceType(signInViewModel, true, Configuration.ORIENTATION_PORTRAIT, previewFontScaleProvider),
            {}
        )
    }
}

/**
 * Large landscape, through SignInContainer rather than NativeSignIn, so no nav controller is
 * created here.
 */
@Composable
fun previewContentTabletLandscape() {
    // SignInContainer receives only the model and a landscape DeviceType, so NativeSignIn's
    // landscape branch, which drops the image, is reached only through whatever that container
    // composes.
    val signInViewModel = previewSignInViewModel()
    Surface {
        SignInContainer(
            signInViewModel,
            DeviceType(signInViewModel, true, Configuration.ORIENTATION_LANDSCAPE, previewFontScaleProvider)
        )
    }
}
