/*
 * Sends one tracking event per call as an HTTP GET and hands back a Future for it. All work runs
 * inside a Callable on a static cached thread pool: it reads device identifiers, a per-install
 * hash kept in SharedPreferences, and an attribution id for "install" and "visit" events. It then
 * builds an ordered parameter list and turns it into a query string on AppURLs.NANIGANS_URL. The
 * Future yields the request URL when the response body was read, or null when validation or any
 * step fails, so callers get no exception from a bad event.
 */
package com.ixverix.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Sends one tracking event per call as a GET on a shared thread pool, to the URL of the setting
 * "ixverix.nanigans_url" (by default Nanigans' HTTPS host). Each call returns a Future that yields
 * the request URL on success, or null.
 */
public class NanTracking {
    
    /**
     * Sent as the "avers" parameter; Double.toString turns it into "1.0".
     */
    private static final double CLIENT_VERSION = 1.0;
    /**
     * Static, so every NanTracking instance shares one pool; a cached pool makes threads on demand
     * and reuses idle ones.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    
    /**
     * An inner, non-static class, so each parameter has to be built through an enclosing
     * NanTracking instance. A single value is sent as name=value and several values as indexed
     * keys.
     */
    public class NanigansEventParameter {
        private final String name;
        private final String[] value;

        /**
         * The varargs array is kept as passed in. A null array or a null name makes the event loop
         * drop the parameter.
         */
        public NanigansEventParameter(final String name, final String... value) {
            this.name = name;
            this.value = value;
        }
    }

    //assynx with future as well
    public Future<String> trackNanigansEvent(final Context context,
    		final String userId,
    		final String type,
    		final String name,
    		final String value) {
    	
    	// A null value sends no "value" parameter at all, rather than an empty one.
    	return trackNanigansEvent(context, userId, type, name, value == null ? null : new NanigansEventParameter("value", value));
    }
    
    //assynx with future as well
    public Future<String> trackNanigansEvent(final Context context,
    		final String userId,
    		final String type,
    		final String name,
    		final NanigansEventParameter ...eventParameter) {
    	
    	// The identifier reads, preference write, content query and network call all happen here,
    	// off the caller's thread.
    	Callable<String> request = new Callable<String>() {

    		@Override
    		public String call() throws Exception {
    			Context currentContext = context;
    	        
    	        String androidId = null;
    	        try {
    	            // On failure the trace is printed and androidId stays null, so nan_aid is left
    	            // out.
    	            androidId = Settings.Secure.getString(currentContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    	        } catch (Exception ex) {
    	            ex.printStackTrace();
    	        }
    	        String deviceId = null;
    	        try {
    	            // The device id is read only when READ_PHONE_STATE is granted; otherwise it
    	            // stays null and nan_did is omitted.
    	            if (currentContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
    	                deviceId = ((TelephonyManager) currentContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    	            }
    	        } catch (Exception ex) {}
    	        
    	        String timeZone = null;
    	        try {
    	            // This is the short, non-daylight display name of the default time zone.
    	            // Errors are swallowed and nan_tz is omitted.
    	            timeZone = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT);
    	        } catch (Exception ex) {}
    	        
    	        //retrieve unique user hash from shared prefs
    	        SharedPreferences pref = currentContext.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);
    	        // The hash is made once and reused for every later event; apply() saves it without
    	        // blocking this thread.
    	        String nanHashStored = pref.getString("nan_hash", null);
    	        if (nanHashStored == null) {
    	            // A random UUID with its dashes removed gives 32 hex characters.
    	            nanHashStored = UUID.randomUUID().toString().replaceAll("-", "");
    	            SharedPreferences.Editor edit = pref.edit();
    	            edit.putString("nan_hash", nanHashStored);
    	            edit.apply();
    	        }

    	        // Type and name are checked only after the hash is stored, so a rejected event
    	        // still creates the hash. The null return makes the Future yield null.
    	        if (type == null || type.trim().length() == 0) {
    	            System.out.println("TRACK EVENT ERROR: type required");
    	            return null;
    	        }
    	        if (name == null || name.trim().length() == 0) {
    	            System.out.println("TRACK EVENT ERROR: name required");
    	            return null;
    	        }
    	        
    	        String attribution = null;

    	        // Attribution is looked up only for these two types, matched case-insensitively.
    	        if (type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit")) {

    	            Cursor c = null;
    	            try {
    	                ContentResolver cr = currentContext.getContentResolver();
    	                Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    	                String attributionId = "aid";
    	                String columns[] = { attributionId };
    	                // The query asks for the single "aid" column, and only the first row is
    	                // read.
    	                c = cr.query(uri, columns, null, null, null);


    	                // With no provider or no row, attribution stays null and fb_attr_id is
    	                // omitted. An empty non-null value is only logged and is still sent.
    	                if (c != null && c.moveToFirst()) {
    	                    attribution = c.getString(c.getColumnIndex(attributionId));
    	                    if (attribution == null || attribution.trim().length() == 0) {
    	                        System.out.println("TRACK EVENT : attribution is null/empty?!");
    	                    }

    	                } else {
    	                    System.out.println("TRACK EVENT ERROR: attribution id could not be found?!");
    	                }
    	            } catch (Exception ex) {
    	                System.out.println("Error getting FB attribution id!");
    	                ex.printStackTrace();
    	            } finally {
    	                if (c != null) {
    	                    c.close();
    	                }
    	            }
    	        }


    	        // Six is a starting capacity only; the list grows past it as needed.
    	        List<NanigansEventParameter> parameters = new ArrayList<NanigansEventParameter>(6 + (eventParameter == null ? 0 : eventParameter.length));
    	        boolean hasUnique = false;
    	        if (eventParameter != null) {
    	            for (NanigansEventParameter currParam : eventParameter) {
    	                // Null entries, null names and null value arrays are dropped here and
    	                // never reach the URL.
    	                if (currParam != null && currParam.name != null && currParam.value != null) {
    	                    parameters.add(currParam);
    	                    if (!hasUnique) {
    	                    	// Once a caller-supplied "unique" is seen the flag stays true, and
    	                    	// the generated one below is skipped.
    	                    	hasUnique = currParam.name.equals("unique");
    	                    }
    	                }
    	            }
    	        }
    	        
    	        if (!hasUnique) {
    	            // When no unique id is supplied, each event gets a fresh random one.
    	            parameters.add(new NanigansEventParameter("unique", UUID.randomUUID().toString().replaceAll("-", "")));
    	            hasUnique = true;
    	        }
    	        
    	        if (androidId != null) {
    	            parameters.add(new NanigansEventParameter("nan_aid", androidId));
    	        }
    	        if (deviceId != null) {
    	            parameters.add(new NanigansEventParameter("nan_did", deviceId));
    	        }
    	        if (timeZone != null) {
    	            parameters.add(new NanigansEventParameter("nan_tz", timeZone));
    	        }
    	        // The order of adds sets the order in the query: caller parameters first, then
    	        // unique, the device fields, type, app id, attribution, user, name, hash and
    	        // version.
    	        parameters.add(new NanigansEventParameter("nan_os", Integer.toString(android.os.Build.VERSION.SDK_INT)));
    	        parameters.add(new NanigansEventParameter("nan_dt", "and"));
    	        parameters.add(new NanigansEventParameter("type", type));
    	        // The value comes from the static FB_APP_ID field, read each time an event runs.
    	        parameters.add(new NanigansEventParameter("fb_app_id", FB_APP_ID));
    	        if (attribution != null) {
    	            parameters.add(new NanigansEventParameter("fb_attr_id", attribution));
    	        }
    	        //currentUser - user_id
    	        if(userId != null){
    	        	parameters.add(new NanigansEventParameter("user_id", userId));
    	        }

    	        parameters.add(new NanigansEventParameter("name", name));
    	        parameters.add(new NanigansEventParameter("nan_hash", nanHashStored));
    	        parameters.add(new NanigansEventParameter("avers", Double.toString(CLIENT_VERSION)));

    	        if (!hasUnique) {
    	            parameters.add(new NanigansEventParameter("unique", UUID.randomUUID().toString().replaceAll("-", "")));
    	        }
    	        
    	        InputStream stream = null;
    	        ByteArrayOutputStream out = null;
    	        try {
    	            StringBuilder request = null;
    	            for (NanigansEventParameter param : parameters) {
    	                if (param != null && param.name != null && param.value != null) {
    	                    if (request == null) {
    	                        // The first parameter follows the base URL with no separator
    	                        // added, and later ones get "&". The base URL therefore has to
    	                        // supply the "?" itself.
    	                        request = new StringBuilder(AppURLs.NANIGANS_URL);
    	                    } else {
    	                        request.append("&");
    	                    }
    	                    // Values are URL-encoded as UTF-8 but names are not. For example, name
    	                    // "x" with values "a b","c" gives x[0]=a+b&x[1]=c.
    	                    if (param.value.length == 1) {
    	                        request.append(param.name).append("=").append(URLEncoder.encode(param.value[0], "UTF-8"));
    	                    } else {
    	                        for (int i = 0; i < param.value.length; i++) {
    	                            if (i != 0) {
    	                                request.append("&");
    	                            }
    	                            request.append(param.name).append("[").append(i).append("]=").append(URLEncoder.encode(param.value[i], "UTF-8"));
    	                        }
    	                    }
    	                }
    	            }
    	            URL url = new URL(request.toString());
    	            
    	            // openStream issues the GET. For HTTP, an error status makes it throw, so
    	            // control lands in the catch and the task returns null.
    	            stream = url.openStream();
    	            out = new ByteArrayOutputStream();
    	            byte[] buffer = new byte[1024];
    	            int readCount = 0;
    	            // The body is read in 1 KB chunks only so it can be logged below.
    	            while ((readCount = stream.read(buffer)) != -1) {
    	                out.write(buffer, 0, readCount);
    	            }

    	            System.out.println("TRACK EVENT REQUEST " + request.toString() + ",RESPONSE: " + out.toString("UTF-8"));
    	            // Success returns the URL that was requested, not the response body.
    	            return request.toString();
    	        } catch (Exception e) {
    	            e.printStackTrace();
    	        } finally {
    	            if (stream != null) {
    	                try {
    	                    stream.close();
    	                } catch (Exception e) {}
    	            }
    	            if (out != null) {
    	                try {
    	                    out.close();
    	                } catch (Exception e) {}
    	            }
    	        }
    	        // This is reached only after an exception in building or sending the request.
    	        return null;
    		}
    	};
    	// submit returns at once; Future.get blocks until the request finishes and yields the URL
    	// or null.
    	return executorService.submit(request); 
    }
    
    /**
     * Static and not final, so one value is shared by every instance and read at event time.
     */
    private static String FB_APP_ID = "";
}
