// Stand-in for the Airship SDK's NotificationActionButtonInfo (the SDK is not served): the action button a
// NotificationListener action callback is about.
package com.urbanairship.push;

public class NotificationActionButtonInfo {
    private final String buttonId;
    private final boolean isForeground;

    /**
     * The SDK's class exposes getButtonId and isForeground; this stub exposes neither.
     */
    public NotificationActionButtonInfo(String buttonId, boolean isForeground) {
        this.buttonId = buttonId;
        this.isForeground = isForeground;
    }
}
