/*
 * Loads settings.properties from the classpath root once, when the class is first used, and
 * returns its values by key.
 */
package de.qualenor.rd;

import java.io.InputStream;
import java.util.Properties;

/**
 * Diese Klasse dient dem Zugriff auf die Werte in der Datei settings.properties.
 */
public class Settings
{
    protected static final Properties SETTINGS = new Properties();
    
    static
    {
        // A missing file yields a null stream, so load fails; the error is caught and logged, the
        // properties stay empty, and every lookup returns the default or null.
        try (InputStream in = Settings.class.getResourceAsStream("/settings.properties"))
        {
            SETTINGS.load(in);
        }
        catch (Exception e1)
        {
            Logging.error("Couldn't load settings file", e1);
        }

    }

    public static String getProperty(String key, String def)
    {
        return SETTINGS.getProperty(key, def);
    }
    
    public static String getProperty(String key)
    {
        return SETTINGS.getProperty(key);
    }
}
