package uk.co.quarator.echo.enumerations;

/**
 * Where hits are reported. The id is the numeric ATI level 1 site; the default producer is its
 * level 2 site. toString gives the id, so the config key "destination" holds the same form
 * whichever side writes it.
 */
public enum Destination {
    DEFAULT("1", 1),
    TEST("2", 1),
    LIVE("3", 1);

    private final String id;
    private final int defaultProducerId;

    Destination(String id, int defaultProducerId) {
        this.id = id;
        this.defaultProducerId = defaultProducerId;
    }

    public String getId() {
        return id;
    }

    public int getDefaultProducerId() {
        return defaultProducerId;
    }

    /**
     * Only LIVE reports to the production collector; every other destination takes its logs and
     * domain from config.
     */
    public static boolean isTestOrDefaultSite(String id) {
        return !LIVE.id.equals(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
