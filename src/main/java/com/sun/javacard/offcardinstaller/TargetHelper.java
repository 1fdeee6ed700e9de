/*
 * Abstract base for installer targets. It holds the ResourceBundle that turns message keys into
 * text, and declares the five card commands, each returning an int status to the caller.
 */
package com.sun.javacard.offcardinstaller;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class TargetHelper {
    private ResourceBundle  resourceBundle = null;

    public TargetHelper(ResourceBundle resource) {
        resourceBundle = resource;
    }

    /**
     * An absent key throws MissingResourceException to the caller.
     */
    public final String getResourceString(String key) {
        return resourceBundle.getString(key);
    }

    /**
     * The pattern's {n} placeholders take args by position; e.g. "Cannot find {0}" with
     * "/tmp/a.jar" gives "Cannot find /tmp/a.jar". Extra args are ignored, and a placeholder with
     * no matching arg stays as literal text.
     */
    public final String getFormattedResourceString(String key, Object ... args) {
        return MessageFormat.format(resourceBundle.getString(key), args);
    }

    public abstract int load(String url, String username, String password,
                              String bundleID, File bundleFile, File propertyFile, 
                              String certificate, String signature, String selfIdServer,
                              String sslPrivKeyMod, String sslPrivKeyExp, String trustedCA,
                              String acceptedIssuer, int cardContentType) throws Exception;
    public abstract int create(String url, String username, String password,
                             String bundleID, String appletID, String instanceID,
                             String initParameters, String runtimeParameters) throws Exception;
    public abstract int delete(String url, String username, String password,
                             String instanceID) throws Exception;
    public abstract int unload(String url, String username, String password,
                             String bundleID, boolean force) throws Exception;
    public abstract int list(String url, String username, String password, 
                             boolean detailed) throws Exception;
}
