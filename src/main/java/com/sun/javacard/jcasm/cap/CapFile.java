/*
 * Builds every component of a linked package and picks one of three ways to write the CAP file.
 * The Export and Applet components are left out (null) when the package exports nothing or has no
 * applets. Proxy classes and javacard.xml are made only when the profile asks for proxy classes.
 * The writing path comes from the profile: an input CAP name, then component files, else the built
 * components.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.debugcomponent.DebugComponent;
import com.sun.javacard.jcasm.JCPackage;

import java.io.File;

/**
 * Builds the components of a linked package and writes the CAP file through CapWriter: from the
 * components, from the input CAP (-inputcap), or from component files (-usecapcomponents).
 */
public class CapFile {

    private JCPackage pkg;

    public CapFile(JCPackage pkg) {
        this.pkg = pkg;
    }

    public CapFile getCapGen() {
        return this;
    }

    public void gen(File cap, ConversionProfile profile, Converter converter) throws Exception {
        ExportComponent export = new ExportComponent(pkg);
        // The component is built first so its exported list can be checked; an empty list drops
        // it.
        if (export.exported().size() == 0) {
            export = null;
        }
        AppletComponent applet = pkg.applets.size() > 0 ? new AppletComponent(pkg) : null;
        // The header is told whether an Export component exists.
        HeaderComponent header = new HeaderComponent(pkg, export != null);
        ImportComponent imp = new ImportComponent(pkg);
        ConstantPoolComponent cpool = new ConstantPoolComponent(pkg);
        ClassComponent clss = new ClassComponent(pkg);
        MethodComponent method = new MethodComponent(pkg);
        StaticFieldComponent staticField = new StaticFieldComponent(pkg);
        ReferenceLocationComponent refLocation = new ReferenceLocationComponent(pkg);
        DescriptorComponent descriptor = new DescriptorComponent(pkg);
        // The array can hold nulls for the applet and export slots; the static field component is
        // also passed separately.
        DirectoryComponent dir = new DirectoryComponent(pkg, new Component[] { header, applet, imp,
            cpool, clss, method, staticField, refLocation, export, descriptor }, staticField);
        AppletXml appletTag = applet != null ? new AppletXml(pkg) : null;
        File[] proxies = null;
        JavacardXml javacardTag = null;
        if (profile.useProxyClass) {
            ReferenceSIChecker si = new ReferenceSIChecker(converter.getJcPackage(),
                converter.getExportFileManager(), false);
            si.check();
            proxies = new SIOProxyClassesGen(pkg.getName(), si.getSIMethodsTable(), profile.class_root,
                profile.export_path, profile.output_dir, si.getExactProxies()).generate();
            // javacard.xml is made when proxies were generated, or when the package has shareable
            // interfaces to expose even without proxies.
            if (proxies != null || JavacardXml.hasShareableInterfacesToExpose(pkg)) {
                javacardTag = new JavacardXml(pkg, proxies);
            }
        }

        CapWriter writer = new CapWriter(cap, pkg.getName());
        // An input CAP name takes priority over useCapComponents; only the last branch passes the
        // components built above, and it adds a Debug component only when profile.debug is set.
        if (profile.inputCapName != null) {
            writer.publish(profile.classes, proxies, appletTag, javacardTag, profile, header);
        } else if (profile.useCapComponents) {
            writer.publishUsingCapComponents(profile, header, proxies, appletTag, javacardTag);
        } else {
            writer.publish(header, dir, applet, imp, cpool, clss, method, staticField, refLocation,
                           export, descriptor, profile.debug ? new DebugComponent() : null,
                           profile.classes, proxies, appletTag, javacardTag);
        }
    }
}
