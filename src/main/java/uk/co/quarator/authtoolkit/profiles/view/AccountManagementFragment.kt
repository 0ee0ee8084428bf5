/*
 * Runs an account-management screen that lists profiles and offers close, sign-out and settings
 * controls, driven by a view model obtained from a dependency provider. onCreate fetches that view
 * model; if it cannot, the host activity is finished, no view is inflated and onStart does
 * nothing. onStart either does a normal fetch or resumes after settings, chosen by a flag in the
 * activity-scoped SharedViewModel. onViewCreated wires the views and observes uiModelLiveData,
 * mapping each ProfileSelectionUIModel state to a display method or a dialog, whose buttons call
 * back into the view model. A single alertDialog field tracks the latest dialog so onDestroy can
 * dismiss it.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.quarator.authtoolkit.onetap.AlertDialogButtonUi
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementDependencyProvider
import uk.co.quarator.authtoolkit.profiles.listeners.AddChildListener
import uk.co.quarator.authtoolkit.profiles.listeners.SettingsListener
import uk.co.quarator.authtoolkitlibrary.R
import uk.co.quarator.authtoolkitshared.setSafePadding

internal class AccountManagementFragment : BaseProfilesFragment(), AddChildListener, SettingsListener {

    /**
     * Scoped to the activity, so the backFromSettings and forceRestart flags it carries are shared
     * with other fragments of the same activity.
     */
    private val sharedProfileViewModel: SharedViewModel by activityViewModels()
    private lateinit var accountManagementViewModel: AccountManagementViewModel
    private lateinit var closeButtonView: View
    private lateinit var signOutView: View
    private lateinit var headerView: View
    /**
     * Each dialog method overwrites this with the dialog it just built, so only the most recent
     * one is dismissed in onDestroy.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Returning null when the view model is unassigned means onViewCreated, which uses it, never
     * runs; the also call stores isTablet before choosing the layout, and showCreatePage and
     * settingsClicked read it later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        if (!::accountManagementViewModel.isInitialized) null else inflater.inflate(
            if (resources.getBoolean(R.bool.authtoolkit_isTablet).also { isTablet = it }) R.layout.authtoolkit_account_management_tablet_fragment else R.layout.authtoolkit_account_management_phone_fragment,
            container,
            false
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // If the provider throws IllegalStateException, the host activity is finished and onCreate
        // returns early, leaving the view model unassigned; the fragment then makes no view and
        // fetches nothing.
        accountManagementViewModel = try {
            AccountManagementDependencyProvider.getViewModel(this) as AccountManagementViewModel
        } catch (e: IllegalStateException) {
            activity?.finish()
            return
        }
    }

    override fun onStart() {
        super.onStart()
        if (!::accountManagementViewModel.isInitialized) return
        // A return from settings takes the lighter fetchOnReturnFromSettings path instead of a
        // full fetchData; returnFromSettings clears the flag so the next start fetches normally.
        if (sharedProfileViewModel.backFromSettings) {
            returnFromSettings()
        } else {
            accountManagementViewModel.fetchData()
        }
    }

    override fun showCreatePage() {
        // On tablets this fragment removes itself before the base class shows the create page; on
        // phones it stays in place.
        if (isTablet) {
            parentFragmentManager.beginTransaction()
                .remove(this)
                .commit()
        }

        super.showCreatePage()
    }

    override fun onResume() {
        super.onResume()
        // Cancelling the dialog is routed to requestClose, so the view model decides how to close
        // rather than the dialog just vanishing.
        dialog?.setOnCancelListener { onBackPressed() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setSafePadding()
        setUpAccountManagementViews()
        setUpFadingHeader()
        // The flag is one-shot: it is reset before the refresh, so a later recreation of the view
        // does not force another refresh.
        if (sharedProfileViewModel.forceRestart) {
            sharedProfileViewModel.forceRestart = false
            accountManagementViewModel.forceRefreshProfilesList()
        }

        onBackPressHandler {
            onBackPressed()
        }

        // Observing with viewLifecycleOwner ties the observer to the view, so it is removed when
        // the view is destroyed and re-added when it is recreated.
        accountManagementViewModel.uiModelLiveData.observe(
            viewLifecycleOwner
        ) { uiModel ->
            when (uiModel) {
                null -> {} // cleared once a sign-out dialog shows (clearUIModelData)
                is ProfileSelectionUIModel.FetchingProfiles -> if (uiModel.visibleLoading) {
                    displayManagerLoadingView(withClose = true)
                } else {
                    hideAllViews()
                }
                is ProfileSelectionUIModel.RefreshingTokens -> displayManagerLoadingView(withClose = false)
                is ProfileSelectionUIModel.FailedRefreshingTokens -> displaySorryDialog()
                is ProfileSelectionUIModel.ShowFallbackList -> displayFallBackView(uiModel)
                is ProfileSelectionUIModel.ShowList -> displayListView(uiModel)
                is ProfileSelectionUIModel.ShowAdminOnly -> displayAdminOnlyView(uiModel)
                is ProfileSelectionUIModel.ShowSharedSignOutDialog -> showSharedSignOutDialog()
                is ProfileSelectionUIModel.ShowSignOutDialog -> showSignOutDialog()
                is ProfileSelectionUIModel.FailedSigningOut -> showFailedToSignOutDialog()
                is ProfileSelectionUIModel.Finished -> finishHostActivity(uiModel.outcome)
            }
        }
    }

    override fun assignViews() {
        super.assignViews()
        // The same ids are looked up whichever layout onCreateView inflated, so both the phone and
        // tablet layouts must contain them.
        contentsView = requireView().findViewById(R.id.account_management_container_view)
        signOutView = requireView().findViewById(R.id.sign_out_footer)
        closeButtonView = requireView().findViewById(R.id.account_header_close_button)
        headerView = requireView().findViewById(R.id.header_with_close)
    }

    override fun setUpRecyclerView() {
        val viewManager = LinearLayoutManager(context)
        // The fragment is passed for the listener parameters because it implements both
        // AddChildListener and SettingsListener, so list clicks come back to addChildClicked and
        // settingsClicked.
        profilesAdapter =
            ProfilesListRecyclerAdapter(
                accountManagementViewModel,
                this, this
            )
        recyclerView = requireView().findViewById<RecyclerView>(R.id.profile_selection_recycler).apply {
            layoutManager = viewManager
            adapter = profilesAdapter
        }
    }

    private fun onBackPressed() {
        accountManagementViewModel.requestClose()
    }

    private fun setUpFadingHeader() {
        val headerDivider = requireView().findViewById<View>(R.id.account_header_divider)
        requireView().findViewById<NestedScrollView>(R.id.profile_list_scroll_view)
            .setOnScrollChangeListener { _, _, scrollY, _, _ ->
                headerDivider.alpha = scrollY.toFloat().div(100f)
            }
    }

    private fun setUpAccountManagementViews() {
        titleTextView.setText(R.string.authtoolkit_switch_user)
        headerView.show()
        closeButtonView.setOnClickListener { onBackPressed() }
        // The footer only asks the view model; the view model replies with one of the sign-out
        // dialog states handled by the observer.
        signOutView.setOnClickListener { accountManagementViewModel.showSignOutUI() }
    }

    /**
     * The dialog has three custom buttons: local sign-out calls requestSignOut(false), global
     * calls requestSignOut(true), and cancel only dismisses. The buttons dismiss through
     * alertDialog, which is assigned before the dialog is shown and so before any click.
     */
    private fun showSharedSignOutDialog() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.authtoolkit_confirm_sign_out)
            val localSignOutButton = AlertDialogButtonUi.createButton(it, getString(R.string.authtoolkit_local_sign_out)) {
                alertDialog?.dismiss()
                accountManagementViewModel.requestSignOut(false)
            }
            val globalSignOutButton = AlertDialogButtonUi.createButton(it, getString(R.string.authtoolkit_global_sign_out)) {
                alertDialog?.dismiss()
                accountManagementViewModel.requestSignOut(true)
            }
            val cancelButton = AlertDialogButtonUi.createButton(it, getString(R.string.authtoolkit_cancel)) {
                alertDialog?.dismiss()
            }
            val buttonLayout =
                AlertDialogButtonUi.createVerticalButtonLayout(it, localSignOutButton, globalSignOutButton, cancelButton)
            builder.setView(buttonLayout)

            alertDialog = builder.create()
            alertDialog?.show()
        }

        // Clearing the UI model runs even if no activity was available; the observer ignores the
        // resulting null, so the dialog state is not redelivered to a re-attached observer.
        accountManagementViewModel.clearUIModelData()
    }

    private fun showSignOutDialog() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(getString(R.string.authtoolkit_confirm_sign_out))
                .setTitle(R.string.authtoolkit_bbc_account)
            // This single-choice variant always requests the global sign-out.
            builder.setPositiveButton(R.string.authtoolkit_sign_out) { _, _ -> accountManagementViewModel.requestSignOut(true) }
            builder.setNegativeButton(getString(R.string.authtoolkit_cancel)) { dialog, _ -> dialog.dismiss() }

            alertDialog = builder.create()
            alertDialog?.show()
        }

        accountManagementViewModel.clearUIModelData()
    }

    override fun onDestroy() {
        // Dismissed here so the dialog does not outlive the fragment; the reference is then
        // dropped.
        alertDialog?.dismiss()
        alertDialog = null
        super.onDestroy()
    }

    private fun displaySorryDialog() {
        // Not cancelable, so the only way out is OK, which restores the loading view with close
        // and asks the view model to retry.
        alertDialog = AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setMessage(getString(R.string.authtoolkit_something_went_wrong))
            .setNeutralButton(R.string.authtoolkit_ok) { dialog, _ ->
                dialog.dismiss()
                displayManagerLoadingView(withClose = true)
                accountManagementViewModel.retryFetchData()
            }
            .create()
        alertDialog?.show()
    }

    /**
     * Each of the three list displays follows the base layout with the same steps: show close,
     * adjust the title and show or hide sign-out.
     */
    override fun displayFallBackView(it: ProfileSelectionUIModel.ShowFallbackList) {
        super.displayFallBackView(it)
        closeButtonView.show()
        changeTitleIfNeeded()
        showSignOutIfNeeded()
    }

    override fun displayListView(it: ProfileSelectionUIModel.ShowList) {
        super.displayListView(it)
        closeButtonView.show()
        changeTitleIfNeeded()
        showSignOutIfNeeded()
    }

    override fun displayAdminOnlyView(it: ProfileSelectionUIModel.ShowAdminOnly) {
        super.displayAdminOnlyView(it)
        closeButtonView.show()
        changeTitleIfNeeded()
        showSignOutIfNeeded()
    }

    override fun hideAllViews() {
        super.hideAllViews()
        closeButtonView.invisible()
        signOutView.hide()
    }

    override fun addChildClicked() {
        // The create page is shown first; only then is the click reported to the view model.
        showCreatePage()
        accountManagementViewModel.reportAddChildClicked()
    }

    private fun displayManagerLoadingView(withClose: Boolean) {
        super.displayLoadingView()
        if (withClose) {
            closeButtonView.show()
        } else {
            // Used for RefreshingTokens, so the close button is not available while tokens
            // refresh.
            closeButtonView.invisible()
        }
        showSignOutIfNeeded()
    }

    private fun changeTitleIfNeeded() {
        // The title changes only when there are no profiles; otherwise it keeps the text set in
        // setUpAccountManagementViews.
        if (!accountManagementViewModel.hasProfiles) {
            titleTextView.setText(
                R.string.authtoolkit_your_account
            )
        }
        titleTextView.show()
    }

    private fun showSignOutIfNeeded() {
        if (accountManagementViewModel.showSignOut) {
            signOutView.show()
        } else {
            signOutView.hide()
        }
    }

    private fun showFailedToSignOutDialog() {
        alertDialog = AlertDialog.Builder(requireContext())
            .setCancelable(false)
            .setMessage(getString(R.string.authtoolkit_failed_sign_out))
            .setNeutralButton(R.string.authtoolkit_ok) { dialog, _ ->
                dialog.dismiss()
                // Non-cancelable like the sorry dialog; OK tells the view model the failure was
                // seen so it can emit its next state.
                accountManagementViewModel.acknowledgeFailureToSignOut()
            }
            .create()
        alertDialog?.show()
    }

    private fun returnFromSettings() {
        sharedProfileViewModel.backFromSettings = false
        accountManagementViewModel.fetchOnReturnFromSettings()
    }

    override fun settingsClicked() {
        accountManagementViewModel.settingsClicked()
        // On tablets the fragment first removes itself in its own transaction; on both device
        // types SettingsFragment then replaces the activity content and is added to the back
        // stack, so back navigation returns from settings.
        if (isTablet) {
            parentFragmentManager.beginTransaction()
                .remove(this)
                .commit()
        }
        parentFragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .addToBackStack(null)
            .commit()
    }
}
