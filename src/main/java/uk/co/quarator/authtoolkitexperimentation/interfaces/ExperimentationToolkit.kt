/*
 * Looks up the variant for an experiment key, optionally forced, and reports that experiment's
 * activation and events.
 */
package uk.co.quarator.authtoolkitexperimentation.interfaces

import uk.co.quarator.authtoolkitshared.EventKey
import uk.co.quarator.authtoolkitshared.ExperimentKeys
import uk.co.quarator.authtoolkitshared.Variant

interface ExperimentationToolkit {
    fun getVariant(experimentKey: ExperimentKeys, forcedVariant: String? = null): Variant?
    fun activateCampaign(experimentKey: ExperimentKeys)
    fun sendEvent(experimentKey: ExperimentKeys, eventKey: EventKey)
}
