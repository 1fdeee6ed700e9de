/*
 * Builds the text of APPLET-INF/applet.xml at construction time. It opens the applet-app root,
 * adds one applet element per declared applet and closes the root. The text is stored in xmlFile
 * for the Xml base class.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCPackage;

import java.util.Enumeration;

/**
 * APPLET-INF/applet.xml: one applet element (class and AID) for each applet of the package.
 */
public class AppletXml extends Xml {

    /**
     * Opens the root element only; the constructor appends the applets and the closing tag.
     */
    static String applet_app = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<applet-app xmlns=\"http://java.sun.com/xml/ns/javacard\"\n"
            + "       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "       xsi:schemaLocation=\"http://java.sun.com/xml/ns/javacard"
            + " ../../../../docs/schemas/internal/applet-app_3_0.xsd\"\n"
            + "       version=\"3.0\">\n";

    public AppletXml(JCPackage pkg) {
        super(pkg);
        StringBuffer buffer = new StringBuffer(applet_app);
        Enumeration applets = pkg.appletElements();
        while (applets.hasMoreElements()) {
            AppletDeclarator a = (AppletDeclarator) applets.nextElement();
            // "a/b/C" becomes "a.b.C" for applet-class, and the display name is "C". A name with
            // no dot is kept whole, since lastIndexOf returns -1 and -1 + 1 = 0.
            String n = a.getName().replace('/', '.');
            String display = n.substring(n.lastIndexOf('.') + 1);
            buffer.append("  <applet>\n");
            buffer.append("    <description>" + display + "</description>\n");
            buffer.append("    <display-name>" + display + "</display-name>\n");
            buffer.append("    <applet-class>" + n + "</applet-class>\n");
            buffer.append("    <applet-AID>" + Strings.toAidURI(a.getAid().toByteArray()) + "</applet-AID>\n");
            buffer.append("  </applet>\n");
        }
        buffer.append("</applet-app>\n");
        xmlFile = buffer.toString();
    }
}
