/*
 * Value type for the User-Agent text; two are equal exactly when their rendered text is.
 */
package uk.co.quarator.httpclient.useragent;

/**
 * The User-Agent header value: "appName/appVersion".
 */
public final class UserAgent {

    private final String appName;
    private final String appVersion;

    public UserAgent(String appName, String appVersion) {
        this.appName = appName;
        this.appVersion = appVersion;
    }

    @Override
    public String toString() {
        // Null parts print as "null", so a missing version gives "app/null".
        return appName + "/" + appVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserAgent that = (UserAgent) o;
        // Compared by text, so name "a/b" with version "c" equals name "a" with version "b/c".
        return toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text, keeping hashCode consistent with equals.
        return toString().hashCode();
    }
}
