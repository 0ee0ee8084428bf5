/*
 * Gives the current event consumer, or null; callers must check before use.
 */
package uk.co.quarator.authtoolkit;

import androidx.annotation.Nullable;

public interface EventConsumerProvider {
    @Nullable
    EventConsumer getEventConsumer();
}
