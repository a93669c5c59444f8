/*
 * Tests the bundle's UserConfig inside one Equinox instance, started once on a temporary workspace
 * through Example.start. UserConfig's static methods are reached by reflection because its class
 * comes from the bundle's class loader. Before each test, the pdfexport.config property is cleared
 * and the generated files in the state folder's fontmetrics directory are deleted, so no test sees
 * another's configuration. The tests check the state folder's location, the template's single
 * font, how fonts from a pdfexport file are carried over, when fop.xconf is regenerated, and what
 * happens when the file is missing.
 */
package com.cydevia.fop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

    /**
     * Static so that every test shares the single Equinox instance started in startEquinox.
     */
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
        // Deleting the files forces a fresh generation, since a fop.xconf left by an earlier test
        // could otherwise be reused.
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

    /**
     * The cast works because org.apache.avalon.* is boot-delegated in Example.start, so both sides
     * use the Configuration class from the application class path.
     */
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
        // font-base points at the metrics folder, which is why the relative metrics-url below is
        // resolved against metricsDir.
        assertEquals(metricsDir.getAbsolutePath(), config.getChild("font-base").getValue());
        Configuration[] fonts = fonts(config);
        assertEquals(1, fonts.length);
        // The bundle is installed by reference to target/classes, so its font resolves to a file
        // in that folder.
        assertEquals(new File("target/classes/fonts/DejaVuSerif.ttf").getAbsolutePath(),
                fonts[0].getAttribute("embed-url"));
        assertTrue(new File(metricsDir, fonts[0].getAttribute("metrics-url")).isFile());
    }

    /** Names the fonts by absolute path, by installed file name in mixed case, and by a name found nowhere. */
    private static File writePdfExportConfig() throws Exception {
        File file = new File(workspace, "pdfexport.xml");
        Files.writeString(file.toPath(), "<pdfexport><fonts>"
                + "<font file=\"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf\">"
                + "<font-triplet name=\"DejaVu Sans\" style=\"normal\" weight=\"normal\"/></font>"
                + "<font file=\"DejaVuSans-Bold.ttf\">"
                + "<font-triplet name=\"DejaVu Sans\" style=\"normal\" weight=\"bold\"/></font>"
                + "<font file=\"NoSuchFont.ttf\">"
                + "<font-triplet name=\"No Such Font\" style=\"normal\" weight=\"normal\"/></font>"
                + "</fonts></pdfexport>");
        // UserConfig reads this property; clean() clears it again before the next test.
        System.setProperty("pdfexport.config", file.getPath());
        return file;
    }

    @Test
    void pdfExportConfigFontsAreTransferred() throws Exception {
        writePdfExportConfig();
        Configuration[] fonts = fonts(getUserConfig());

        // One template font plus the two DejaVu entries; the NoSuchFont entry is expected to be
        // dropped, and index 0 holds the template font.
        assertEquals(3, fonts.length);
        assertEquals("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", fonts[1].getAttribute("embed-url"));
        assertEquals("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf", fonts[2].getAttribute("embed-url"));
        String[] weights = { "normal", "bold" };
        // Expected triplet names: the name as given, then lower-cased, then lower-cased without
        // spaces, e.g. "DejaVu Sans" gives "dejavu sans" and "dejavusans".
        String[] names = { "DejaVu Sans", "dejavu sans", "dejavusans" };
        for (int i = 1; i < 3; i++) {
            assertEquals("yes", fonts[i].getAttribute("kerning"));
            assertTrue(new File(stateDir(), "fontmetrics/" + fonts[i].getAttribute("metrics-url")).isFile());
            Configuration[] triplets = fonts[i].getChildren("font-triplet");
            assertEquals(3, triplets.length);
            for (int j = 0; j < 3; j++) {
                assertEquals(names[j], triplets[j].getAttribute("name"));
                // i starts at 1, so i - 1 picks weight "normal" for the first pdfexport font and
                // "bold" for the second.
                assertEquals(weights[i - 1], triplets[j].getAttribute("weight"));
            }
        }
    }

    @Test
    void generatedConfigIsReusedUntilThePdfExportConfigIsNewer() throws Exception {
        File pdfExportConfig = writePdfExportConfig();
        getUserConfig();
        File fopXconf = new File(stateDir(), "fontmetrics/fop.xconf");
        // The pdfexport file is made older than fop.xconf (1.0e12 ms against 1.1e12 ms), so the
        // next call should reuse the generated file.
        pdfExportConfig.setLastModified(1_000_000_000_000L);
        fopXconf.setLastModified(1_100_000_000_000L);

        assertEquals(3, fonts(getUserConfig()).length);
        // The unchanged timestamp shows that fop.xconf was not rewritten.
        assertEquals(1_100_000_000_000L, fopXconf.lastModified());

        pdfExportConfig.setLastModified(1_200_000_000_000L);
        assertEquals(3, fonts(getUserConfig()).length);
        // The pdfexport file is now newer at 1.2e12 ms, so regeneration stamps fop.xconf with the
        // current time, which is past that value.
        assertTrue(fopXconf.lastModified() > 1_200_000_000_000L);

        // a failed generation leaves no fop.xconf to be reused once the pdfexport config is gone
        Files.writeString(pdfExportConfig.toPath(), "<pdfexport>");
        // Adding 1000 ms keeps the broken pdfexport file newer than fop.xconf, so generation is
        // attempted and fails.
        pdfExportConfig.setLastModified(fopXconf.lastModified() + 1000);
        assertNull(getUserConfig());
        System.clearProperty("pdfexport.config");
        assertEquals(1, fonts(getUserConfig()).length);
    }

    @Test
    void missingPdfExportConfigLeavesTheTemplateFonts() throws Exception {
        // The path names a file that does not exist.
        System.setProperty("pdfexport.config", new File(workspace, "missing.xml").getPath());
        assertEquals(1, fonts(getUserConfig()).length);
    }
}
