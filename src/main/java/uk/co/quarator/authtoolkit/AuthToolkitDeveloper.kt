/*
 * Bundles the running toolkit with an id generator and a reporter, all exposed as public
 * properties.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.iDAuth.events.IdGenerator

class AuthToolkitDeveloper(
    val authToolkit: AuthToolkit,
    val idGenerator: IdGenerator,
    val reporter: Reporter,
) : AuthToolkitDeveloperAPI
