/*
 * String properties by name, used from the UI thread; one getter takes a default.
 */
package org.belremex.notepad_shared.storage;

public interface PropStore {
    String getUiThreadProperty(String name);

    String getUiThreadProperty(String name, String defaultVal);

    void setUiThreadProperty(String name, String value);
}
