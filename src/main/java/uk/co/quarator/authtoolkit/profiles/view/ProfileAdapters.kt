/*
 * Recycler adapters for the phone list and the tablet grid. They share one store of items that is
 * only ever replaced as a whole. Each adapter inflates a single layout and passes the bound
 * position's model to its view holder, which also receives the click listeners. The list adapter
 * also takes an optional settings listener, which the grid adapter does not.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.co.quarator.authtoolkit.profiles.listeners.AddChildListener
import uk.co.quarator.authtoolkit.profiles.listeners.ProfileSelectionListener
import uk.co.quarator.authtoolkit.profiles.listeners.SettingsListener
import uk.co.quarator.authtoolkitlibrary.R

abstract class ProfileUiItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set only through setProfileItemUIModels; subclasses read it when binding.
     */
    protected var items: List<ProfileItemUIModel> = emptyList()

    /** Replaces the whole list. */
    @SuppressLint("NotifyDataSetChanged")
    fun setProfileItemUIModels(items: List<ProfileItemUIModel>) {
        this.items = items
        // Rebinds every row with no diffing, so no per-item change animations run.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size
}

/** Rows of the phone picker and of the account manager. */
class ProfilesListRecyclerAdapter(
    private val selectionListener: ProfileSelectionListener,
    private val addChildListener: AddChildListener,
    private val settingsListener: SettingsListener?
) : ProfileUiItemAdapter() {

    /**
     * viewType is ignored, so every row uses one layout, the add-child entry included.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.authtoolkit_profile_list_item, parent, false)
        return ProfileListViewHolder(view, selectionListener, addChildListener, settingsListener)
    }

    /**
     * The cast holds because onCreateViewHolder only ever makes ProfileListViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ProfileListViewHolder).setUIModel(items[position])
    }
}

/** Cells of the tablet picker. */
internal class ProfilesGridRecyclerAdapter(
    private val selectionListener: ProfileSelectionListener,
    private val addChildListener: AddChildListener
) : ProfileUiItemAdapter() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.authtoolkit_profile_grid_item, parent, false)
        return ProfileGridViewHolder(view, selectionListener, addChildListener)
    }

    /**
     * The cast holds because onCreateViewHolder only ever makes ProfileGridViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ProfileGridViewHolder).setUIModel(items[position])
    }
}
