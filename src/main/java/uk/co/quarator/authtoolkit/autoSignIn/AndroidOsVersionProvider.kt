/*
 * Gives the device's API level from Build.VERSION.SDK_INT, read again on every access.
 */
package uk.co.quarator.authtoolkit.autoSignIn

import android.os.Build
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.OsVersionProvider

class AndroidOsVersionProvider : OsVersionProvider {
    override val deviceOsVersion: Int
        get() = Build.VERSION.SDK_INT
}
