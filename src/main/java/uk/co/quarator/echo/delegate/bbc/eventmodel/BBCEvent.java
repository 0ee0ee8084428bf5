package uk.co.quarator.echo.delegate.bbc.eventmodel;

import org.json.JSONObject;

/**
 * An event inside a BBCMessage's events array.
 */
public abstract class BBCEvent {

    public abstract JSONObject toJsonObject();
}
