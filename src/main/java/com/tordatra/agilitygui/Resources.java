/*
 * Derives resource locations from this class's package name and looks up bundles and images
 * through them: a key is looked up in the main bundle to get a relative path, which is then
 * resolved under the resources subdirectory beside this class.
 */
package com.tordatra.agilitygui;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class Resources {
    static final String resourcesSubdir = "resources";
    /**
     * Static fields initialize in textual order, so packageDir must stay above resourcesDir; here
     * it yields "com/tordatra/agilitygui".
     */
    static final String packageDir = getPackageDir();
    static final String resourcesDir = packageDir + "/" + resourcesSubdir;
    static final String packageName = getPackageName();
    static final String mainBundleName = packageName + ".Bundle";
    /**
     * The application bundle lives in the resources subpackage, giving
     * "com.tordatra.agilitygui.resources.AgilityApplication".
     */
    static final String applicationBundleName = packageName + "." + resourcesSubdir + ".AgilityApplication";

    private static String getPackageDir() {
        return getPackageName().replace(".", "/");
    }

    private static String getPackageName() {
        return Resources.class.getPackage().getName();
    }

    public static URL getResourceURL(String key) {
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        String path = getMainResourceBundle().getString(key);
        // A relative name passed to Class.getResource resolves against this class's package, so
        // the lookup is "com/tordatra/agilitygui/resources/<path>"; it yields null when no such
        // resource exists.
        return Resources.class.getResource(resourcesSubdir + "/" + path);
    }

    public static ImageIcon getImageIconResource(String key) {
        return new ImageIcon(getResourceURL(key));
    }

    public static ResourceBundle getApplicationResourceBundle() {
        return ResourceBundle.getBundle(applicationBundleName);
    }

    public static ResourceBundle getMainResourceBundle() {
        return ResourceBundle.getBundle(mainBundleName);
    }
}
