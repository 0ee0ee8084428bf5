/*
 * Runs the profile picker screen. onCreate obtains a ProfilePickerViewModel, onCreateView inflates
 * a phone or tablet layout, and onViewCreated draws each ProfileSelectionUIModel state that the
 * view model's LiveData emits: loading, hidden, fallback list, list, an error dialog, or finishing
 * the host activity. onStart asks the view model for data each time the fragment starts. A
 * forceRestart flag on the activity-scoped SharedViewModel causes one forced refresh. Taps on the
 * add-child row come back through this fragment's AddChildListener implementation, which opens the
 * create page.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.quarator.authtoolkit.profiles.domain.PickerDependencyProvider
import uk.co.quarator.authtoolkit.profiles.listeners.AddChildListener
import uk.co.quarator.authtoolkitlibrary.R
import uk.co.quarator.authtoolkitshared.setSafePadding

internal class ProfilePickerFragment : BaseProfilesFragment(), AddChildListener {

    /**
     * A width in density-independent pixels. setUpRecyclerView compares it with the screen width
     * divided by density.
     */
    private val mediumTabletWidth = 840

    private lateinit var profilePickerViewModel: ProfilePickerViewModel

    private val sharedProfileViewModel: SharedViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // If onCreate could not assign the view model, no view is made. A fragment without a view
        // never reaches onViewCreated, so the code there, which needs the view model, does not
        // run.
        if (!::profilePickerViewModel.isInitialized) return null
        // The value comes from a resource, so resource qualifiers decide it. It is set here before
        // the layout is chosen, and the recycler and fading-header setup read it again later.
        isTablet = resources.getBoolean(R.bool.authtoolkit_isTablet)

        return inflater.inflate(
            if (isTablet) R.layout.authtoolkit_picker_tablet_fragment else R.layout.authtoolkit_picker_phone_fragment,
            container,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the provider throws IllegalStateException, the host activity is finished and
        // profilePickerViewModel stays unassigned; the fragment then makes no view and fetches
        // nothing.
        try {
            profilePickerViewModel = PickerDependencyProvider.getViewModel(this) as ProfilePickerViewModel
        } catch (e: IllegalStateException) {
            activity?.finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setSafePadding()

        titleTextView.setText(R.string.authtoolkit_profile_picker_heading)
        titleTextView.show()

        // The flag is cleared before the refresh, so each time it is set it causes only one forced
        // refresh.
        if (sharedProfileViewModel.forceRestart) {
            sharedProfileViewModel.forceRestart = false
            profilePickerViewModel.forceRefreshProfilesList()
        }

        setUpFadingHeader()
        // A back press does not close the screen directly but asks the view model to close.
        onBackPressHandler {
            onBackPressed()
        }

        profilePickerViewModel.uiModelLiveData.observe(viewLifecycleOwner, { uiModel ->
            when (uiModel) {
                is ProfileSelectionUIModel.FetchingProfiles -> {
                    // A fetch without visible loading hides every view instead of showing the
                    // loading view.
                    if (uiModel.visibleLoading) {
                        displayLoadingView()
                    } else {
                        hideAllViews()
                    }
                }
                is ProfileSelectionUIModel.RefreshingTokens -> {
                    displayLoadingView()
                }
                is ProfileSelectionUIModel.ShowFallbackList -> {
                    displayFallBackView(uiModel)
                }
                is ProfileSelectionUIModel.FailedRefreshingTokens -> {
                    displaySorryDialog()
                }
                is ProfileSelectionUIModel.ShowList -> {
                    displayListView(uiModel)
                }
                is ProfileSelectionUIModel.Finished -> {
                    finishHostActivity(uiModel.outcome)
                }
                else -> {}
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // The fetch is skipped when the view model was never assigned. Otherwise it runs on every
        // start, including a return from the background.
        if (::profilePickerViewModel.isInitialized) profilePickerViewModel.fetchData()
    }

    override fun assignViews() {
        super.assignViews()
        contentsView = requireView().findViewById(R.id.picker_container_view)
    }

    fun onBackPressed() {
        profilePickerViewModel.requestClose()
    }

    override fun setUpRecyclerView() {
        // The grid adapter is not given a SettingsListener, and the list adapter gets null for it.
        // So in this picker the settings area never has anything to call.
        profilesAdapter = if (isTablet) {
            ProfilesGridRecyclerAdapter(profilePickerViewModel, this)
        } else {
            ProfilesListRecyclerAdapter(profilePickerViewModel, this, null)
        }

        val manager = if (isTablet) {
            // For example, a width of 1600 px at density 2.0 is 800 dp, which is under 840, so the
            // grid uses 2 columns. A width of 1920 px at the same density is 960 dp and gets 3
            // columns.
            val columns = if (resources.displayMetrics.widthPixels /
                resources.displayMetrics.density < mediumTabletWidth) {
                2
            } else {
                3
            }
            GridLayoutManager(context, columns)
        } else {
            LinearLayoutManager(context)
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.profile_selection_recycler)
        recyclerView.layoutManager = manager
        recyclerView.adapter = profilesAdapter
        // The recycler is stored in the inherited field so that code outside this method can reach
        // it.
        this.recyclerView = recyclerView
    }

    override fun addChildClicked() {
        // The create page is shown first, and the view model is then told about the tap.
        showCreatePage()
        profilePickerViewModel.reportAddChildClicked()
    }

    private fun setUpFadingHeader() {
        val headerDivider = requireView().findViewById<View>(R.id.account_header_divider)

        val scrollView = if (isTablet) {
            requireView().findViewById<NestedScrollView>(R.id.profile_grid_scroll_view)
        } else {
            requireView().findViewById<NestedScrollView>(R.id.profile_list_scroll_view)
        }
        // The divider's alpha follows the vertical scroll. At scrollY 50 it is half transparent,
        // and at scrollY 100 it reaches 1.
        scrollView.setOnScrollChangeListener { _: NestedScrollView, _, scrollY, _, _ -> headerDivider.setAlpha(scrollY / 100.0f) }
    }

    private fun displaySorryDialog() {
        val builder = AlertDialog.Builder(requireContext())
            .setCancelable(false)
        val sorryDialog = builder.setMessage(getString(R.string.authtoolkit_something_went_wrong))
            .setNeutralButton(R.string.authtoolkit_ok
            ) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                displayLoadingView()
                profilePickerViewModel.retryFetchData()
            }.create()
        sorryDialog.show()
    }

}
