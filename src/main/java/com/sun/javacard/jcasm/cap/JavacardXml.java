/*
 * Builds the text of a javacard.xml descriptor in memory and stores it in the inherited xmlFile
 * field. The constructor appends static XML fragments in order: a fixed header, an optional
 * dynamically-loaded-classes section naming the given proxy classes, one
 * shareable-interface-classes element per shareable interface in the package, and the closing tag.
 * hasShareableInterfacesToExpose applies the same shareable-interface test without building
 * anything.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;

import java.io.File;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code javacard.xml} descriptor file generation: dynamically loaded proxy
 * classes and shareable interfaces entries.
 *
 */
public class JavacardXml extends Xml {

    /**
     * Each fragment carries its own indentation and trailing newline and is appended verbatim, so
     * the order of appends fixes the layout. Names placed between fragments are not escaped.
     */
    static String javacard_app = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<javacard-app xmlns=\"http://java.sun.com/xml/ns/javacard\"\n"
            + "       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "       xsi:schemaLocation=\"http://java.sun.com/xml/ns/javacard"
            + " ../../../../docs/schemas/internal/applet-app_3_0.xsd\"\n"
            + "       version=\"3.0\">\n";
    static String slash_javacard_app = "</javacard-app>\n";
    static String shareable_interfaces = "  <shareable-interface-classes>\n";
    static String slash_shareable_interfaces = "  </shareable-interface-classes>\n";
    static String description = "    <description>";
    static String slash_description = "</description>\n";
    static String display_name = "    <display-name>";
    static String slash_display_name = "</display-name>\n";
    /**
     * Opens a class element's name attribute. slash_class_name closes the quote and self-closes
     * the element.
     */
    static String class_name = "    <class name=\"";
    static String slash_class_name = "\"/>\n";
    static String dynamically_loaded_classes = "  <dynamically-loaded-classes>\n";
    static String slash_dynamically_loaded_classes = "  </dynamically-loaded-classes>\n";

    /**
     * Creates {@code javacard.xml} file.
     *
     * @param pkg {@code JCPackage}
     * @param proxies generated proxy class files, or {@code null}
     */
    public JavacardXml(JCPackage pkg, File[] proxies) {
        super(pkg);
        String pkgname = pkg.getName();
        StringBuffer buffer = new StringBuffer();
        // append static header section
        buffer.append(javacard_app);
        // A null array omits the section entirely, while a non-null empty array still emits an
        // empty dynamically-loaded-classes element.
        if (proxies != null) {
            Pattern p = Pattern.compile("(.*)\\.class");
            buffer.append(dynamically_loaded_classes);
            for (int i = 0; i < proxies.length; i++) {
                // Only file names ending in .class contribute. The part before the suffix becomes
                // a class in the package's proxy subpackage, so Foo.class in package com/acme/app
                // gives com.acme.app.proxy.Foo.
                Matcher m = p.matcher(proxies[i].getName());
                if (m.matches()) {
                    String pname = pkgname.replace('/', '.') + ".proxy."
                            + m.group(1);
                    buffer.append(class_name);
                    buffer.append(pname);
                    buffer.append(slash_class_name);
                }
            }
            buffer.append(slash_dynamically_loaded_classes);

        }
        Enumeration classes = pkg.classElements();
        // for each shareable interface
        while (classes.hasMoreElements()) {
            JCClass cls = (JCClass) classes.nextElement();
            // Each matching interface gets its own shareable-interface-classes element rather than
            // an entry in a shared list.
            if (cls.isShareable() & cls.isInterface()) {
                buffer.append(shareable_interfaces);
                // add description, display-name, class name
                String n = cls.getName().replace("/", ".");
                // get last index of . character
                int last = n.lastIndexOf(".");
                // extract display name
                String display = n.substring(last + 1);
                // For com/acme/app/IShared, the class name is com.acme.app.IShared and both
                // description and display name are IShared. A name without dots gives lastIndexOf
                // -1 and is used whole.
                buffer.append(description);
                buffer.append(display);
                buffer.append(slash_description);
                buffer.append(display_name);
                buffer.append(display);
                buffer.append(slash_display_name);
                buffer.append(class_name);
                buffer.append(n);
                buffer.append(slash_class_name);
                buffer.append(slash_shareable_interfaces);
            }
        }
        buffer.append(slash_javacard_app);
        xmlFile = buffer.toString();
    }

    /**
     * Returns true at the first class that is both shareable and an interface, and false for a
     * package with none.
     */
    static boolean hasShareableInterfacesToExpose(JCPackage pkg) {
        boolean result = false;
        Enumeration classes = pkg.classElements();
        while (classes.hasMoreElements()) {
            JCClass cls = (JCClass) classes.nextElement();
            if (cls.isShareable() & cls.isInterface()) {
                result = true;
                break;
            }
        }
        return result;
    }
}
