/*
 * Adapts a Callback that may fire on any thread: each outcome is posted to the activity's UI
 * thread and handed there to onSuccess2 or onFailure2.
 */
package org.belremex.notepad_shared.api;

import org.belremex.notepad_shared.activity.LifeCycleActivity;

/**
 * Delivers a callback on the UI thread of the given activity, and not at all once it is destroyed.
 */
public abstract class UiCallbackAdapter<T> implements Callback<T> {
    private final LifeCycleActivity activity;

    public UiCallbackAdapter(LifeCycleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final T result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted Runnable rather than before posting, because the
                // activity may be destroyed between posting and running; in that case the outcome
                // is dropped without notice.
                if (!activity.isActivityDestroyed()) {
                    onSuccess2(result);
                }
            }
        });
    }

    @Override
    public void onFailure(final Throwable e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isActivityDestroyed()) {
                    onFailure2(e);
                }
            }
        });
    }

    public abstract void onSuccess2(T result);

    public abstract void onFailure2(Throwable e);
}
