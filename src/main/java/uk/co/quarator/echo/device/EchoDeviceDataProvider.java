package uk.co.quarator.echo.device;

import uk.co.quarator.echo.enumerations.Orientation;

public interface EchoDeviceDataProvider {
    String getDeviceId();
    String getBarbDeviceId();
    Orientation getOrientation();
    boolean isScreenReaderEnabled();
    boolean isNetworkOnline();
    int getScreenWidth();
    int getScreenHeight();
    void debugLog(String tag, String message);
    boolean isNewInstall();
    EchoPreferencesRepository getEchoPreferencesRepository();
}
