/*
 * Shows the consent step of account linking, inflating a phone or tablet layout and redrawing
 * whichever state the activity-scoped AccountLinkingViewModel posts to uiModelLiveData. The view
 * references are bound in onViewCreated before observing starts, and the consent state fills them
 * with the client's name, the signed-in user and a privacy dropdown. Clicks go back to the view
 * model: continuing requests an auth code whose callbacks either return a result or open a URL and
 * then finish the activity, while switching account and closing also end the activity. Failures
 * appear as simple alert dialogs.
 */
package uk.co.quarator.authtoolkit.accountlinking

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import uk.co.quarator.authtoolkit.profiles.view.show
import uk.co.quarator.authtoolkitlibrary.R

internal class ConsentScreenFragment : Fragment() {

    private lateinit var accountLinkingViewModel: AccountLinkingViewModel

    private lateinit var clientName: String

    private lateinit var connectTitleTextView: TextView
    private lateinit var descriptionText: TextView

    private lateinit var primaryUserLabel: TextView
    private lateinit var secondaryUserLabel: TextView

    private lateinit var ageLayout: ConstraintLayout
    private lateinit var agePolicyText: TextView
    private lateinit var okButton: Button
    private lateinit var consentLayout: ConstraintLayout

    private lateinit var accountLinkingButton: Button
    private lateinit var signInWithDiffAccountButton: TextView

    private lateinit var closeButtonView: ImageView
    private lateinit var userAvatar: ImageView

    private lateinit var dropdownTitleAndIcon: LinearLayout
    private lateinit var dropdownTextView: TextView

    /**
     * Read from a resource bool, so the value follows the device's resource qualifiers rather than
     * any check in code.
     */
    private var isTablet: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isTablet = resources.getBoolean(R.bool.authtoolkit_isTablet)

        val layoutToInflate = when (isTablet) {
            true -> R.layout.authtoolkit_consent_screen_tablet
            else -> R.layout.authtoolkit_consent_screen
        }

        // Both layouts must hold every id looked up in setUpViews and setupDropdownText, since the
        // same lookups run whichever one is inflated.
        return inflater.inflate(layoutToInflate, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to the activity, so this fragment shares its state with the rest
        // of the account-linking flow. onCreate runs before onCreateView, so clientName is set
        // before any view uses it.
        accountLinkingViewModel = ViewModelProvider(requireActivity())[AccountLinkingViewModel::class.java]
        // clientName holds the client's display name, and it fills the %s placeholders in the title,
        // description, age-policy and error strings.
        clientName = accountLinkingViewModel.thirdPartyClient.clientName
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binding the views has to happen before observing, because the LiveData can deliver its
        // current value at once and the show methods use these fields.
        setUpViews()

        // Tying the observer to viewLifecycleOwner stops updates once the view is destroyed, so no
        // handler touches views from an old layout.
        accountLinkingViewModel.uiModelLiveData.observe(viewLifecycleOwner) { uiModel ->
            when (uiModel) {
                is AccountLinkingUIModel.ShowConsentScreen -> showConsentScreen()
                is AccountLinkingUIModel.AgePolicy -> showAgePolicyView()
                is AccountLinkingUIModel.FailedSigningOut -> showFailedToSignOutDialog()
                // A null value leaves the screen as inflated, with nothing drawn from the view
                // model yet.
                null -> {}
            }
        }
    }

    private fun setUpViews() {
        primaryUserLabel = requireView().findViewById(R.id.account_linking_moniker)
        closeButtonView = requireView().findViewById(R.id.account_header_close_button)

        accountLinkingButton = requireView().findViewById(R.id.continue_linking)
        signInWithDiffAccountButton = requireView().findViewById(R.id.sign_in_with_different_account)

        userAvatar = requireView().findViewById(R.id.profile_avatar)
        secondaryUserLabel = requireView().findViewById(R.id.user_email)

        connectTitleTextView = requireView().findViewById(R.id.connect_sonos_title)
        descriptionText = requireView().findViewById(R.id.connect_sonos_text)

        consentLayout = requireView().findViewById(R.id.user_consent)
        ageLayout = requireView().findViewById(R.id.age_policy_layout)
        agePolicyText = requireView().findViewById(R.id.age_policy_text)
        okButton = requireView().findViewById(R.id.ok_button)
    }

    /**
     * Called from both showConsentScreen and showAgePolicyView, so each state shown wires these
     * listeners again; setting a listener replaces the earlier one rather than adding to it.
     */
    private fun setOnClickListeners() {
        accountLinkingButton.setOnClickListener {
            // Request an auth code, then handle its success or failure.
            accountLinkingViewModel.requestAuthCode(
                ::onAuthCodeSuccess,
                ::onAuthCodeFailure
            )
        }

        // switchAccount runs before the user confirms; choosing cancel in the dialog only
        // dismisses it.
        signInWithDiffAccountButton.setOnClickListener {
            accountLinkingViewModel.switchAccount()
            showConfirmSignOutDialog()
        }

        closeButtonView.setOnClickListener {
            accountLinkingViewModel.close()
            requireActivity().finish()
        }
    }

    private fun showConsentScreen() {
        consentLayout.visibility = View.VISIBLE
        setClientNameText()
        // The click listeners are attached here, only after the consent layout has been made
        // visible.
        setOnClickListeners()
        updateUser()
        setupDropdownText()
        statusBarIconsColor()
        closeButtonView.show()
    }

    private fun showAgePolicyView() {
        statusBarIconsColor()
        setOnClickListeners()
        closeButtonView.show()

        val text = getString(R.string.authtoolkit_age_policy_text)
        agePolicyText.text = text.format(clientName)

        // In the age-policy state the OK button only closes the activity; no auth code is
        // requested.
        okButton.setOnClickListener {
            requireActivity().finish()
        }

        // Hiding consentLayout and showing ageLayout swaps the two panels that share the same
        // screen.
        consentLayout.visibility = View.GONE
        ageLayout.visibility = View.VISIBLE
    }

    private fun showConfirmSignOutDialog() {
        activity?.let {
            val builder = AlertDialog.Builder(it, R.style.authtoolkit_alertDialogTheme)
            builder.apply {
                setTitle(R.string.authtoolkit_continue_with_different_account_title)

                val text = getString(R.string.authtoolkit_continue_with_different_account_text)
                // The template takes the user moniker first and the client name second, so its
                // placeholders must stay in that order; the result is parsed as HTML.
                val message = text.format(accountLinkingViewModel.getUserMoniker(), accountLinkingViewModel.thirdPartyClient.clientName)
                setMessage(
                    HtmlCompat.fromHtml(
                        message,
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                )

                // Confirming asks the view model to sign out and ends the activity straight away.
                setPositiveButton(R.string.authtoolkit_continue) { _, _ ->
                    accountLinkingViewModel.requestSignOut()
                    activity?.finish()
                }
                setNegativeButton(getString(R.string.authtoolkit_cancel)) { dialog, _ -> dialog.dismiss() }
                show()
            }
        }
    }

    private fun showFailedToSignOutDialog() {
        showDialog(getString(R.string.authtoolkit_trouble_sign_out))
    }

    /**
     * The title is the only part that changes; the message is always the fixed try-again string,
     * with an OK button that just dismisses.
     */
    private fun showDialog(title: String? = null) {
        val onClick = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }
        val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.authtoolkit_alertDialogTheme)
            .setTitle(title)
            .setMessage(R.string.authtoolkit_try_again)
            .setPositiveButton(R.string.authtoolkit_ok, onClick)

        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    private fun updateUser() {
        userAvatar.setImageDrawable(accountLinkingViewModel.getUserAvatar(requireContext()))

        // With a display name, the name goes on the first line and the credential on the second.
        // With a null or blank name, the credential moves to the first line and the second label
        // is hidden.
        if (!accountLinkingViewModel.getUserDisplayName().isNullOrBlank()) {
            primaryUserLabel.text = accountLinkingViewModel.getUserDisplayName()
            secondaryUserLabel.text = accountLinkingViewModel.getUserCredential()
        } else {
            primaryUserLabel.text = accountLinkingViewModel.getUserCredential()
            secondaryUserLabel.visibility = View.GONE
        }
    }

    private fun setClientNameText() {
        val title = getString(R.string.authtoolkit_connect_third_party_title)
        connectTitleTextView.text = title.format(clientName)

        val description = getString(R.string.authtoolkit_connect_third_party_text)
        descriptionText.text = description.format(clientName)
    }

    private fun statusBarIconsColor() {
        val windowInsetController = WindowInsetsControllerCompat(requireActivity().window, requireActivity().window.decorView)
        // Light status bar appearance means dark icons, which fit the light grey colour set on the
        // next line.
        windowInsetController.isAppearanceLightStatusBars = true
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireActivity(), R.color.authtoolkit_light_grey_background)
    }

    private fun setupDropdownText() {
        // These two views are looked up here, not in setUpViews, so they are bound only once the
        // consent state is shown.
        dropdownTitleAndIcon = requireView().findViewById(R.id.dropdown_layout)
        dropdownTextView = requireView().findViewById(R.id.dropdown_text)

        val dropdownIcon: ImageView = requireView().findViewById(R.id.dropdown_icon)
        val text = getString(R.string.authtoolkit_more_about_data_text)

        // The three values fill the template in order: client name, privacy policy URL, then the
        // policy link text.
        val message = text.format(
            clientName,
            accountLinkingViewModel.thirdPartyClient.privacyPolicyUrl,
            accountLinkingViewModel.thirdPartyClient.privacyPolicy
        )

        dropdownTextView.text = HtmlCompat.fromHtml(
            message,
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // LinkMovementMethod makes the links produced by the HTML parse respond to taps; without
        // it they would show as plain text.
        dropdownTextView.movementMethod = LinkMovementMethod.getInstance()

        dropdownTitleAndIcon.setOnClickListener {

            dropdownTextView.visibility = if (dropdownTextView.visibility == View.VISIBLE) {
                View.GONE
            } else {
                View.VISIBLE
            }

            // Each tap adds 180 degrees, so the arrow turns 0, 180, 360 and so on, flipping its
            // direction on every toggle while the value keeps growing.
            dropdownIcon.rotation = dropdownIcon.rotation + 180
        }
    }

    /**
     * Hands a received auth code to the handler of the matching third-party client.
     */
    internal fun onAuthCodeSuccess(authCode: String) {

        // Only the ThirdPartyClient.Sonos id takes the first branch; any other clientId is handled
        // by the URL-opening path.
        when (accountLinkingViewModel.clientId == ThirdPartyClient.Sonos.clientId) {
            true -> sonosAuthCodeSuccess(authCode)
            false -> alexaAuthCodeSuccess(authCode)
        }
    }

    /**
     * Reports the failure to the view model first, then shows an error dialog naming the client.
     */
    internal fun onAuthCodeFailure() {
        accountLinkingViewModel.failure()

        // runOnUiThread makes the dialog get built on the main thread whichever thread calls this.
        // If the fragment is detached, activity is null and no dialog is shown.
        activity?.runOnUiThread {
            val errorMessage = getString(R.string.authtoolkit_could_not_connect_third_party)
            showDialog(errorMessage.format(clientName))
        }
    }

    /**
     * Returns the response built from the auth code to whoever started the activity, then closes
     * it.
     */
    private fun sonosAuthCodeSuccess(authCode: String) {
        val response = accountLinkingViewModel.sonosAccountLinkingResponse(authCode)
        activity?.setResult(Activity.RESULT_OK, response)
        activity?.finish()
    }

    /**
     * The view model turns the auth code into a URL, which is opened with an ACTION_VIEW intent
     * before this activity finishes.
     */
    private fun alexaAuthCodeSuccess(authCode: String) {
        val url = accountLinkingViewModel.alexaAccountLinkingResponse(authCode)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        activity?.finish()
    }
}
