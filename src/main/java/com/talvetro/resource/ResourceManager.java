/*
 * Finds resource directories whose names carry qualifiers, narrows them to the ones that best fit
 * the device, and serves images and strings from them. A load method first fills drawableDirs and
 * stringDirs. It records drawable directories by path and parses every string XML file into a
 * per-directory map while loading. A filter method then compares each candidate with qualifiers
 * built from the stored locale, the screen diagonal and the density. loadDrawable and getString
 * read only the filtered lists, so they return nothing useful until the filter methods have run.
 */
package com.talvetro.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.sax.Element;
import android.sax.RootElement;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.talvetro.gamecenter.config.GameCenterConfig;
import com.talvetro.lib.util.DisplayUtil;
import com.talvetro.lib.util.PreferenceStore;

/**
 * 
 * Deal with some configurable resources, such as images.
 * 
 */
public final class ResourceManager {
    private final static String TAG = "ResourceManager";

    /**
     * Resource selection qualifiers: <br>
     * Screen density: ldpi(<140), mdpi(140-200), hdpi(200-280), xhdpi(>=280); <br>
     * Language: zh_CN, zh_TW, en_US; <br>
     * Screen size: small(<2.7in), normal(<4.65in), large(<7in) and xlarge(>=7in).
     */
    private Context context;

    /**
     * Drawable candidates in discovery order; loadDrawable takes the first filtered one that holds
     * the file, so this order decides which source wins.
     */
    private ArrayList<Candidate> drawableDirs;
    /**
     * Replaced wholesale by filterDrawableDirs and empty until that runs, in which case
     * loadDrawable finds no directory to search.
     */
    private ArrayList<Candidate> filteredDrawableDirs;
    /**
     * String directories with their files already parsed into maps, kept in discovery order.
     */
    private ArrayList<StringDirectory> stringDirs;
    /**
     * Read by getString, where a later directory holding a name overrides an earlier one.
     */
    private ArrayList<StringDirectory> filteredStringDirs;

    public ResourceManager(Context context) {
        this.context = context;

        drawableDirs = new ArrayList<Candidate>();
        filteredDrawableDirs = new ArrayList<Candidate>();
        stringDirs = new ArrayList<StringDirectory>();
        filteredStringDirs = new ArrayList<StringDirectory>();
    }

    /**
     * Scans only the built-in assets tree named by GameCenterConfig.RESOURCE_DIR and appends to
     * the existing lists without clearing them. Subdirectories are sorted by prefix, compared
     * case-insensitively: drawable directories are recorded by path only, while string directories
     * have each file opened and parsed right away.
     */
    public final void loadFromAssets() {
        AssetManager am = context.getAssets();
        String skynetRoot = "skynet/" + GameCenterConfig.RESOURCE_DIR + "/android_res";
        String[] subDirs1 = null;

        try {
            subDirs1 = am.list(skynetRoot);
            if (subDirs1 != null) {
                for (String s1: subDirs1) {
                    String sd1 = s1.toLowerCase();
                    if (sd1.startsWith("drawable")) {
                        // A directory whose name ResourceQualifier cannot read yields null and is
                        // skipped.
                        ResourceQualifier q1 = ResourceQualifier.fromDirectoryName(s1);
                        if (q1 != null) {
                            Candidate c1 = new Candidate();
                            c1.qualifiers = q1;
                            c1.path = skynetRoot + "/" + s1;
                            c1.fromAssets = true;
                            drawableDirs.add(c1);

                        }
                    }
                    else if (sd1.startsWith("string")) {
                        ResourceQualifier q1 = ResourceQualifier.fromDirectoryName(s1);
                        if (q1 != null) {
                            StringDirectory sd = new StringDirectory();
                            sd.qualifiers = q1;

                            String[] files = am.list(skynetRoot + "/" + s1);
                            if (files != null) {
                                ArrayList<String> paths = sd.paths;
                                HashMap<String, String> vals = sd.strings;

                                for (String f: files) {
                                    String p = skynetRoot + "/" + s1 + "/" + f;
                                    paths.add(p);

                                    // parse strings
                                    try {
                                        // A file that fails to open or parse is logged and
                                        // skipped; its keys are lost, but the other files in the
                                        // directory still load.
                                        InputStream is = am.open(p);
                                        HashMap<String, String> m = parseStrings(is);
                                        // Later files in the same directory overwrite keys already
                                        // taken from earlier ones.
                                        vals.putAll(m);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Added even when the listing returned null, in which case the
                            // directory has no paths and an empty map.
                            stringDirs.add(sd);

                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // A listing failure ends the whole scan, and candidates added before it stay in the
            // lists.
            if (GameCenterConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "Get " + drawableDirs.size() + " candidate drawable directories.");
    }

    /**
     * Rebuilds both lists from three sources in fixed order: the external directory under
     * rootPath, the assets tree named by the current resource dir name, and then the built-in
     * RESOURCE_DIR assets tree when that name differs. Filtering keeps this order. So in
     * loadDrawable an external file shadows an asset with the same qualifiers, while in getString
     * the later asset strings override the external ones.
     */
    public final void loadFromStorage(String rootPath) {
        drawableDirs.clear();
        stringDirs.clear();

        // rootPath is joined with no separator added, so it must end with one for the path to land
        // inside it.
        File external = new File(rootPath + DGCInternal.getInstance().getResourceDirName() + "/android_res");
        // listFiles returns null when the directory is missing or unreadable, which leads straight
        // on to the asset scans.
        File[] externalDirs = external.listFiles();
        if (externalDirs != null) {
            for (File ed: externalDirs) {
                String dirName = ed.getName();
                String name = dirName.toLowerCase();

                if (name.startsWith("drawable")) {
                    ResourceQualifier q = ResourceQualifier.fromDirectoryName(dirName);
                    if (q != null) {
                        Candidate c = new Candidate();
                        c.qualifiers = q;
                        c.path = ed.getAbsolutePath();
                        c.fromAssets = false;
                        drawableDirs.add(c);
                    }
                }
                else if (name.startsWith("string")) {
                    ResourceQualifier q = ResourceQualifier.fromDirectoryName(dirName);
                    if (q != null) {
                        StringDirectory sd = new StringDirectory();
                        sd.qualifiers = q;

                        File[] stringFiles = ed.listFiles();
                        if (stringFiles != null) {
                            ArrayList<String> paths = sd.paths;
                            HashMap<String, String> vals = sd.strings;
                            for (File sf: stringFiles) {
                                paths.add(sf.getAbsolutePath());

                                // parse strings
                                try {
                                    FileInputStream fis = new FileInputStream(sf);
                                    HashMap<String, String> m = parseStrings(fis);
                                    vals.putAll(m);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Unlike the asset scans, a string directory whose file listing fails
                            // is not added at all.
                            stringDirs.add(sd);
                        }
                    }
                }
            }
        }

        AssetManager am = context.getAssets();
        String skynetAssets = "skynet/" + DGCInternal.getInstance().getResourceDirName() + "/android_res";
        String[] subDirs1 = null;
        try {
            subDirs1 = am.list(skynetAssets);
            if (subDirs1 != null) {
                for (String s1: subDirs1) {
                    String sd1 = s1.toLowerCase();
                    if (sd1.startsWith("drawable")) {
                        ResourceQualifier q1 = ResourceQualifier.fromDirectoryName(s1);
                        if (q1 != null) {
                            Candidate c1 = new Candidate();
                            c1.qualifiers = q1;
                            c1.path = skynetAssets + "/" + s1;
                            c1.fromAssets = true;
                            drawableDirs.add(c1);
                        }
                    }
                    else if (sd1.startsWith("string")) {
                        ResourceQualifier q1 = ResourceQualifier.fromDirectoryName(s1);
                        if (q1 != null) {
                            StringDirectory sd = new StringDirectory();
                            sd.qualifiers = q1;

                            String[] files = am.list(skynetAssets + "/" + s1);
                            if (files != null) {
                                ArrayList<String> paths = sd.paths;
                                HashMap<String, String> vals = sd.strings;
                                for (String f: files) {
                                    String p = skynetAssets + "/" + s1 + "/" + f;
                                    paths.add(p);

                                    // parse strings
                                    try {
                                        InputStream is = am.open(p);
                                        HashMap<String, String> m = parseStrings(is);
                                        vals.putAll(m);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            stringDirs.add(sd);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            if (GameCenterConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        // Check built-in dir
        String skynetRoot = "skynet/" + GameCenterConfig.RESOURCE_DIR + "/android_res";
        // When both names are equal, the built-in tree was already scanned above and is not added
        // a second time.
        if (!skynetRoot.equals(skynetAssets)) {
            String[] subDirs = null;
            try {
                subDirs = am.list(skynetRoot);
                if (subDirs != null) {
                    for (String s1: subDirs) {
                        String sd1 = s1.toLowerCase();
                        if (sd1.startsWith("drawable")) {
                            ResourceQualifier q1 = ResourceQualifier.fromDirectoryName(s1);
                            if (q1 != null) {
                                Candidate c1 = new Candidate();
                                c1.qualifiers = q1;
                                c1.path = skynetRoot + "/" + s1;
                                c1.fromAssets = true;
                                drawableDirs.add(c1);

                            }
                        }
                        else if (sd1.startsWith("string")) {
                            ResourceQualifier q1 = ResourceQualifier.fromDirectoryName(s1);
                            if (q1 != null) {
                                StringDirectory sd = new StringDirectory();
                                sd.qualifiers = q1;

                                String[] files = am.list(skynetRoot + "/" + s1);
                                if (files != null) {
                                    ArrayList<String> paths = sd.paths;
                                    HashMap<String, String> vals = sd.strings;
                                    for (String f: files) {
                                        String p = skynetRoot + "/" + s1 + "/" + f;
                                        paths.add(p);

                                        // parse strings
                                        try {
                                            InputStream is = am.open(p);
                                            HashMap<String, String> m = parseStrings(is);
                                            vals.putAll(m);
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                stringDirs.add(sd);
                            }
                        }
                    }
                }
            }
            catch (IOException e) {
                if (GameCenterConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "Get " + drawableDirs.size() + " candidate drawable directories.");
    }

    /**
     * Narrows drawableDirs in two passes. First, each candidate whose qualifiers conflict with the
     * device's is dropped. Then each requested part is tried in order: if at least one survivor
     * has that exact part, the others are removed, and a part that no survivor has leaves the set
     * untouched. For example, with survivors A(hdpi), B(hdpi) and C(mdpi) and a requested hdpi
     * part, C drops and A and B go on to the next part.
     */
    public final void filterDrawableDirs() {
        filteredDrawableDirs.clear();

        // With zero or one candidate there is nothing to choose between, and the plain copy made
        // below gets no default fallback.
        if (drawableDirs.size() > 1) {
            ResourceQualifier requested = buildQualifiers(context);

            ArrayList<Candidate> match = new ArrayList<Candidate>();
            for (Candidate candidate: drawableDirs) {
                if (!requested.conflictsWith(candidate.qualifiers)) {
                    match.add(candidate);
                }
            }

            // The iteration state lives inside the qualifier object, so it is rewound before its
            // parts are walked.
            requested.resetIterator();
            while (requested.hasNextPart()) {
                String requestedPart = requested.nextPart();

                ArrayList<Candidate> nonmatching = new ArrayList<Candidate>();
                boolean found = false;

                for (Candidate candidate: match) {
                    // partIndex() minus one is used as the position of the part nextPart just
                    // returned, so both qualifiers are compared at the same position.
                    String part = candidate.qualifiers.getPart(requested.partIndex() - 1);
                    if (requestedPart.equals(part)) {
                        found = true;
                    }
                    else {
                        nonmatching.add(candidate);
                    }
                }

                // Removing only after a match keeps the set from emptying on a part that no
                // candidate carries.
                if (found) {
                    match.removeAll(nonmatching);
                    // Stops once a single directory remains; later parts could only keep it, since
                    // a lone non-matching candidate leaves found false.
                    if (match.size() == 1) {
                        break;
                    }
                }
            }

            Log.i(TAG, "Get " + match.size() + " filtered drawable directories.");

            // always append a built-in default directory as the last fallback
            Candidate c = new Candidate();
            c.fromAssets = true;
            // Fallback by density: ldpi and mdpi use drawable-mdpi, and every other density, xhdpi
            // included, uses drawable-hdpi. For example, a 320 dpi device maps to xhdpi and falls
            // back to drawable-hdpi.
            if (requested.density.equals("mdpi") || requested.density.equals("ldpi")) { // low density
                c.path = "skynet/" + GameCenterConfig.RESOURCE_DIR + "/android_res/drawable-mdpi";
            }
            else if (requested.density.equals("xhdpi")) {
                c.path = "skynet/" + GameCenterConfig.RESOURCE_DIR + "/android_res/drawable-hdpi";
            }
            else {
                c.path = "skynet/" + GameCenterConfig.RESOURCE_DIR + "/android_res/drawable-hdpi";
            }

            if (GameCenterConfig.DEBUG) {
                Log.i(TAG, "Add a default drawable directory for " + requested + "---" + c.path);
            }

            // Appended last, so it is read only when no filtered directory holds the requested
            // file.
            match.add(c);
            // The list object is swapped rather than filled, so the list cleared at the top is
            // discarded.
            filteredDrawableDirs = match;
        }
        else {
            Log.i(TAG, "Only one or no candidate drawable directories, skip filtering.");
            filteredDrawableDirs = new ArrayList<Candidate>(drawableDirs);
        }
    }

    /**
     * Applies the same two-pass narrowing as filterDrawableDirs to string directories, but appends
     * no default directory, so a name missing from every survivor yields null in getString.
     */
    public final void filterStringDirs() {
        filteredStringDirs.clear();

        if (stringDirs.size() > 1) {
            ResourceQualifier requested = buildQualifiers(context);

            ArrayList<StringDirectory> match = new ArrayList<StringDirectory>();
            for (StringDirectory candidate: stringDirs) {
                if (!requested.conflictsWith(candidate.qualifiers)) {
                    match.add(candidate);
                }
            }

            requested.resetIterator();
            while (requested.hasNextPart()) {
                String requestedPart = requested.nextPart();

                ArrayList<StringDirectory> nonmatching = new ArrayList<StringDirectory>();
                boolean found = false;

                for (StringDirectory candidate: match) {
                    String part = candidate.qualifiers.getPart(requested.partIndex() - 1);
                    if (requestedPart.equals(part)) {
                        found = true;
                    }
                    else {
                        nonmatching.add(candidate);
                    }
                }

                if (found) {
                    match.removeAll(nonmatching);
                    if (match.size() == 1) {
                        break;
                    }
                }
            }

            filteredStringDirs = match;
            Log.i(TAG, "Get " + filteredStringDirs.size() + " filtered string directories.");
        }
        else {
            Log.i(TAG, "Only one or no candidate string directories, skip filtering.");
            filteredStringDirs = new ArrayList<StringDirectory>(stringDirs);
        }
    }

    /**
     * Walks the filtered directories in order and decodes the first copy of name it can open.
     * External candidates are checked for existence first; asset candidates are simply opened, and
     * an IOException moves on to the next one. d stays null whenever decoding yields no bitmap.
     */
    public final Drawable loadDrawable(String name) {
        final AssetManager am = context.getAssets();

        InputStream is = null;
        for (Candidate c: filteredDrawableDirs) {
            if (!c.fromAssets) { // cached from external storage.
                File f = new File(c.path + "/" + name);
                if (f.exists()) {
                    try {
                        is = new FileInputStream(f);
                        break;
                    }
                    catch (IOException e) {
                        // eat this exception
                    }
                }
            }
            else {
                try {
                    is = am.open(c.path + "/" + name);
                    if (is != null) {
                        break;
                    }
                }
                catch (IOException e) {
                    // eat this exception
                }
            }
        }

        Drawable d = null;
        // Names ending in .9.png, in either of these two casings, go through
        // Drawable.createFromStream, which chooses the drawable type from the stream; all other
        // names become a plain BitmapDrawable built with the app's resources.
        if (name.endsWith(".9.png") || name.endsWith(".9.PNG")) {
            d = Drawable.createFromStream(is, "drawable");
        }
        else {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap != null) {
                d = new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        // The loop broke out with the stream still open, so it is closed here after decoding; a
        // failure to close is ignored.
        if (is != null) {
            try {
                is.close();
            }
            catch (IOException e) {
                // eat this exception
            }
        }

        return d;
    }

    /**
     * Every filtered directory is checked, and the value from the last one holding name wins, so
     * list order sets precedence. A miss is logged with the device qualifiers and returns null.
     */
    public final String getString(String name) {
        String value = null;

        for (StringDirectory sd: filteredStringDirs) {
            HashMap<String, String> vals = sd.strings;
            if (vals.containsKey(name)) {
                value = vals.get(name);
            }
        }

        if (value == null) {
            Log.e(TAG, "string '" + name + "' not found in configuration: " + buildQualifiers(context).toString());
        }

        return value;
    }

    /**
     * One drawable directory: its parsed qualifiers and its path, which is an absolute file path
     * when it comes from storage and an asset-relative path when it comes from assets.
     */
    static final class Candidate {
        ResourceQualifier qualifiers;
        String path;
        // Currently we find drawables in two places: assets & external storage.
        // So we record it which is quite useful.
        boolean fromAssets;

        @Override
        public final String toString() {
            return "[path=" + path + "]";
        }
    }

    /**
     * One string directory, holding the paths of its files and the name-to-text map merged from
     * all of them.
     */
    static final class StringDirectory {
        ResourceQualifier qualifiers;
        // Complete paths of the string files.
        ArrayList<String> paths;
        /**
         * Filled at load time, so getString never touches the files again.
         */
        HashMap<String, String> strings;

        StringDirectory() {
            paths = new ArrayList<String>();
            strings = new HashMap<String, String>();
        }
    }

    /**
     * State shared between the start and end callbacks of a string element. <br>
     * Assume only one simple "name" attribute.
     * 
     */
    final class ElementState {
        /**
         * Holds only the most recent name attribute, so each end callback pairs with the start
         * just before it.
         */
        String name;
    }

    /**
     * Parse string xml, using SAX, with some limitations. Closes the stream after parsing.
     * 
     */

    private HashMap<String, String> parseStrings(InputStream is)
            throws IOException, ParserConfigurationException, SAXException {
        // Collects name-to-text pairs; a string element without a name attribute is stored under a
        // null key.
        HashMap<String, String> m = new HashMap<String, String>();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // android.sax matches elements by namespace and local name, which only a namespace-aware parser reports.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        try {
            // External general and parameter entities are turned off so that entity references are
            // not resolved from outside the file; a parser lacking these features is used as it
            // is.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e) {
            // the parser does not support these features
        }

        // Only string elements directly under a root named resources are reported, and everything
        // else in the file is ignored.
        RootElement rootElement = new RootElement("resources");
        Element stringElement = rootElement.getChild("string");

        ElementState sharedState = new ElementState();
        // The listener writes into m directly, so m holds the results once parsing returns.
        stringElement.setTextElementListener(new StringElementListener(this, m, sharedState));

        reader.setContentHandler(rootElement.getContentHandler());
        try {
            reader.parse(new InputSource(is));
        }
        finally {
            // Closed in finally, so the caller's stream is released even when parsing throws.
            is.close();
        }

        return m;
    }

    /**
     * Returns {width, height} in pixels. On API 12 and below they come from getWidth and
     * getHeight; above that they come from getRawWidth and getRawHeight looked up by reflection,
     * and any reflection failure falls back to the first pair.
     */
    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int width, height;

        if (Build.VERSION.SDK_INT <= 12) {
            width = display.getWidth();
            height = display.getHeight();
        }
        else {
            try {
                width = (Integer)Display.class.getMethod("getRawWidth").invoke(display);
                height = (Integer)Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (Exception e) {
                e.printStackTrace();

                width = display.getWidth();
                height = display.getHeight();
            }
        }

        return new int[] {width, height};
    }

    /**
     * With portrait true the larger dimension comes first, otherwise the smaller; for example, a
     * 720 by 1280 screen gives {1280, 720} for true and {720, 1280} for false.
     */
    private static int[] getOrientedSize(Context context, boolean portrait) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int width, height;
        if (Build.VERSION.SDK_INT <= 12) {
            width = display.getWidth();
            height = display.getHeight();
        }
        else {
            try {
                width = (Integer)Display.class.getMethod("getRawWidth").invoke(display);
                height = (Integer)Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (Exception e) {
                e.printStackTrace();

                width = display.getWidth();
                height = display.getHeight();
            }
        }

        if (portrait) {
            int ww = Math.max(width, height);
            int hh = Math.min(width, height);
            return new int[] {ww, hh};
        }
        else {
            int ww = Math.min(width, height);
            int hh = Math.max(width, height);
            return new int[] {ww, hh};
        }
    }

    /**
     * Uses getWidth and getHeight on every API level, unlike getScreenSize.
     */
    public static int[] getDisplaySize(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int width, height;

        width = display.getWidth();
        height = display.getHeight();

        return new int[] {width, height};
    }

    public static double getScreenSizeInches(Context context) {
        int[] screenSize = getScreenSize(context);
        // Pixel diagonal divided by GameCenterConfig.getScreenDpi. For example, 1080 by 1920 gives
        // a diagonal of about 2203 pixels, which at 480 dpi is about 4.59 inches.
        double size = Math.sqrt(screenSize[0] * screenSize[0] + screenSize[1] * screenSize[1]) / GameCenterConfig.getScreenDpi(context);
        if (GameCenterConfig.DEBUG) {
            Log.i(TAG, "w = " + screenSize[0] + ", h = " + screenSize[1] + ", size = " + size);
        }
        return size;
    }

    private final static double MinTabletSizeInches = 7.0d;

    private static boolean isTablet(Context context) {
        int[] screenSize = getScreenSize(context);
        double size = Math.sqrt(screenSize[0] * screenSize[0] + screenSize[1] * screenSize[1]) / GameCenterConfig.getScreenDpi(context);
        // The boundary is inclusive, so a diagonal of exactly 7.0 inches counts as a tablet.
        return size >= MinTabletSizeInches;
    }

    /**
     * Keeps the stored locale preference when it is zh_CN, zh_TW or en_US and replaces it with
     * zh_CN otherwise; an empty preference is derived from the default Locale instead.
     */
    private String getLocale() {
        PreferenceStore store = new PreferenceStore(context);

        String localeStr = store.getString("locale");
        if (localeStr.equals("")) {
            localeStr = "zh_CN";
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            String lang = locale.getLanguage();

            // Chinese with country CN gives zh_CN, Chinese with any other country gives zh_TW,
            // English gives en_US, and any other language keeps zh_CN. For example, zh_HK gives
            // zh_TW and fr_FR gives zh_CN.
            if (Locale.CHINESE.getLanguage().equals(lang)) {
                if (Locale.CHINA.getCountry().equals(country)) {
                    localeStr = "zh_CN";
                }
                else {
                    localeStr = "zh_TW";
                }
            }
            else if (Locale.ENGLISH.getLanguage().equals(lang)) {
                localeStr = "en_US";
            }
        }
        else if (!localeStr.equals("zh_CN") && !localeStr.equals("zh_TW") && !localeStr.equals("en_US")) {
            localeStr = "zh_CN";
        }

        return localeStr;
    }

    /**
     * Builds the device's requested qualifiers from language, screen diagonal and density. The
     * preference store is read through this.context, while size and density use the context
     * argument.
     */
    private ResourceQualifier buildQualifiers(Context context) {
        ResourceQualifier q = new ResourceQualifier();

        // language
        PreferenceStore store = new PreferenceStore(this.context);

        String localeStr = store.getString("locale");
        // An empty preference means none was stored, so the language is taken from the default
        // Locale.
        if (localeStr.equals("")) {
            localeStr = "zh_CN";
            Locale locale = Locale.getDefault();
            String country = locale.getCountry();
            String lang = locale.getLanguage();

            if (Locale.CHINESE.getLanguage().equals(lang)) {
                if (Locale.CHINA.getCountry().equals(country)) {
                    localeStr = "zh_CN";
                }
                else {
                    localeStr = "zh_TW";
                }
            }
            else if (Locale.ENGLISH.getLanguage().equals(lang)) {
                localeStr = "en_US";
            }
        }
        else if (!localeStr.equals("zh_CN") && !localeStr.equals("zh_TW") && !localeStr.equals("en_US")) {
            // A stored value outside the three supported locales is replaced with zh_CN.
            localeStr = "zh_CN";
        }

        q.setLanguage(localeStr);

        // screen size
        double size = ResourceManager.getScreenSizeInches(context);
        String sizeStr;

        // Each range includes its lower bound: a 4.59-inch screen is normal, and exactly 4.65
        // inches is large.
        if (size < 2.7d) {
            sizeStr = "small";
        }
        else if (size >= 2.7d && size < 4.65d) {
            sizeStr = "normal";
        }
        else if (size >= 4.65d && size < 7.0d) {
            sizeStr = "large";
        }
        else {
            sizeStr = "xlarge";
        }

        q.setScreenSize(sizeStr);

        // screen density
        int density = DisplayUtil.getDensityDpi(context);

        String densityStr;
        // Density comes from DisplayUtil rather than the getScreenDpi used for the diagonal. For
        // example, 240 falls in [200, 280) and becomes hdpi, while 280 and above becomes xhdpi.
        if (density < 140) {
            densityStr = "ldpi";
        }
        else if (density >= 140 && density < 200) {
            densityStr = "mdpi";
        }
        else if (density >= 200 && density < 280) {
            densityStr = "hdpi";
        }
        else {
            densityStr = "xhdpi";
        }

        q.setDensity(densityStr);

        return q;
    }
}
