package com.cydevia.fop;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The host's part: starts Equinox with the Eclipse runtime and this bundle, and calls UserConfig
 * there. Usage: Example WORKSPACE (with -Dpdfexport.config=FILE to take fonts from that file).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Class<?> userConfig = start(new File(args[0]));
        File stateDir = (File) userConfig.getMethod("getStateDir").invoke(null);
        Object configuration = userConfig.getMethod("getUserConfig").invoke(null);
        System.out.println("State folder: " + stateDir);
        System.out.println("Configuration built: " + (configuration != null));
        if (configuration != null) {
            System.out.println(Files.readString(new File(stateDir, "fontmetrics/fop.xconf").toPath()));
        }
        EclipseStarter.shutdown();
    }

    /**
     * Starts Equinox on the workspace, installs the Eclipse runtime jars and the built classes
     * folder from the class path as bundles, and starts org.eclipse.core.runtime.
     *
     * @return UserConfig as loaded by the bundle com.cydevia.fop
     */
    public static Class<?> start(File workspace) throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put("osgi.instance.area", workspace.getAbsolutePath());
        props.put("osgi.configuration.area", new File(workspace, ".configuration").getAbsolutePath());
        props.put("osgi.clean", "true");
        props.put("osgi.parentClassloader", "app");
        // the libraries that are no bundles, and the JDK's, come from the class path
        props.put("org.osgi.framework.bootdelegation",
                "javax.*,org.w3c.*,org.xml.*,sun.*,org.apache.fop.*,org.apache.avalon.*");
        EclipseStarter.setInitialProperties(props);
        BundleContext context = EclipseStarter.startup(new String[0], null);

        Bundle fop = null;
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            String name = file.getName();
            if (new File(file, "META-INF/MANIFEST.MF").isFile()) {
                fop = context.installBundle("reference:" + file.toURI());
            } else if ((name.startsWith("org.eclipse.") && !name.startsWith("org.eclipse.osgi-"))
                    || name.startsWith("org.osgi.service.prefs")) {
                context.installBundle(file.toURI().toString());
            }
        }
        for (Bundle bundle : context.getBundles()) {
            if ("org.eclipse.core.runtime".equals(bundle.getSymbolicName())) {
                bundle.start();
            }
        }
        return fop.loadClass("com.cydevia.fop.UserConfig");
    }
}
