package org.belremex.notepad_shared.activity;

/**
 * Gives a contents adapter the activity that shows it.
 */
public interface ActivityConnector {
    ContentsActivityBase<?> getActivity();
}
