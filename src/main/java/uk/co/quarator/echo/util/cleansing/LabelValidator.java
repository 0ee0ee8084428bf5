/*
 * Checks the values given for managed labels before they are used.
 */
package uk.co.quarator.echo.util.cleansing;

import uk.co.quarator.echo.enumerations.ManagedLabel;

public final class LabelValidator {

    private LabelValidator() {}

    /**
     * A managed label needs a non-blank value.
     */
    public static boolean isValidManagedLabel(ManagedLabel label, String value) {
        // trim strips surrounding whitespace, so "  " is rejected like null or "", while " x "
        // passes.
        return label != null && value != null && !value.trim().isEmpty();
    }
}
