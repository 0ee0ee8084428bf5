/*
 * Contract for loading, saving and removing a complete string-to-string map in one call each.
 */
package uk.co.quarator.iDAuth.v5.simplestore;

import java.util.Map;

public interface KeyValueStore {
    Map<String, String> obtainDataMap() throws SimpleStoreException;

    void persistDataMap(Map<String, String> dataMap) throws SimpleStoreException;

    void clearStore();
}
