/*
 * Gives the current UserType, ACCOUNT or PROFILE, or null.
 */
package uk.co.quarator.authtoolkit;

import androidx.annotation.Nullable;

import uk.co.quarator.authtoolkit.enums.UserType;

public interface UserTypeProvider {
    @Nullable
    UserType getUserType();
}
