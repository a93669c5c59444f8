package com.cydevia.fop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.avalon.framework.configuration.Configuration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs UserConfig in the bundle com.cydevia.fop inside Equinox, started as the example starts it.
 */
class UserConfigTest {

    private static File workspace;
    private static Class<?> userConfig;

    @BeforeAll
    static void startEquinox() throws Exception {
        workspace = Files.createTempDirectory("workspace").toFile();
        userConfig = Example.start(workspace);
    }

    @BeforeEach
    void clean() throws Exception {
        System.clearProperty("pdfexport.config");
        File metricsDir = new File(stateDir(), "fontmetrics");
        if (metricsDir.exists()) {
            for (File file : metricsDir.listFiles()) {
                file.delete();
            }
        }
    }

    private static File stateDir() throws Exception {
        return (File) userConfig.getMethod("getStateDir").invoke(null);
    }

    private static Configuration getUserConfig() throws Exception {
        return (Configuration) userConfig.getMethod("getUserConfig").invoke(null);
    }

    private static Configuration[] fonts(Configuration config) {
        return config.getChild("renderers").getChild("renderer").getChild("fonts").getChildren("font");
    }

    @Test
    void stateDirIsTheBundleFolderOfTheWorkspace() throws Exception {
        assertEquals(new File(workspace, ".metadata/.plugins/com.cydevia.fop").getAbsoluteFile(), stateDir());
    }

    @Test
    void userConfigEmbedsTheBundleFont() throws Exception {
        Configuration config = getUserConfig();

        File metricsDir = new File(stateDir(), "fontmetrics");
        assertEquals(metricsDir.getAbsolutePath(), config.getChild("font-base").getValue());
        Configuration[] fonts = fonts(config);
        assertEquals(1, fonts.length);
        assertEquals(new File("target/classes/fonts/DejaVuSerif.ttf").getAbsolutePath(),
                fonts[0].getAttribute("embed-url"));
        assertTrue(new File(metricsDir, fonts[0].getAttribute("metrics-url")).isFile());
    }
}
