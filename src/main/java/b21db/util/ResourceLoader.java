/*
 * Picks a bundle loader when the class initializes: if ResourceBundle.Control can be loaded,
 * bundles are looked up without locale fallback; otherwise plain ResourceBundle.getBundle is used.
 */
package b21db.util;

import java.util.Locale;
import java.util.ResourceBundle;

public abstract class ResourceLoader
{
    /**
     * getInstance runs during static initialization, while this field is still null, so the probe
     * below always runs once.
     */
    private static ResourceLoader instance = getInstance();

    public static ResourceLoader getInstance()
    {
        if (instance == null) {
            try {
                // Class.forName throws when the nested Control class is absent, and the catch then
                // selects the plain loader.
                Class.forName("java.util.ResourceBundle");
                Class.forName("java.util.ResourceBundle$Control");
                instance = new Java16ResourceLoader();
            } catch (Exception e) {
                instance = new Java14ResourceLoader();
            }
        }
        return instance;
    }

    public abstract ResourceBundle getBundle(String bundle, Locale locale);

    private static class Java14ResourceLoader extends ResourceLoader
    {
        public ResourceBundle getBundle(String bundle, Locale locale)
        {
            return ResourceBundle.getBundle(bundle, locale);
        }
    }

    private static class Java16ResourceLoader extends ResourceLoader
    {
        public ResourceBundle getBundle(String bundle, Locale locale)
        {
            // With the no-fallback control, a missing locale bundle does not fall back to the
            // default locale's bundle, and only properties files are searched.
            return ResourceBundle.getBundle(bundle, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        }
    }

}
