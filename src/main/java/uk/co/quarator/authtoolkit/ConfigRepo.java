/*
 * Gives the latest config, never null, a nullable stored version, and a plain refresh beside the
 * inherited suspending one.
 */
package uk.co.quarator.authtoolkit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The toolkit's remote config. Callers read the last known config as getLastKnownConfig() and as
 * lastKnownConfig, hence Java.
 */
public interface ConfigRepo extends BlockingConfigRefresh {
    @NonNull
    Config getLastKnownConfig();

    @Nullable
    String getStoredConfigVersion();

    void refreshConfig();
}
