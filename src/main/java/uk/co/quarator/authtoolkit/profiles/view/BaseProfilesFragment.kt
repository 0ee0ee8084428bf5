/*
 * Base dialog for profile screens that swaps among loading, error, list and empty states by
 * toggling view visibility. onViewCreated binds the shared views and then hands list setup to the
 * subclass. contentsView, recyclerView and profilesAdapter are never assigned here, so a subclass
 * must set them before any display method runs. finishHostActivity closes the host and reports the
 * outcome to the registered result listener.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementOutcome
import uk.co.quarator.authtoolkitlibrary.R

internal abstract class BaseProfilesFragment : DialogFragment() {
    var isTablet: Boolean = false
    lateinit var recyclerView: RecyclerView
    lateinit var profilesAdapter: ProfileUiItemAdapter
    lateinit var contentsView: View
    lateinit var titleTextView: TextView

    private lateinit var loadingView: ProgressBar
    private lateinit var errorView: View

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Views are bound first so that setUpRecyclerView can already use titleTextView.
        assignViews()
        setUpRecyclerView()
    }

    /**
     * Overrides must call super, or loadingView and errorView stay uninitialised and the display
     * methods throw.
     */
    open fun assignViews() {
        loadingView = requireView().findViewById(R.id.loading_spinner)
        errorView = requireView().findViewById(R.id.fallback_error_message)
        titleTextView = requireView().findViewById(R.id.title_text_view)
    }

    abstract fun setUpRecyclerView()

    open fun showCreatePage() {
        // The create page replaces the whole activity content and is added to the back stack, so
        // Back returns to this screen.
        val fragment = CreateProfileFragment()
        parentFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun finishHostActivity(outcome: AccountManagementOutcome) {
        // The activity is finished before the listener is called, and with no dependencies or
        // listener nothing is notified.
        activity?.finish()
        val profilePickerResultListener = AccountManagementDependencyProvider.dependencies?.profilePickerResultListener
        when (outcome) {
            AccountManagementOutcome.USER_SELECTED -> profilePickerResultListener?.userWasSelected()
            AccountManagementOutcome.CANCELLED -> profilePickerResultListener?.selectionCancelled()
            AccountManagementOutcome.NOT_SHOWN -> profilePickerResultListener?.notShown()
            AccountManagementOutcome.SIGNED_OUT -> profilePickerResultListener?.userWasSignedOut()
            else -> {}
        }
    }

    /**
     * Unlike the list views, the fallback keeps the error message visible beside the items and
     * leaves the theme unchanged.
     */
    open fun displayFallBackView(it: ProfileSelectionUIModel.ShowFallbackList) {
        hide(loadingView)
        show(contentsView)
        show(recyclerView)
        show(errorView)
        profilesAdapter.setProfileItemUIModels(it.items)
    }

    open fun displayListView(it: ProfileSelectionUIModel.ShowList) {
        activity?.setTheme(R.style.authtoolkit_AppTheme_DimmableBackgroundTheme)
        hide(loadingView)
        hide(errorView)
        show(contentsView)
        show(recyclerView)
        profilesAdapter.setProfileItemUIModels(it.items)
    }

    open fun displayAdminOnlyView(it: ProfileSelectionUIModel.ShowAdminOnly) {
        activity?.setTheme(R.style.authtoolkit_AppTheme_DimmableBackgroundTheme)
        hide(loadingView)
        hide(errorView)
        show(contentsView)
        show(recyclerView)
        profilesAdapter.setProfileItemUIModels(it.items)
    }

    open fun hideAllViews() {
        hide(contentsView)
        hide(loadingView)
        hide(errorView)
        hide(recyclerView)
    }

    /**
     * contentsView stays visible because it hosts the spinner.
     */
    open fun displayLoadingView() {
        hide(recyclerView)
        hide(errorView)
        show(contentsView)
        show(loadingView)
    }
}

/**
 * GONE also removes the view from layout, unlike INVISIBLE.
 */
fun hide(view: View) {
    view.visibility = View.GONE
}

fun show(view: View) {
    view.visibility = View.VISIBLE
}
