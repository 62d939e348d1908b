package oracle.upgrade.commons.lang;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the program, read from the message resource shipped in the jar
 * (oracle/upgrade/commons/lang/messages*.properties). A text takes its
 * arguments through String.format placeholders (%s).
 */
public final class Language implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final String BUNDLE = "oracle.upgrade.commons.lang.messages";
  private static final Language INSTANCE = new Language();

  private Language() {
  }

  public static Language getInstance() {
    return INSTANCE;
  }

  private Object readResolve() {
    return INSTANCE;
  }

  /** Text for the user, in the user's language where the resource has it. */
  public String txt(String key, Object... args) {
    return format(ResourceBundle.getBundle(BUNDLE), key, args);
  }

  /** English text, for the logs. */
  public String entxt(String key, Object... args) {
    return format(ResourceBundle.getBundle(BUNDLE, Locale.ROOT), key, args);
  }

  private static String format(ResourceBundle bundle, String key, Object... args) {
    try {
      return String.format(bundle.getString(key), args);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
