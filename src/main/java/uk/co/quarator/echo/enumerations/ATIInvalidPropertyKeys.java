package uk.co.quarator.echo.enumerations;

/**
 * Property keys ATI must not receive as persistent params: each would overwrite a value the
 * tracker itself sends with every hit.
 */
public enum ATIInvalidPropertyKeys {
    SITE("s", "The property 's' is the ATI site and was removed"),
    LEVEL2("s2", "The property 's2' is the ATI level 2 site and was removed"),
    PAGE("p", "The property 'p' is the ATI page name and was removed"),
    IDCLIENT("idclient", "The property 'idclient' is the echo device id and was removed");

    private final String invalidKey;
    private final String message;

    ATIInvalidPropertyKeys(String invalidKey, String message) {
        this.invalidKey = invalidKey;
        this.message = message;
    }

    public String getInvalidKey() {
        return invalidKey;
    }

    public String getMessage() {
        return message;
    }
}
