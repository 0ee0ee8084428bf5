/*
 * Normalises label keys, label values, counternames, custom properties and media ids by trimming
 * and rewriting characters with regular expressions. cleanLabelValue picks a routine from the rule
 * LabelRuleMap holds for the key, while the other public methods each apply one fixed routine.
 * When a value changes, or is blank where content is required, the problem goes through
 * EchoDebug.reportArgumentError, so with debugging and throwing on, such input raises
 * IllegalArgumentException instead of returning.
 */
package uk.co.quarator.echo.util.cleansing;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import uk.co.quarator.echo.util.EchoDebug;

public class LabelCleanser {
    private final LabelRuleMap labelRuleMap = LabelRuleMap.getInstance();

    public String cleanLabelValue(String labelKey, String labelValue) {

        final LabelRule labelRule = labelRuleMap.lookUpRule(labelKey);

        // STRICT joins with hyphens, EVENT_MASTER_BRAND with underscores, and any rule not listed
        // falls through to customClean, which only swaps pipes.
        switch (labelRule) {
            case STRICT:
                return strictClean(labelValue);
            case EVENT_MASTER_BRAND:
                return generalClean(labelValue);
            case COUNTERNAME:
                return cleanCountername(labelValue);
            case NO_CLEANSING:
                return labelValue;
            default:
                return customClean(labelValue);
        }
    }

    public String cleanLabelKey(String labelKey) {
        return generalClean(labelKey);
    }

    /**
     * Example: "News..Sport Home!" is lowercased, runs outside letters, digits and dots become
     * underscores giving "news..sport_home_", the edge underscore is stripped, dots collapse to
     * "news.sport_home", and the suffix gives "news.sport_home.page".
     */
    public String cleanCountername(String countername) {
        countername = defaultIfNull(countername, "no.name.page");

        // Null, blank and the default name itself all take the error path and return the default.
        if (!countername.trim().equals("") && !countername.equals("no.name.page")) {
            final String lowercaseCountername = countername.trim().toLowerCase(Locale.UK);

            final String notLetterDigitOrDot = "[^a-z0-9\\.]+";
            final String edgeUnderscores = "^[\\_]+|[\\_]+$";
            final String repeatedDots = "[\\.]\\.{1,}";

            final String cleanCountername = addDotPage(lowercaseCountername.replaceAll(notLetterDigitOrDot, "_")
                .replaceAll(edgeUnderscores, "")
                .replaceAll(repeatedDots, "."));
            logIfCleaned(cleanCountername, countername);
            return cleanCountername;
        } else {
            EchoDebug.reportArgumentError("Countername should not be null, default countername set");
            return "no.name.page";
        }
    }

    public HashMap<String, String> cleanCustomProperties(HashMap<String, String> customProperties) {
        HashMap<String, String> cleanProperties = new HashMap<String, String>();

        for (Map.Entry<String, String> customProperty : customProperties.entrySet()) {

            cleanProperties.put(customProperty.getKey(), customVariableClean(customProperty.getValue()));
        }

        return cleanProperties;
    }

    /**
     * Example: " a & [b]   c " becomes "a $ b c": brackets are dropped, each ampersand becomes a
     * literal dollar sign, and runs of two or more whitespace characters shrink to one space. Null
     * passes through unchanged.
     */
    public String customVariableClean(String value) {
        if (value != null) {
            final String squareBrackets = "\\[|\\]";
            final String ampersand = "\\&";
            final String repeatedWhitespace = "\\s{2,}";

            return value.trim()
                .replaceAll(squareBrackets, "")
                .replaceAll(ampersand, "\\$")
                .replaceAll(repeatedWhitespace, " ");

        } else {
            return value;
        }
    }

    public String cleanMediaId(String mediaId) {
        if (mediaId != null) {

            final String whitespace = "\\s+";
            final String disallowedCharacters = "[^a-zA-Z0-9/.~\\-_]";
            // Example: "my clip #1" becomes "my_clip_#1" and then "my_clip_1"; whitespace is
            // replaced before the filter so it turns into underscores instead of vanishing.
            return mediaId.trim().replaceAll(whitespace, "_").replaceAll(disallowedCharacters, "");

        } else {
            return mediaId;
        }
    }

    /**
     * Example: " My Key " gives "my_key"; blank or null input is reported and yields null, which
     * is what cleanLabelKey callers then receive.
     */
    private String generalClean(String labelKey) {

        labelKey = defaultIfNull(labelKey, "");

        if (!labelKey.trim().equals("")) {
            final String lowercaseLabelKey = labelKey.trim().toLowerCase(Locale.UK);

            final String notLetterOrDigit = "[^a-z0-9]+";
            final String edgeUnderscores = "^[\\_]+|[\\_]+$";

            final String cleansedKey = lowercaseLabelKey.replaceAll(notLetterOrDigit, "_")
                .replaceAll(edgeUnderscores, "");
            logIfCleaned(cleansedKey, labelKey);
            return cleansedKey;
        } else {
            EchoDebug.reportArgumentError("Label or Label Key must not be null or empty");
            return null;
        }
    }

    /**
     * Same steps as generalClean but joins with hyphens: "Hello World!" gives "hello-world".
     */
    private String strictClean(String label) {
        label = defaultIfNull(label, "");

        if (!label.trim().equals("")) {
            final String lowerCaseLabel = label.trim().toLowerCase(Locale.UK);
            final String notLetterOrDigit = "[^a-z0-9]+";
            final String edgeHyphens = "^[\\-]+|[\\-]+$";

            final String cleanedLabel = lowerCaseLabel.replaceAll(notLetterOrDigit, "-")
                .replaceAll(edgeHyphens, "");
            logIfCleaned(cleanedLabel, label);
            return cleanedLabel;
        } else {
            EchoDebug.reportArgumentError("Label value must not be null or empty");
            return null;
        }
    }

    private String customClean(String label) {
        label = defaultIfNull(label, "");

        if (!label.trim().equals("")) {
            final String pipe = "\\|";
            final String cleanString = label.trim().replaceAll(pipe, "!");
            logIfCleaned(cleanString, label);
            return cleanString;
        } else {
            // Blank input returns null here without any report, unlike the other cleaners.
            return null;
        }
    }

    private String addDotPage(String countername) {
        if (!countername.endsWith(".page")) {
            return countername + ".page";
        }
        return countername;
    }

    /**
     * Compares against the untrimmed input, so surrounding whitespace alone counts as a change and
     * is reported.
     */
    private void logIfCleaned(String cleanLabel, String label) {
        if (!cleanLabel.equals(label)) {
            EchoDebug.reportArgumentError("Label had to be cleaned from: " + label + " to " + cleanLabel + " error only thrown in debug mode");
        }
    }

    private String defaultIfNull(String testString, String defaultString) {
        return (testString != null) ? testString : defaultString;
    }
}
