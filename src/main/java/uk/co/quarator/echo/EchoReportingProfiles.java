package uk.co.quarator.echo;

import java.util.HashMap;
import java.util.Map;

import uk.co.quarator.echo.enumerations.EchoProfileName;

/**
 * Config overrides that a reporting profile applies on top of a delegate's defaults. The public
 * service profile reports with the defaults as they are.
 */
public class EchoReportingProfiles {

    public static Map<String, String> getConfigForProfile(EchoProfileName profileName) {
        return new HashMap<>();
    }
}
