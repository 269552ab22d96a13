package com.galvivan.androidbase;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.galvivan.basecomponents.GDDevice;
import com.galvivan.basecomponents.GDSessionContext;

import java.util.TimeZone;

/**
 * Fills the base device fields from Android sources and registers known emulator model strings and
 * device IDs.
 */
public class GDAndroidDevice extends GDDevice {

    public GDAndroidDevice(GDSessionContext globalSessionContext) {
        super(globalSessionContext);
        // Using AVD
        simulatorDeviceTypes.add("unknown Android SDK built for x86");
        // Using AVD With Google APIS
        simulatorDeviceTypes.add("unknown Android SDK built for x86_64");
        // Entries have the form manufacturer + " " + model, the same way deviceType is built
        // below.
        simulatorDeviceTypes.add("unknown google_sdk");
        // Using Genymotion
        simulatorDeviceTypes.add("Google Android SDK built for x86");

        //add known emulator device IDs
        simulatorDeviceIDs.add("b6dc59452eec10f7");//genymotion
    }

    @Override
    public void getDeviceIDs()
    {
        // Get device ID
        Context context = ((GDAndroidSessionContext)sessionContext).getActivity();
        deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Get device manufacturer
        String manufacturerData = Build.MANUFACTURER;
        // Get device model
        String model= Build.MODEL;
        // The manufacturer is added only when the model lacks it. "Google" with "Pixel 7" gives
        // "Google Pixel 7", and "Google Pixel 7" stays as it is.
        if(!model.startsWith(manufacturerData))
            model = manufacturerData + " " + model;

        // get device name
        try {
            ContentResolver cr = context.getContentResolver();
            String nameFields[] = {
                    "bluetooth_name",
                    "device_name",
                    "lock_screen_owner_info",
            };

            // Each field is tried in System, then in Secure, and the first non-empty value wins.
            // If none has a value, deviceName ends null or empty.
            for (String f : nameFields) {
                deviceName = Settings.System.getString(cr, f);

                if (deviceName == null || deviceName.isEmpty()) {
                    // No SYSTEM permission
                    deviceName = Settings.Secure.getString(cr, f);
                }

                if (deviceName != null && !deviceName.isEmpty()) {
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // On failure deviceName keeps the last value read, and the remaining fields are still
            // filled.
            sessionContext.LogError("Failed getting device name", ex);
        }
        //Get device type
        deviceType = model;
        // Get device OS version
        OSVersion = Build.VERSION.RELEASE;
        // Get device environment
        deviceEnvironment = "Android";
        // Get device time zone
        deviceTimeZone = TimeZone.getDefault().getDisplayName();
        // Get device additional data
        deviceAdditionalData = null;
    }
}
