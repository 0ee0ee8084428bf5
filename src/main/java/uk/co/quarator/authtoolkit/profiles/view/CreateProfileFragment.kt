/*
 * Runs the create-profile page. In onCreate it gets its view model from
 * CreateProfileDependencyProvider. In onViewCreated it wires the form's controls to that view
 * model and renders what the view model posts. Three panels, the form, loading and confirmation,
 * are shown one at a time. UI models switch between them, and error events return to the form with
 * a message and send an error stat. Closing and finishing are not done here; they are posted to
 * the SharedViewModel for the activity to act on.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import java.util.Calendar
import uk.co.quarator.authtoolkit.profiles.domain.CreateProfileDependencyProvider
import uk.co.quarator.authtoolkitlibrary.R
import uk.co.quarator.authtoolkitshared.setSafePadding

/**
 * The add-child page: a display name and a date of birth, then a confirmation once the new
 * profile is created and made active.
 */
internal class CreateProfileFragment : Fragment() {

    /**
     * Activity-scoped, so this is the same instance the host activity uses for navigation.
     */
    private val sharedProfileViewModel: SharedViewModel by activityViewModels()
    /**
     * Stays null when the provider had no dependencies. Every later use then falls back to a
     * default or returns early.
     */
    private var createProfileViewModel: CreateProfileViewModel? = null

    /** While the profile is being created, leaving the page is not allowed. */
    val isLoading: Boolean
        get() = createProfileViewModel?.isLoading ?: false

    private lateinit var formView: View
    private lateinit var loadingView: View
    private lateinit var confirmationView: View
    private lateinit var displayNameInput: EditText
    private lateinit var displayNameError: TextView
    private lateinit var dobDisplay: TextView
    private lateinit var dobError: TextView
    private lateinit var generalError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getViewModel throws IllegalStateException when no dependencies were set. In that case
        // the host activity is finished instead of showing the page.
        try {
            createProfileViewModel = CreateProfileDependencyProvider.getViewModel(this) as CreateProfileViewModel
            // Runs only on first creation, not on restore, so activateCampaign runs once per
            // opening and not again on recreation.
            if (savedInstanceState == null) createProfileViewModel?.activateCampaign()
        } catch (e: IllegalStateException) {
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.authtoolkit_create_profile_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skips all wiring when onCreate found no view model, since the activity is already
        // finishing.
        val viewModel = createProfileViewModel ?: return
        view.setSafePadding()
        formView = view.findViewById(R.id.create_profile_form)
        loadingView = view.findViewById(R.id.create_profile_loading)
        confirmationView = view.findViewById(R.id.create_profile_confirmation)
        displayNameInput = view.findViewById(R.id.display_name_input)
        displayNameError = view.findViewById(R.id.display_name_error)
        dobDisplay = view.findViewById(R.id.dob_display)
        dobError = view.findViewById(R.id.dob_error)
        generalError = view.findViewById(R.id.create_profile_error)

        if (viewModel.shouldShowDobInfo) view.findViewById<View>(R.id.dob_info).show()
        view.findViewById<View>(R.id.create_profile_close_button).setOnClickListener { close() }
        dobDisplay.setOnClickListener { showDatePicker() }
        view.findViewById<View>(R.id.create_profile_submit).setOnClickListener {
            // Clears the old name and general errors before a new attempt. The date error is
            // cleared only through ClearDobError.
            displayNameError.hide()
            generalError.hide()
            viewModel.createProfile(displayNameInput.text.toString())
        }
        view.findViewById<View>(R.id.confirmation_done).setOnClickListener {
            sharedProfileViewModel.backFromCreateConfirmation()
        }
        // Back is routed to close, so it reports the same stat as the close button.
        onBackPressHandler { close() }

        // Observes with the view's lifecycle, so a recreated view subscribes afresh and the old
        // view stops receiving updates.
        viewModel.uiModelLiveData.observe(viewLifecycleOwner) { uiModel ->
            when (uiModel) {
                is CreateProfileUIModel.ShowLoading -> showOnly(loadingView)
                is CreateProfileUIModel.ShowConfirm -> showOnly(confirmationView)
                is CreateProfileUIModel.ClearDobError -> dobError.hide()
                is CreateProfileUIModel.UpdateDobDisplay -> dobDisplay.text = uiModel.displayDate
            }
        }
        // Every error first returns to the form, which hides the loading or confirmation panel
        // before the message appears.
        viewModel.errorEventLiveData.observe(viewLifecycleOwner) { errorEvent ->
            showOnly(formView)
            // Each error chooses its text view, its message (the view model's own text for the
            // validation and server cases) and the name and type sent with the stat.
            when (errorEvent) {
                is CreateProfileErrorEvent.DisplayNameEmptyError ->
                    showError(displayNameError, getString(R.string.authtoolkit_display_name_empty), "display-name-empty", "validation")
                is CreateProfileErrorEvent.DisplayNameValidationError ->
                    showError(displayNameError, errorEvent.message, "display-name-invalid", "validation")
                is CreateProfileErrorEvent.DateOfBirthEmptyError ->
                    showError(dobError, getString(R.string.authtoolkit_dob_empty), "date-of-birth-empty", "validation")
                is CreateProfileErrorEvent.DateOfBirthTooOldError ->
                    showError(dobError, getString(R.string.authtoolkit_dob_too_old), "date-of-birth-too-old", "validation")
                is CreateProfileErrorEvent.DateOfBirthValidationError ->
                    showError(dobError, errorEvent.message, "date-of-birth-invalid", "validation")
                is CreateProfileErrorEvent.ServerFailureError ->
                    showError(generalError, errorEvent.message, "create-profile-failed", "server")
                is CreateProfileErrorEvent.UnrecoverableFailure ->
                    showError(generalError, getString(R.string.authtoolkit_something_went_wrong), "create-profile-failed", "unrecoverable")
            }
        }
    }

    /**
     * Reports the close first, then asks the activity through the shared view model to leave the
     * page.
     */
    private fun close() {
        createProfileViewModel?.closeProfileCreationPageSelectEvent()
        sharedProfileViewModel.backFromCreateProfile()
    }

    private fun showDatePicker() {
        // The picker opens on the date already chosen, or on today if there is none.
        val date = createProfileViewModel?.dateOfBirth ?: Calendar.getInstance()
        DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth -> createProfileViewModel?.onDateSet(year, month, dayOfMonth) },
            date.get(Calendar.YEAR),
            date.get(Calendar.MONTH),
            date.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun showOnly(visibleView: View) {
        // Exactly the panel passed in is shown and the other two are hidden.
        listOf(formView, loadingView, confirmationView).forEach { if (it == visibleView) it.show() else it.hide() }
    }

    private fun showError(errorView: TextView, message: String, errorName: String, errorType: String) {
        errorView.text = message
        errorView.show()
        // Every shown error is also reported, with the same message the user sees.
        createProfileViewModel?.sendErrorEvent(errorName, message, errorType)
    }
}
