/*
 * Supplies CreationExtras for view models, preferring a non-null result from the given producer
 * and otherwise using the host activity's defaults.
 */
package uk.co.quarator.authtoolkit.profiles.view

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

internal class ActivityViewModelsDefaultExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
