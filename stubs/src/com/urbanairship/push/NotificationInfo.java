// Stand-in for the Airship SDK's NotificationInfo (the SDK is not served): the posted notification a
// NotificationListener callback is about.
package com.urbanairship.push;

/**
 * Unlike the Airship SDK's NotificationInfo, this stub carries no push message and offers no
 * getters for the id or tag.
 */
public class NotificationInfo {
    private final int notificationId;
    private final String notificationTag;

    public NotificationInfo(int notificationId, String notificationTag) {
        this.notificationId = notificationId;
        this.notificationTag = notificationTag;
    }
}
