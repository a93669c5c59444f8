package com.cydevia.core.util.eclipse;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class BundleHelper {

    /**
     * Gets the absolute file-system path of an entry of a bundle.
     *
     * @param bundleId symbolic name of the bundle
     * @param path path of the entry within the bundle
     * @return the absolute path
     */
    public static String getPath(String bundleId, String path) throws IOException {
        URL url = FileLocator.find(Platform.getBundle(bundleId), new Path(path), null);
        return new File(FileLocator.toFileURL(url).getPath()).getAbsolutePath();
    }
}
