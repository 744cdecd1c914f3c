package de.qualenor.rd;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import de.qualenor.rd.ui.AbstractGUI;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Config file interface
 *
 */
public class Configuration {
    // Separator between namespace and keys
    public static char NAMESPACE_SEPARATOR = '-';
    // Directory to place config files
    public static String CENTRAL_DIR = "config";
    // Extension for config files
    public static String EXTENSION = ".properties";
    // Default name for config files
    public static String FILENAME = "config" + EXTENSION;

    /**
     * Keys have the form "ClassSimpleName.fieldName", optionally prefixed by a namespace and
     * NAMESPACE_SEPARATOR.
     */
    private Properties properties = new Properties();
    private DecimalFormat df;

    /**
     * Init formats
     */
    private Configuration() {
        // Locale.US forces '.' as the decimal separator, so values written by setDouble parse back
        // with Double.parseDouble whatever the default locale. "#.#####" keeps at most five
        // fraction digits and drops trailing zeros, with no grouping: 2.0 gives "2", 1/3 gives
        // "0.33333", 12000 gives "12000".
        df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("#.#####");
    }

    /**
     * Constructor
     *
     * @param config String with config sequence
     */
    public Configuration(String config) {
        // Chains to the private constructor so df is set before anything is read or formatted.
        this();
        read(config);
    }

    /**
     * Constructor
     *
     * @param config Config file, a property file
     */
    public Configuration(File config) {
        this();
        read(config);
    }

    /**
     * Import config from a string
     *
     * @param config Config string
     */
    public void read(String config) {
        try {
            Logging.info("Loading config from String");
            // Loads into the existing properties, so repeated reads merge and a key read later
            // overwrites the earlier value.
            properties.load(new StringReader(config));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Import config from a file
     *
     * @param config Config file
     */
    public void read(File config) {
        // A missing path or a directory is ignored and leaves the config unchanged. forPath relies
        // on this, yielding an empty config when no file exists.
        if (config.isFile()) {
            Logging.info("Loading config " + config.getPath());
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(config))) {
                // Properties.load(InputStream) reads ISO 8859-1, the same charset save writes.
                properties.load(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty config
     */
    public void clear() {
        properties.clear();
    }

    /**
     * Save the config to a file after some clean-up
     *
     * @param file Config file
     */
    public void save(File file) {
        // Runs before the overwrite question, so region keys at or above regionNum are dropped
        // from memory even if the user declines.
        purgeObsoleteRegions();
        // A new file is written without asking; an existing one only when showQuestion returns 0.
        if (!file.exists() || AbstractGUI.showQuestion(Msg.get("Configuration.overwriteWarn"), false) == 0) {
            try {
                // Writes the sorted toString form in ISO 8859-1, which read(File) loads back
                // unchanged.
                Files.write(toString(), file, Charsets.ISO_8859_1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save the config to a file after some clean-up
     *
     * @param filename Root Renderer image to be saved. Used for retrieving
     * needed path info.
     */
    public void saveForFilename(String filename) {
        save(getConfigFileForFilename(filename));
    }

    /**
     * Check, if config contains any info
     *
     * @return Emptyness
     */
    public boolean isEmpty() {
        return properties.size() == 0;
    }

    /**
     * Set all values to the proper fields of an object with annotations
     * @param object Object to be modified
     */
    public void applyTo(Object object) {
        Class<?> clazz = object.getClass();
        // Walks the superclass chain so annotated fields of base classes are set too. Each key
        // uses the declaring class's simple name, so a subclass cannot shadow a base class key.
        for(; clazz != null; clazz = clazz.getSuperclass()) {
            for (Field f: clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(Option.class)) {
                    Option option = f.getAnnotation(Option.class);
                    String name = clazz.getSimpleName() + "." + f.getName();
                    // Only double, int and boolean fields are set; other annotated types keep
                    // their value. Booleans are stored as integers: initial is cast to int, so an
                    // initial of 0.5 gives false and 1.0 gives true.
                    if (f.getType().equals(double.class)) {
                        try {
                            f.setDouble(object, getDouble(name, option.initial()));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    } else if (f.getType().equals(int.class)) {
                        try {
                            // The cast truncates the initial value, e.g. 2.7 becomes 2.
                            f.setInt(object, getInt(name, (int) option.initial()));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    } else if (f.getType().equals(boolean.class)) {
                        try {
                            f.setBoolean(object, getBoolean(name, (int) option.initial()));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Get property value
     *
     * @param key Property identifier
     * @return Property value
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Get property value, falling back to the initial value from the Option annotation
     *
     * @param key Property identifier
     * @return Property value; throws exception if key is not found
     */
    public double getDouble(String key) {
        // getInitial is evaluated first. It throws IllegalArgumentException if the key's class or
        // field cannot be found in de.qualenor.rd, even when the key is present.
        return getDouble(key, getInitial(key));
    }

    /**
     * Get property value, falling back to the initial value from the Option annotation
     *
     * @param key Property identifier
     * @return Property value; throws exception if key is not found
     */
    public int getInt(String key) {
        return getInt(key, (int) getInitial(key));
    }

    /**
     * Set property value
     *
     * @param key Property identifier
     * @param value Value
     */
    public void setDouble(String key, double value) {
        properties.setProperty(key, df.format(value));
    }

    /**
     * Set property value
     *
     * @param key Property identifier
     * @param value Value
     */
    public void setInt(String key, int value) {
        properties.setProperty(key, "" + value);
    }

    /**
     * Add names of all config options to properties file if they do not exist
     */
    public void addDefaults() {
        try {
            // The list is produced by main. Classes missing from it get no defaults. A
            // ClassNotFoundException ends the loop and skips the remaining classes.
            List<String> optionClasses = Resources.readLines(getClass().getResource("/optionclasses.txt"),
                    Charsets.UTF_8);
            for (String className: optionClasses) {
                Class<?> clazz = Class.forName(className);
                for (Field f: clazz.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Option.class)) {
                        String key = clazz.getSimpleName() + "." + f.getName();
                        if (!properties.containsKey(key)) {
                            // Annotated fields of other types are written as "0".
                            String value = "0";
                            if (f.getType().equals(double.class)) {
                                // getDouble(key) resolves the initial via getInitial. That looks
                                // the simple name up in de.qualenor.rd and throws
                                // IllegalArgumentException, not caught here, for a listed class
                                // outside that package.
                                value = df.format(getDouble(key));
                            } else if (f.getType().equals(int.class)) {
                                value = df.format(getInt(key));
                            } else if (f.getType().equals(boolean.class)) {
                                // Booleans are written as integers, matching how getBoolean parses
                                // them.
                                value = df.format(getInt(key));
                            }
                            properties.setProperty(key, value);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Split into different namespaces
     *
     * @param namespace Given namespace
     * @return Config without the namespace
     */
    public Configuration getNamespace(String namespace) {
        // The private constructor gives an empty copy with its own df; all keys, including other
        // namespaces, are then copied over.
        Configuration clone = new Configuration();
        clone.properties.putAll(properties);
        // Enumerates the original, so changes to the clone cannot disturb the iteration. With
        // namespace "r1", "r1-A.b=3" becomes "A.b=3" and replaces any plain "A.b". Keys of other
        // namespaces stay prefixed.
        Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            String[] split = splitNamespace(name);
            if (split[0] != null && split[0].equals(namespace)) {
                clone.properties.setProperty(split[1], properties.getProperty(name));
                clone.properties.remove(name);
            }
        }
        return clone;
    }

    /* (non-Javadoc)
     * Sort value list
     */
    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        String text = "";
        try {
            // store also writes a timestamp comment line. It starts with '#' and so sorts ahead of
            // the key lines. Sorting gives a stable, key-ordered file.
            properties.store(sw, null);
            List<String> lines =
                    CharStreams.readLines(CharStreams.newReaderSupplier(sw.toString()));
            Collections.sort(lines);
            text = Joiner.on('\n').join(lines);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Find initial value of option from Options annotation
     *
     * @param key Property identifier
     * @return Initial value
     */
    protected double getInitial(String key) {
        // The key must be "ClassName.fieldName" for a class in de.qualenor.rd, and the field must
        // carry @Option. A key without '.' throws ArrayIndexOutOfBoundsException here, not the
        // IllegalArgumentException below.
        String[] tokens = key.split("\\.");
        String className = tokens[0];
        String fieldName = tokens[1];
        try {
            Field field = Class.forName("de.qualenor.rd." + className).getDeclaredField(fieldName);
            Option option = field.getAnnotation(Option.class);
            return option.initial();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught lookups failed.
        throw new IllegalArgumentException("Invalid key");
    }

    /**
     * Get property value
     *
     * @param key Property identifier
     * @param def Default value
     * @return Property value
     */
    protected double getDouble(String key, double def) {
        if (properties.containsKey(key)) {
            try {
                // A malformed value such as "1,5" silently yields def.
                return Double.parseDouble(properties.getProperty(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Get property value
     *
     * @param key Property identifier
     * @param def Default value
     * @return Property value
     */
    protected int getInt(String key, int def) {
        if (properties.containsKey(key)) {
            try {
                // parseInt rejects decimals, so a stored "2.5" yields def instead of 2.
                return Integer.parseInt(properties.getProperty(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Get property value
     *
     * @param key Property identifier
     * @param def Default value
     * @return Property value
     */
    protected boolean getBoolean(String key, int def) {
        if (properties.containsKey(key)) {
            try {
                // Any nonzero integer means true. Text such as "true" is not parsed and falls back
                // to def.
                return Integer.parseInt(properties.getProperty(key)) != 0;
            } catch (NumberFormatException e) {
            }
        }
        return def != 0;
    }

    /**
     * Split namespace from key
     *
     * @param key Key in namespace format "namespace-key"
     * @return Namespace and key
     */
    protected String[] splitNamespace(String key) {
        String namespace = null;
        String base = key;
        // Splits at the first separator only: "r2-A.b" gives {"r2", "A.b"}, and a key without
        // separator gives {null, key}.
        int sepPos = key.indexOf(NAMESPACE_SEPARATOR);
        if (sepPos > -1) {
            namespace = key.substring(0, sepPos);
            base = key.substring(sepPos + 1);
        }
        return new String[]{ namespace, base};
    }

    /**
     * Remove regions starting from "regionNum" in config
     */
    protected void purgeObsoleteRegions() {
        // Iterates a separate set, so removing keys inside the loop is allowed.
        Set<String> keys = new HashSet<String>(properties.stringPropertyNames());
        // Uses the stored region count or, if unset, its @Option initial. Throws if that option
        // cannot be resolved.
        int regionNum = getInt(InputImage.class.getSimpleName() + ".regionNum");
        for (String key: keys) {
            String[] split = splitNamespace(key);
            int keyRegion = -1;
            // Keys without a namespace, or whose region suffix is not an integer, keep -1 and are
            // never removed. REGION_NAMESPACE is used as a regex by replaceAll.
            if (split[0] != null && split[0].startsWith(InputImage.REGION_NAMESPACE)) {
                try {
                    keyRegion = Integer.parseInt(split[0].replaceAll(InputImage.REGION_NAMESPACE, ""));
                } catch (Exception e) { }
            }
            // Regions 0 to regionNum-1 are kept: with regionNum 2, keys of regions 2 and 3 are
            // removed.
            if (keyRegion >= regionNum) {
                properties.remove(key);
            }
        }
    }

    /**
     * Parse a point list string serialized with {@link #serializePointList(List)}
     *
     * @param repr Serialized point list
     * @return List of points
     */
    public static List<Point> parsePointList(String repr) {
        List<Point> r = new ArrayList<Point>();
        if (repr != null) {
            // Format "x,y; x,y". Empty segments are skipped and coordinates are trimmed. Segments
            // without exactly two coordinates are dropped. A non-integer coordinate throws
            // NumberFormatException. null gives an empty list.
            for (String pointRepr: Splitter.on(';').omitEmptyStrings().split(repr)) {
                List<Integer> coords = new ArrayList<Integer>();
                for (String coordRepr: Splitter.on(',').omitEmptyStrings().trimResults().split(pointRepr)) {
                    coords.add(Integer.parseInt(coordRepr));
                }
                if (coords.size() == 2) {
                    r.add(new Point(coords.get(0), coords.get(1)));
                }
            }
        }
        return r;
    }

    /**
     * Serialize a point list
     *
     * @param points Points to be serialized
     * @return Serialized points
     */
    public static String serializePointList(List<Point> points) {
        StringBuilder repr = new StringBuilder();
        for (Point p: points) {
            repr.append(p.x);
            repr.append(",");
            repr.append(p.y);
            repr.append("; ");
        }
        if (repr.length() == 0) {
            return "";
        }
        // Strips the trailing "; ": [(1,2),(3,4)] gives "1,2; 3,4".
        return repr.substring(0, repr.length() - 2);
    }

    /**
     * Create Configuration for a given pathname
     *
     * Will return either the config specific for the directory or the
     * default config file if none exists
     *
     * @param pathname File or directory path
     * @return Configuration for the path
     */
    public static Configuration forPath(String pathname) {
        File path = null;
        try {
            path = new File(pathname).getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String dirname = path.getPath();
        // A file, or a path that does not exist, resolves to its parent directory.
        if (!path.isDirectory()) {
            dirname = path.getParent();
        }
        // The central file is named after the directory's last component, relative to the working
        // directory: "/data/plate7" gives "config/plate7.properties". A config.properties inside
        // the directory takes precedence.
        File centralConfig = new File(CENTRAL_DIR, new File(dirname).getName() + Configuration.EXTENSION);
        File config = new File(dirname, Configuration.FILENAME);

        if (config.isFile()) {
            return new Configuration(config);
        } else {
            // If neither file exists, the result is an empty config.
            return new Configuration(centralConfig);
        }
    }

    /**
     * Create File object for config path for a given filename
     *
     * This takes the needed extensions and directories into account
     *
     * @return Config File
     */
    public static File getConfigFileForFilename(String filename) {
        File dir = new File(filename);
        // A path that does not exist is treated as a directory. This is the same location forPath
        // checks first.
        if (dir.isFile()) {
            dir = dir.getParentFile();
        }
        return new File(dir, Configuration.FILENAME);
    }

    /**
     * Find all Options of all classes in the package
     *
     * Write out the list of all classes that have options
     *
     * @param args Not used
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public static void main(String[] args) throws ClassNotFoundException, IOException {
        // Relative to the working directory and the build output. Only this package's top level is
        // scanned, not subpackages.
        File directory = new File("target/classes/de/qualenor/rd");
        if (!directory.exists()) {
            Logging.info("No classes found in " + directory.getAbsolutePath());
            System.exit(1);
        }
        // The TreeSet keeps the written list sorted and free of duplicates.
        SortedSet<String> classNames = new TreeSet<String>();
        File[] files = directory.listFiles();
        for (File file: files) {
            if (file.isFile() && file.getName().endsWith(".class")) {
                String name = "de.qualenor.rd." + file.getName().substring(0, file.getName().length() - ".class".length());
                Class<?> clazz = Class.forName(name);
                for (Field f: clazz.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Option.class)) {
                        classNames.add(clazz.getName());
                        break;
                    }
                }
            }
        }

        StringBuilder s = new StringBuilder();
        for (String name: classNames) {
            s.append(name);
            s.append('\n');
        }
        // Writes the resource addDefaults reads. Must be rerun after adding option classes.
        Files.write(s.toString(), new File("src/main/resources/optionclasses.txt"), Charsets.UTF_8);
    }
}
