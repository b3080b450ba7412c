package com.evtatec.iink;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Android support code for the native layer. It holds only the nested certificate callback class.
 */
class NativeUtils {

  /**
   * Reaches ActivityThread.currentApplication through reflection because it is not public API. Any
   * failure, such as a missing class or method or a failed invocation, returns null instead of
   * throwing.
   */
  @Nullable
  private static Application getApplication() {
    try {
      final Class<?> activityThread = Class.forName("android.app.ActivityThread");
      return (Application) activityThread.getMethod("currentApplication").invoke(null, (Object[]) null);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Keeps license state in a private SharedPreferences file. Byte arrays are stored as Base64
   * strings and dates as seconds since the epoch.
   */
  private static class CertificateCallbackAndroid
  {
    private final static String PREFERENCES_NAME = "f4ef8bac9f1875bc2e2c2762c31bb1f949c04848";
    private final static String CERTIFICATE_KEY = "ebaed9907ac2053a6c934518a2213b42c9508908";
    private final static String LICENSE_DATA_KEY = "f976b2fb18f45aa807fc681736e44a554f4e0b98";
    private final static String INSTANCE_DATA_KEY = "9c1a5a3db7d550a39a98b80c46e6081580b226e3";
    private final static String INSTALL_DATE_KEY = "4d8be95b0232d243bf67e13f764634b4b75cd6cf";
    private final static String LAST_CONNECTION_DATE_KEY = "s4gezc8h9q6rcqykg4zcs69ugebcxyut99mg47d9";
    private final static String TAG = "CertificateCallback";

    /**
     * Resolved when the field is initialized, before the constructor body runs. Every method below
     * uses it without a null check.
     */
    private final Context app = getApplication();

    /**
     * The permitAll policy replaces the whole policy of the constructing thread, and it is not
     * restored here.
     */
    public CertificateCallbackAndroid() {
      // Relax strict mode so that network access is allowed on this thread
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    private static boolean checkInternetPermission(Context context) {
      int result = context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
      return result == PackageManager.PERMISSION_GRANTED;
    }

    // Returns the name of the application for package as returned by getPackageName()
    public String getAppName() {
      return app.getPackageName();
    }

    // Returns the date when the data for the application has been installed.
    // Time is in seconds from 1/1/1970.
    // Return 0 if the date is not available.
    public long getDate() {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      return sp.getLong(INSTALL_DATE_KEY, 0);
    }

    // Returns the device identifier
    public String getDeviceId() {
      return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Returns the instance data previously stored in a storeInstanceData
    public byte[] getInstanceData() {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      // A missing entry decodes to an empty array, not to null.
      String storedInstanceData = sp.getString(INSTANCE_DATA_KEY, "");
      return Base64.decode(storedInstanceData, Base64.DEFAULT);
    }

    // Returns the date the last successful connection has been done to request a certificate
    // Time is in seconds from 1/1/1970
    // Return -1 if no date is available
    public long getLastSuccessfulConnectionDate() {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      // -1 means "never connected", whereas getDate uses 0 for "not available".
      return sp.getLong(LAST_CONNECTION_DATE_KEY, -1);
    }

    // Returns the license data previously stored in a storeLicenseData
    public byte[] getLicenseData() {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      String licenseData = sp.getString(LICENSE_DATA_KEY, "");
      return Base64.decode(licenseData, Base64.DEFAULT);
    }

    // Init Memory and/or File storage if needed.
    public void init(byte[] certificateBytes) {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      byte[] storedCertificate = Base64.decode(sp.getString(CERTIFICATE_KEY, ""), Base64.DEFAULT);
      // Writes only when the certificate differs from the stored one. A new certificate drops
      // instance and license data and resets the install date. Calling again with the same bytes
      // changes nothing.
      if (!Arrays.equals(storedCertificate, certificateBytes)) {
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString(CERTIFICATE_KEY, Base64.encodeToString(certificateBytes, Base64.DEFAULT));
        spEditor.remove(INSTANCE_DATA_KEY);
        spEditor.remove(LICENSE_DATA_KEY);
        // get the install time of the package if available for the certificate
        long currentTime = System.currentTimeMillis();
        try {
          PackageManager packageManager = app.getPackageManager();
          PackageInfo packageInfo;
          packageInfo = packageManager.getPackageInfo(getAppName(), 0);
          long installTime = packageInfo.firstInstallTime;
          if (installTime < currentTime)
            currentTime = installTime;
        } catch(PackageManager.NameNotFoundException e) {
          // ignored
        }
        spEditor.putLong(INSTALL_DATE_KEY, currentTime / 1000);
        // apply updates the in-memory preferences at once and writes to disk later.
        spEditor.apply();
      }
    }

    // Requests a license data for the given payload.
    // Returns the raw bytes of the resulting license data
    public byte[] requestLicenseData(String payload) {
      // Without the permission the result is an empty array, the same as for any network or HTTP
      // failure, so callers cannot tell the two apart.
      if (!checkInternetPermission(app)) {
        return new byte[0];
      }

      try {
        // The payload is used directly as the request URL.
        URL url = new URL(payload);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.addRequestProperty("Accept", "application/vnd.myscript.atk.certificate");
        connection.connect();

        InputStream in = null;

        try {
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // server replied an error message
            return new byte[0];
          }
          // read result as a byte array
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          in = connection.getInputStream();
          byte[] bytes = new byte[2048];
          int bytesRead;
          // The loop stops when read returns -1 at end of stream. The chunk size of 2048 only
          // bounds each copy step.
          while ((bytesRead = in.read(bytes)) > 0) {
            bos.write(bytes, 0, bytesRead);
          }
          return bos.toByteArray();
        } finally {
          // Try to release resources
          if (in != null)
            try {
              in.close();
            } catch (IOException e) {
              // unable to close input stream
            }
          // Runs on every exit path, including the early return for a non-OK status.
          connection.disconnect();
        }

      } catch (IOException e) {
        // error encountered
        return new byte[0];
      }
    }

    // Delete all the previously memory/file stored data
    public void reset(byte[] certificateBytes) {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor spEditor = sp.edit();

      // The in-memory removals apply at once, so init sees no stored certificate. For any
      // non-empty certificate it then stores the new one with a fresh install date.
      spEditor.remove(INSTALL_DATE_KEY);
      spEditor.remove(LAST_CONNECTION_DATE_KEY);
      spEditor.remove(CERTIFICATE_KEY);
      spEditor.remove(LICENSE_DATA_KEY);
      spEditor.remove(INSTANCE_DATA_KEY);
      spEditor.apply();
      init(certificateBytes);
    }

    // Stores the instance data
    public void storeInstanceData(byte[] instanceData) {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();
      editor.putString(INSTANCE_DATA_KEY, Base64.encodeToString(instanceData, Base64.DEFAULT));
      editor.apply();
    }

    // Store in Memory and/or in local storage the date of last successful connection (seconds from 1/1/1970)
    public void storeLastSuccessfulConnectionDate() {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor spEditor = sp.edit();

      // Milliseconds are divided by 1000 to give seconds, matching the unit read by
      // getLastSuccessfulConnectionDate.
      spEditor.putLong(LAST_CONNECTION_DATE_KEY, System.currentTimeMillis() / 1000);
      spEditor.apply();
    }

    // Stores the license data
    public void storeLicenseData(byte[] licenseData) {
      SharedPreferences sp = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor spEditor = sp.edit();
      spEditor.putString(LICENSE_DATA_KEY, Base64.encodeToString(licenseData, Base64.DEFAULT));
      spEditor.apply();
    }
  }
}
