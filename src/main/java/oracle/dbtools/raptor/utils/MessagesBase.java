package oracle.dbtools.raptor.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Looks up texts, images, icons and numbers by key in one resource bundle.
 */
public abstract class MessagesBase {

    private final ResourceBundle bundle;
    private final ClassLoader loader;

    protected MessagesBase(String bundleName, ClassLoader loader) {
        this.loader = loader;
        bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), loader);
    }

    protected ResourceBundle getResourceBundle() {
        return bundle;
    }

    protected String getStringImpl(String key) {
        return bundle.getString(key);
    }

    protected String formatImpl(String key, Object... arguments) {
        return MessageFormat.format(getStringImpl(key), arguments);
    }

    /** The image at the resource path that the key's text names, or null when there is none. */
    protected Image getImageImpl(String key) {
        URL url = loader.getResource(getStringImpl(key));
        return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
    }

    protected Icon getIconImpl(String key) {
        URL url = loader.getResource(getStringImpl(key));
        return url == null ? null : new ImageIcon(url);
    }

    protected Integer getIntegerImpl(String key) {
        return Integer.valueOf(getStringImpl(key).trim());
    }
}
