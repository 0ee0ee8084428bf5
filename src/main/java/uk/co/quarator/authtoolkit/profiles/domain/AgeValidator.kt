/*
 * Decides from a date of birth whether a child is still under thirteen, measured against the
 * device's current time.
 */
package uk.co.quarator.authtoolkit.profiles.domain

import java.util.Calendar
import java.util.Date

object AgeValidator {
    /**
     * True while the child has not yet had their thirteenth birthday, e.g. born 2015-01-05 is
     * under thirteen until 2028-01-05.
     */
    fun isUnderThirteen(dateOfBirth: Date): Boolean {
        val thirteenthBirthday = Calendar.getInstance().apply {
            time = dateOfBirth
            // Calendar clamps the day, so someone born 2016-02-29 is under thirteen until
            // 2029-02-28.
            add(Calendar.YEAR, 13)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return Calendar.getInstance().before(thirteenthBirthday)
    }
}
