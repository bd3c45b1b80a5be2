package util;

/**
 * Facts about the device, filled in at start-up.
 */
public class DeviceInfo {
    /** Settings.Secure.ANDROID_ID, stored by Application.onCreate. */
    public static String androidId;
}
