/*
 * Resolves one device identifier per process and persists it in the "device_id.xml" preferences.
 * It tries, in order, a stored value, the telephony device ID, the secure ANDROID_ID, then a
 * random UUID. Constructing an instance fills the static deviceId, while getDeviceId only reads
 * it, so an instance must be built before the value is used.
 */
package com.ixverix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceIdFactory {

  protected static volatile String deviceId=null;
  protected static final String PREFS_FILE = "device_id.xml";
  protected static final String PREFS_DEVICE_ID = "device_id";

  public DeviceIdFactory(Context context) {
    // Locking on the class, together with the volatile field, lets concurrent first constructions
    // resolve the ID once; later constructions see a non-null value and do nothing.
    synchronized( DeviceIdFactory.class ) {
      if( deviceId == null ) {
        final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, 0);
        deviceId = prefs.getString( PREFS_DEVICE_ID, null );

        if( deviceId == null ) {
          // Any exception from the telephony lookup, such as one from a missing permission, just
          // leaves the next source to try.
          if(context.getSystemService(Context.TELEPHONY_SERVICE)!=null) {
            try {
              deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception ex) {
              deviceId = null;
            }
          }
        }
        if( deviceId == null ) {
          try {
            deviceId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID );

            // This specific ANDROID_ID value is discarded, so the UUID fallback is used instead.
            if ( "9774d56d682e549c".equals( deviceId ) ) {
              deviceId = null;
            }

          } catch (Exception ex) {
            deviceId = null;
          }
        }

        if( deviceId == null ) {
          final UUID uuid = UUID.randomUUID();
          deviceId = uuid.toString();
        }

        // Written back even when the value was read from preferences, so whichever source produced
        // it is reused on later launches.
        prefs.edit().putString( PREFS_DEVICE_ID, deviceId ).apply();
      }
    }
  }

  /**
   * Returns the process-wide value set by the first construction.
   */
  public String getDeviceId(){
    return deviceId;
  }
}
