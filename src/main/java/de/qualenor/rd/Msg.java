package de.qualenor.rd;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

/** Provides access to internationalised messages. */
public class Msg {

  private static ResourceBundle messages;

  static {
    setLocale(Locale.getDefault());
  }

  public static void setLocale(Locale locale) {
    try {
      // On failure an empty bundle is installed, so get() keeps working and returns marked keys.
      messages = ResourceBundle.getBundle("messages", locale);
    } catch (Exception e) {
      Logging.error("Couldn't load messages for locale " + locale, e);
      messages = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() { return new String[0][]; }
      };
    }
  }

  /** Returns a given string resource or appends a prefix and  postfix "!"
   *  to the key (which is returned in this case). */
  public static String get(String key) {
    // Missing keys come back as "!key!" so they stand out in the interface.
    if (!messages.containsKey(key))
      return "!" + key + "!";
    else
      return messages.getString(key);
  }

  public static String get(String key, Object... params) {
    String msg = get(key);

    try {
      return MessageFormat.format(msg, params);
    } catch (Exception e) {
      // If formatting fails, the unformatted message is returned.
      return msg;
    }
  }

}
