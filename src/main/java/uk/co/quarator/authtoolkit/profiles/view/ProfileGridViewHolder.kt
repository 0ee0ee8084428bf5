/*
 * Binds one profile grid cell, showing either a profile with its name, a generated avatar and an
 * optional shadow, or the add-child entry with a fixed string and icon. The click listener is
 * replaced on each bind and sends admin taps, add-child taps and other profile taps to different
 * listener methods.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import uk.co.quarator.authtoolkit.profiles.listeners.AddChildListener
import uk.co.quarator.authtoolkit.profiles.listeners.ProfileSelectionListener
import uk.co.quarator.authtoolkitlibrary.R

internal class ProfileGridViewHolder(
    view: View,
    private val selectionListener: ProfileSelectionListener,
    private val addChildListener: AddChildListener
) : RecyclerView.ViewHolder(view) {

    private val monikerTextView: TextView = view.findViewById(R.id.moniker_grid)
    private val avatarIcon: ImageView = view.findViewById(R.id.avatar_icon_grid)
    private val containerView: View = view.findViewById(R.id.container_view_grid)

    fun setUIModel(
        uiModel: ProfileItemUIModel
    ) {
        if (uiModel.isCreateCta) {
            setCreateCta()
        } else {
            setProfileItemUiModel(uiModel)
        }
        // The checks run in order, so an item flagged admin reports onAdminUserSelected even if it
        // is also marked as the create entry.
        itemView.setOnClickListener {
            if (uiModel.isAdmin) {
                selectionListener.onAdminUserSelected()
                return@setOnClickListener
            }
            if (uiModel.isCreateCta) {
                addChildListener.addChildClicked()
                return@setOnClickListener
            }
            // Only items that are neither admin nor create entry reach here; the presenter gives
            // child profiles their profileId, which the assertion relies on.
            selectionListener.onProfileSelected(uiModel.profileId!!)
        }
    }

    private fun setProfileItemUiModel(
        uiModel: ProfileItemUIModel
    ) {
        monikerTextView.text = uiModel.monikerText
        avatarIcon.setImageDrawable(
            AvatarGenerator.generateAvatarImage(
                avatarIcon.context,
                300,
                uiModel.avatarCharacter
            )
        )
        // Elevation is set on every path, the create entry's too, so a recycled holder never keeps
        // a previous item's shadow.
        containerView.elevation = if (uiModel.hasDropShadow) {
            itemView.resources.getDimension(R.dimen.authtoolkit_profiles_selected_elevation)
        } else {
            0f
        }
    }

    private fun setCreateCta() {
        // The model's own moniker and avatar character are ignored for this entry in favour of a
        // string resource and a drawable.
        monikerTextView.text = monikerTextView.context.resources.getString(R.string.authtoolkit_add_child)
        avatarIcon.setImageDrawable(
            ContextCompat.getDrawable(avatarIcon.context, R.drawable.authtoolkit_ic_add_profile_circle)
        )
        containerView.elevation = 0f
    }
}
