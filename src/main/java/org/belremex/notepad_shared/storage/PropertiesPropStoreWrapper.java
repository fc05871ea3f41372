/*
 * Passes each PropStore call directly to the wrapped Properties, so writes change that object in
 * place and any other holder of it sees them.
 */
package org.belremex.notepad_shared.storage;

import java.util.Properties;

/**
 * A PropStore over a Properties object, such as the properties of a backup.
 */
public class PropertiesPropStoreWrapper implements PropStore {
    private final Properties properties;

    public PropertiesPropStoreWrapper(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String getUiThreadProperty(String name) {
        return properties.getProperty(name);
    }

    @Override
    public String getUiThreadProperty(String name, String defaultVal) {
        // The default comes back only when the name is absent; a stored empty value is returned as
        // it is.
        return properties.getProperty(name, defaultVal);
    }

    @Override
    public void setUiThreadProperty(String name, String value) {
        properties.setProperty(name, value);
    }
}
