/*
 * Reads an Android system property by calling android.os.SystemProperties.get(String, String)
 * through reflection; any failure returns defaultValue.
 */
package app.sdk.core.common.util;

public class SystemProps {
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // get is static, so the clazz receiver passed to invoke is ignored.
            return (String) clazz.getMethod("get", new Class[]{String.class, String.class}).invoke(clazz, new Object[]{key, defaultValue});
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
