package uk.co.quarator.echo.enumerations;

/**
 * Labels sent as ATI screen custom variables, with their custom-variable index.
 */
public enum CustomVariableKey {
    APP_NAME("app_name", 1);

    private final String key;
    private final int id;

    CustomVariableKey(String key, int id) {
        this.key = key;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Throws IllegalArgumentException for a key that is not a custom variable.
     */
    public static CustomVariableKey fromString(String key) {
        for (CustomVariableKey value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Not a custom variable key: " + key);
    }
}
