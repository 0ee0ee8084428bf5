/*
 * Binds one ProfileItemUIModel to a recycled row, which shows either an add-child call to action
 * or a profile entry. setUIModel first calls one of two private setters. Each setter switches
 * between a moniker-only text and a group holding the moniker, credential and settings, and sets
 * the tick, elevation and avatar. Because a holder is reused for many items, each bind overwrites
 * what an earlier item left in these views. setUIModel then sets the click handlers, which send
 * taps to the selection, add-child and settings listeners.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import uk.co.quarator.authtoolkit.profiles.listeners.AddChildListener
import uk.co.quarator.authtoolkit.profiles.listeners.ProfileSelectionListener
import uk.co.quarator.authtoolkit.profiles.listeners.SettingsListener
import uk.co.quarator.authtoolkitlibrary.R

class ProfileListViewHolder(
    view: View,
    private val selectionListener: ProfileSelectionListener,
    private val addChildListener: AddChildListener,
    private val settingsListener: SettingsListener?
) : RecyclerView.ViewHolder(view) {
    /**
     * Each view is looked up once, when the holder is built, and every later bind reuses it.
     */
    private var monikerTextView: TextView = view.findViewById(R.id.moniker)
    private val monikerOnlyTextView: TextView = view.findViewById(R.id.moniker_only)
    private val credentialTextView: TextView = view.findViewById(R.id.credential)
    private val avatarIcon: ImageView = view.findViewById(R.id.avatar_icon)
    private val containerView: View = view.findViewById(R.id.container_view)
    private val tickView: View = view.findViewById(R.id.tick)
    private val settingsView: View = view.findViewById(R.id.settings_click_area)
    private val monikerWithCredentialAndSettingsView: View =
        view.findViewById(R.id.moniker_with_credential_and_settings)

    fun setUIModel(uiModel: ProfileItemUIModel) {
        // The add-child row sets the moniker-only text, its visibility and the add icon, and hides
        // what a recycled profile row may have shown: the tick, the settings group and elevation.
        if (uiModel.isCreateCta) setCreateCta()
        else setProfileItemUiModel(uiModel)

        // Only a row that is both the admin and currently selected gets a settings click handler
        // here, and the call is skipped when no SettingsListener was passed in.
        if (uiModel.isAdmin && uiModel.isCurrentlySelected) {
            settingsView.setOnClickListener {
                settingsListener?.settingsClicked()
            }
        }

        // The checks run in order, so a model flagged as admin always goes to onAdminUserSelected,
        // even if isCreateCta is also set. Any other row must carry a non-null profileId, because
        // the !! throws on null.
        itemView.setOnClickListener {
            when {
                uiModel.isAdmin -> {
                    selectionListener.onAdminUserSelected()
                }
                uiModel.isCreateCta -> {
                    addChildListener.addChildClicked()
                }
                else -> {
                    selectionListener.onProfileSelected(uiModel.profileId!!)
                }
            }
        }
    }

    private fun setCreateCta() {
        monikerOnlyTextView.text = monikerOnlyTextView.context.resources.getString(
            R.string.authtoolkit_add_child
        )
        monikerOnlyTextView.visibility = View.VISIBLE
        monikerWithCredentialAndSettingsView.visibility = View.GONE
        tickView.visibility = View.GONE
        containerView.elevation = 0.0F
        avatarIcon.setImageDrawable(ContextCompat.getDrawable(
            avatarIcon.context,
            R.drawable.authtoolkit_ic_add_profile_circle
        ))
    }

    private fun setProfileItemUiModel(uiModel: ProfileItemUIModel) {
        monikerTextView.text = uiModel.monikerText
        monikerOnlyTextView.text = uiModel.monikerText
        credentialTextView.text = uiModel.credentialText
        // The tick is set on every profile bind, so a tick shown for an earlier item never stays
        // on a reused row.
        tickView.visibility = if (uiModel.hasTick) View.VISIBLE else View.GONE

        if (uiModel.hasSettings) {
            monikerWithCredentialAndSettingsView.visibility = View.VISIBLE
            monikerOnlyTextView.visibility = View.GONE
            // An empty credential hides the credential text, and only when the settings layout is
            // shown; a recycled row shows it again for a non-empty one.
            credentialTextView.visibility = if (uiModel.credentialText.isEmpty()) View.GONE else View.VISIBLE
        } else {
            monikerWithCredentialAndSettingsView.visibility = View.GONE
            monikerOnlyTextView.visibility = View.VISIBLE
        }

        // The selected elevation comes from a dimension resource. Rows without a drop shadow are
        // set back to 0 so that a reused row loses an earlier shadow.
        containerView.elevation = if (uiModel.hasDropShadow) {
            itemView.resources.getDimension(R.dimen.authtoolkit_profiles_selected_elevation)
        } else {
            0.0F
        }

        // The avatar is generated again from avatarCharacter on each bind and replaces whatever
        // drawable the row showed before.
        avatarIcon.setImageDrawable(AvatarGenerator.generateAvatarImage(avatarIcon.context, 300, uiModel.avatarCharacter))
    }
}
