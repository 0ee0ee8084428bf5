package uk.co.quarator.echo;

import uk.co.quarator.echo.enumerations.MediaIdType;
import uk.co.quarator.echo.util.cleansing.LabelCleanser;

/**
 * One media identifier. PIPS ids are 8 or more lower-case letters and digits; other
 * ids only need to be non-blank once cleaned.
 */
public class MediaId {

    private static final String PIPS_ID_PATTERN = "[a-z0-9]{8,}";

    private final MediaIdType type;
    private final boolean isPipsId;
    private final LabelCleanser labelCleanser = new LabelCleanser();
    private String value;

    public MediaId(MediaIdType type, boolean isPipsId) {
        this.type = type;
        this.isPipsId = isPipsId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = labelCleanser.cleanMediaId(value);
    }

    public boolean isValueSet() {
        return value != null;
    }

    public boolean isValueValid() {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        return !isPipsId || value.matches(PIPS_ID_PATTERN);
    }
}
