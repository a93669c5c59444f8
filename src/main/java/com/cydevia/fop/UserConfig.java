/*
 * Builds an Apache FOP configuration file (fop.xconf) in the bundle's Eclipse state location,
 * caches it there, and loads it as an Avalon Configuration. getUserConfig calls configFopLib,
 * which reuses the cached file unless it must be rebuilt. To rebuild, it parses the classpath
 * template fop.xconf and merges in font entries from the file named by the pdfexport.config system
 * property. It then points font-base at the metrics directory and writes one metrics XML per font
 * through FOP's TTFReader, dropping any font entry whose font file or metrics cannot be produced.
 * Fonts not found by path are looked up in a map from lower-cased file names to paths, built
 * through JDK-internal sun.font classes reached by reflection.
 */
package com.cydevia.fop;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.plaf.FontUIResource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.fonts.apps.TTFReader;
import org.apache.fop.fonts.truetype.TTFFile;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UserConfig {

    private static Logger log = Logger.getLogger(UserConfig.class);
    /**
     * Directory inside this bundle, resolved into fontsDir; "embedded-" font entries with relative
     * paths are looked up there.
     */
    private static final String FONTS_PATH = "fonts";
    /** System variable to indicate where is pdfexport.config file */
    private static final String PROP_PDFEXPORT_CONFIG = "pdfexport.config";

    /**
     * Get User Config
     * 
     * @return configuration
     */
    public synchronized static Configuration getUserConfig() {
        // Synchronized on the class, so only one thread at a time can check or rewrite fop.xconf.
        // Any exception, including a parse failure in the builder, is logged and turned into null,
        // so callers must treat null as "no configuration".
        try {
            File userConfig = configFopLib();
            if (userConfig == null)
                return null;

            // build the configuration
            DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
            return cfgBuilder.buildFromFile(userConfig);
        } catch (Exception e) {
            log.error("Failed to create FOP configuration", e);
            return null;
        }
    }

    /**
     * Gets the state dir (location) of this bundle.
     * 
     * @return the directory
     */
    public static File getStateDir() {

        // Same location configFopLib uses as the parent of the fontmetrics directory.
        return Platform.getStateLocation(Platform.getBundle("com.cydevia.fop")).toFile();
    }

    /**
     * Returns the generated or cached fop.xconf, or null when generation failed. The Platform and
     * BundleHelper calls before the try block may still throw, which getUserConfig catches.
     */
    private static File configFopLib() throws Exception {

        File stateDir = Platform.getStateLocation(Platform.getBundle("com.cydevia.fop")).toFile();
        File metricsDir = new File(stateDir, "fontmetrics");
        File fopCfgFile = new File(metricsDir, "fop.xconf");

        File fontsDir = new File(BundleHelper.getPath("com.cydevia.fop", FONTS_PATH));

        boolean changedPDFExportConfig = false;
        File pdfExportConfigFile = null;
        String pdfExportConfig = System.getProperty(PROP_PDFEXPORT_CONFIG);
        if (pdfExportConfig != null) {
            pdfExportConfigFile = new File(pdfExportConfig);
            // lastModified returns 0 for a missing file, so while fop.xconf does not exist yet,
            // any existing property file counts as changed. A missing property file (0) never
            // counts as newer.
            changedPDFExportConfig = pdfExportConfigFile.lastModified() > fopCfgFile.lastModified();
        }

        // check if the fontmetrics directory already exists with content

        if (metricsDir.exists()) {
            // The cache is reused only if metrics were generated before, the config exists and the
            // external config is not newer; otherwise everything below runs again.
            if (metricsDir.list().length > 0 && fopCfgFile.exists() && !changedPDFExportConfig) {
                return fopCfgFile;
            }
        }

        // The directory must exist before FileOutputStream opens fop.xconf. Opening the stream
        // truncates any old fop.xconf before the template is even parsed.
        metricsDir.mkdirs();
        try (InputStream in = UserConfig.class.getClassLoader().getResourceAsStream("fop.xconf");
                FileOutputStream out = new FileOutputStream(fopCfgFile)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(in);

            // Runs before the font loop so the transferred font elements are also resolved and get
            // metrics generated below.
            transferPDFExportConfig(pdfExportConfigFile, doc);

            Map<String, String> fontMap = getFontsPathMap();

            // The template must contain a font-base element; without one, item(0) is null and the
            // resulting exception makes the whole call return null.
            Node fontBase = doc.getDocumentElement().getElementsByTagName("font-base").item(0);
            fontBase.setTextContent(metricsDir.getAbsolutePath());

            // getElementsByTagName returns a live list of every descendant "font" element,
            // including those just transferred. Removing nodes while iterating would shift its
            // indices, so removals are collected and done after the loop.
            NodeList metrics = doc.getDocumentElement().getElementsByTagName("font");
            List<Node> nodesToRemove = new ArrayList<Node>();
            for (int i = 0, maxi = metrics.getLength(); i < maxi; ++i) {
                Node node = metrics.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element element = (Element) node;
                Attr metricsUrlAttr = element.getAttributeNode("metrics-url");
                Attr embedUrlAttr = element.getAttributeNode("embed-url");

                // Every font element must carry both attributes; a missing one throws and aborts
                // generation of the whole file.
                String embedUrlValue = embedUrlAttr.getValue();
                String metricsUrlValue = metricsUrlAttr.getValue();

                String ttcName = null;
                // A '#' suffix selects a font inside a TrueType collection. For example
                // "fonts.ttc#Name" gives the file "fonts.ttc" and ttcName "Name"; without '#',
                // ttcName stays null.
                int ttcNameIdx = embedUrlValue.indexOf('#');
                if (ttcNameIdx >= 0) {
                    ttcName = embedUrlValue.substring(ttcNameIdx + 1);
                    embedUrlValue = embedUrlValue.substring(0, ttcNameIdx);
                }
                // Three cases: an existing path is used as is; an "embedded-" metrics name means
                // the font ships in the bundle's fonts directory; anything else is resolved
                // against the installed system fonts.
                if (new File(embedUrlValue).exists()) {
                    if (!createMetricFile(new File(metricsDir, metricsUrlValue), new File(embedUrlValue), ttcName)) {
                        nodesToRemove.add(element);
                    }
                } else if (metricsUrlValue.startsWith("embedded-")) {
                    File ttfFile = new File(fontsDir, embedUrlValue);
                    if (createMetricFile(new File(metricsDir, metricsUrlValue), ttfFile, ttcName)) {
                        // overwrite relative path with absolute path
                        embedUrlAttr.setValue(ttfFile.getAbsolutePath());
                    } else {
                        nodesToRemove.add(element);
                    }
                } else {
                    // Map keys are lower-cased file names, so the name is looked up lower-cased.
                    String ttfPath = fontMap.get(embedUrlValue.toLowerCase());
                    if ((ttfPath == null)
                            || !createMetricFile(new File(metricsDir, metricsUrlValue), new File(ttfPath), ttcName)) {
                        nodesToRemove.add(element);
                    } else {
                        // overwrite relative path with absolute path
                        embedUrlAttr.setValue(ttfPath);
                    }
                }
            }

            // Each failed entry is detached from its own parent, whether it came from the template
            // or from the transferred config.
            for (Node n : nodesToRemove) {
                n.getParentNode().removeChild(n);
            }

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(out);
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            // Output is UTF-8 and indented; both streams are closed by the try-with-resources.
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            // The incomplete file is dropped so that it is not reused as the cached configuration.
            fopCfgFile.delete();
            return null;
        }
        return fopCfgFile;
    }

    /**
     * Copies each font of the external config's fonts element into the fonts element of the
     * renderer whose mime is application/pdf, creating that fonts element if needed. A missing or
     * non-regular config file leaves the document unchanged.
     */
    private static void transferPDFExportConfig(File configFile, Document doc)
            throws IOException, ParserConfigurationException, SAXException {
        if ((configFile == null) || !configFile.isFile()) {
            return;
        }

        // get the fop.xconf renderers element
        Element targetRenderersElem = DOMHelper.getContainedElement(doc.getDocumentElement(), "renderers");

        // get the pdf renderer
        List<Element> targetRendererElems = DOMHelper.getContainedElements(targetRenderersElem, "renderer");
        Element targetElem = null;
        for (Element targetRendererElem : targetRendererElems) {
            if ("application/pdf".equals(DOMHelper.getAttributeValue(targetRendererElem, "mime"))) {
                targetElem = targetRendererElem;
                break;
            }
        }
        // get the fonts element
        targetElem = DOMHelper.getOrCreateChildElement(targetElem, "fonts");

        // get the pdfExportConfig element
        Document config = DOMHelper.parseDocument(configFile);
        Element configElem = config.getDocumentElement();
        // get the fonts element
        Element fontsElem = DOMHelper.getContainedElement(configElem, "fonts");
        List<Element> fontElems = DOMHelper.getContainedElements(fontsElem, "font");
        for (Element fontElem : fontElems) {
            Element transferredFontElem = DOMHelper.createChildElement(targetElem, "font");
            // The font file path becomes the embed-url as is and, after sanitising, also the
            // metrics file name.
            String embedURL = fontElem.getAttribute("file");
            String metricsURL = generateMetricsUrl(embedURL);
            transferredFontElem.setAttribute("metrics-url", metricsURL);
            transferredFontElem.setAttribute("embed-url", embedURL);
            transferredFontElem.setAttribute("kerning", "yes");
            List<Element> fontTripletElems = DOMHelper.getContainedElements(fontElem, "font-triplet");
            for (Element fontTripletElem : fontTripletElems) {
                // Each triplet is appended once per name variant. A name that is already
                // lower-case without spaces yields three identical triplets.
                for (String name : generatePossibleFontFamilyNames(fontTripletElem.getAttribute("name"))) {
                    // importNode makes a deep copy owned by the target document, since the element
                    // belongs to the parsed config; attributes other than name, such as style and
                    // weight, are kept.
                    Element transferredFontTripletElem = (Element) doc.importNode(fontTripletElem, true);
                    transferredFontElem.appendChild(transferredFontTripletElem);
                    transferredFontTripletElem.setAttribute("name", name);
                }
            }
        }
    }

    /**
     * Always returns three entries. For example "Arial Unicode MS" gives "Arial Unicode MS",
     * "arial unicode ms" and "arialunicodems".
     */
    private static String[] generatePossibleFontFamilyNames(String name) {
        String[] ret = new String[3];
        ret[0] = name;
        ret[1] = name.toLowerCase();
        ret[2] = name.replace(" ", "").toLowerCase();
        return ret;
    }

    /**
     * Maps each lower-cased font file name to its full path, parsed from Font2D.toString(). If the
     * text ends with "fileName=/usr/share/fonts/Foo.ttf", the key is "foo.ttf" and the value
     * "/usr/share/fonts/Foo.ttf". Fonts sharing a file name overwrite earlier entries.
     */
    private static Map<String, String> getFontsPathMap() {
        Map<String, String> map = new HashMap<String, String>();
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Font[] fonts = env.getAllFonts();
        for (Font font : fonts) {
            sun.font.Font2D fd = getFont2D(font);
            FontUIResource ur = getCompositeFontUIResource(font);
            // Fonts for which either reflective lookup failed are left out of the map.
            if (fd == null || ur == null) {
                continue;
            }
            // for some fonts, the name contains dot(s) -> skip these ones
            if (ur.getName().indexOf(".") > 0) {
                continue;
            }
            String fontInfo = fd.toString();
            String fontPath = fontInfo.substring(fontInfo.indexOf("fileName=") + 9, fontInfo.length());
            String fontFile = fontInfo.substring(fontInfo.lastIndexOf(File.separatorChar) + 1, fontInfo.length());
            map.put(fontFile.toLowerCase(), fontPath);
        }
        return map;
    }

    @Nullable
    private static sun.font.Font2D getFont2D(@NotNull Font font) {
        try {
            Class<?> factory = Class.forName("sun.font.FontManagerFactory");
            Object manager = ObjectUtils.invokeMethod(factory, null, "getInstance", new Object[0]);
            return (sun.font.Font2D) ObjectUtils.invokeMethod(Class.forName("sun.font.FontManager"), manager,
                    "findFont2D",
                    new Object[] { font.getName(), font.getStyle(), sun.font.FontManager.PHYSICAL_FALLBACK });
        } catch (ClassNotFoundException e) {
            // obsolete approach for old JVMs
            return getFont2DOld(font);
        } catch (Exception ex) {
            log.error("Failed to get Font2D", ex);
            return null;
        }
    }

    @Nullable
    private static sun.font.Font2D getFont2DOld(@NotNull Font font) {
        try {
            return (sun.font.Font2D) ObjectUtils.invokeMethod(Class.forName("sun.font.FontManager"), null, "getFont2D",
                    new Object[] { font });
        } catch (Exception ex) {
            log.error("Failed to get Font2D", ex);
            return null;
        }
    }

    @Nullable
    private static FontUIResource getCompositeFontUIResource(@NotNull Font font) {
        try {
            Class<?> utils = Class.forName("sun.font.FontUtilities");
            return (FontUIResource) ObjectUtils.invokeMethod(utils, null, "getCompositeFontUIResource",
                    new Object[] { font });
        } catch (ClassNotFoundException e) {
            // obsolete approach for old JVMs
            return getCompositeFontUIResourceOld(font);
        } catch (Exception ex) {
            log.error("Failed to get CompositeFontUIResource", ex);
            return null;
        }
    }

    @Nullable
    private static FontUIResource getCompositeFontUIResourceOld(@NotNull Font font) {
        try {
            return (FontUIResource) ObjectUtils.invokeMethod(Class.forName("sun.font.FontManager"), null,
                    "getCompositeFontUIResource", new Object[] { font });
        } catch (Exception ex) {
            log.error("Failed to get CompositeFontUIResource", ex);
            return null;
        }
    }

    /**
     * Returns true when the metrics file already exists or was just written, and false when the
     * font file is missing or TTFReader fails. An existing metrics file is reused without checking
     * that it belongs to this font, because the names come from generateMetricsUrl and the
     * directory persists between runs.
     */
    private static boolean createMetricFile(File metricsFile, File ttfFontFile, String ttcName) {
        if (!ttfFontFile.exists()) {
            return false;
        }
        if (!metricsFile.exists()) {
            try {
                TTFReader ttfReader = new TTFReader();
                TTFFile ttfFile;

                ttfFile = ttfReader.loadTTF(ttfFontFile.getAbsolutePath(), ttcName);
                // Removes the bad names before constructFontXML writes family names into XML,
                // where NUL characters are not allowed.
                sanitizeFont(ttfFile);

                Document doc = ttfReader.constructFontXML(ttfFile, null, null, null, null, true, ttcName);
                ttfReader.writeFontXML(doc, metricsFile.getAbsolutePath());
            } catch (Exception e) {
                log.warn(e.getLocalizedMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Removes family names containing '\0'
     */
    private static void sanitizeFont(TTFFile ttf) {

        Set familyNames = ttf.getFamilyNames();
        Iterator iter = familyNames.iterator();
        while (iter.hasNext()) {
            String familyName = (String) iter.next();
            for (int i = 0; i < familyName.length(); i++) {
                if (familyName.charAt(i) == 0) {
                    // The break is needed because a second remove for the same element would throw
                    // IllegalStateException.
                    iter.remove();
                    break;
                }
            }
        }
    }

    private static String generateMetricsUrl(String fontFile) {
        // Each character other than an ASCII letter, digit, dot, underscore or hyphen becomes '_'.
        // For example "C:\Fonts\My Font.ttf" becomes "C__Fonts_My_Font.ttf.xml".
        return fontFile.replaceAll("[^A-Za-z0-9._-]", "_") + ".xml";
    }

}
