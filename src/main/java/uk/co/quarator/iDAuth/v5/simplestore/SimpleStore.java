/*
 * Declares storing objects under string keys, singly or in batches, typed retrieval by class,
 * deleting entries, a full clear and sharing sign-in through an AutoSignInOption. Every method but
 * clearStore declares SimpleStoreException.
 */
package uk.co.quarator.iDAuth.v5.simplestore;

import java.util.Collection;
import java.util.Map;

import uk.co.quarator.authtoolkitshared.AutoSignInOption;

/**
 * A key/value store of the token and user types, kept encrypted on disk.
 */
public interface SimpleStore {
    void storeObject(String key, Object object) throws SimpleStoreException;

    void storeObjects(Map<String, Object> objects) throws SimpleStoreException;

    <T> T retrieveObjectForClass(String key, Class<T> classOfT) throws SimpleStoreException;

    void deleteEntry(String key) throws SimpleStoreException;

    void deleteEntries(Collection<String> keys) throws SimpleStoreException;

    void clearStore(Boolean isGlobalSignOut);

    void shareSignIn(AutoSignInOption autoSignInOption) throws SimpleStoreException;
}
