package uk.co.quarator.echo.delegate.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;

/**
 * The AppsFlyer SDK calls AppsFlyerDelegate makes, in one place.
 */
public class AppsFlyerLibWrapper {

    AppsFlyerLib instance = AppsFlyerLib.getInstance();

    void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        instance.init(devKey, listener, context);
    }

    void enableTCFDataCollection(boolean enabled) {
        instance.enableTCFDataCollection(enabled);
    }

    void setCustomerUserId(String customerUserId) {
        instance.setCustomerUserId(customerUserId);
    }

    void setAppId(String appId) {
        instance.setAppId(appId);
    }

    void setDebugLog(boolean enabled) {
        instance.setDebugLog(enabled);
    }

    void start(Context context) {
        instance.start(context);
    }

    void setAdditionalData(HashMap<String, Object> data) {
        instance.setAdditionalData(data);
    }
}
