package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: drives the app as a user would, from LandingActivity, and waits for the
 * background work that the app starts.
 */
public final class App {
    private App() {
    }

    /**
     * Runs the main looper, its clock going 10 ms a step, until the condition holds, giving
     * background tasks time to finish. Counted in steps, since Robolectric's clock is not the real
     * one.
     */
    public static void waitUntil(BooleanSupplier condition) {
        for (int step = 0; ; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (step > 3000) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the next activity that the app starts.
     */
    public static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Starts the app at LandingActivity and follows it to the main screen, with its pages loaded.
     */
    public static ActivityController<PlatformActivity> start() {
        Robolectric.buildActivity(LandingActivity.class).setup();
        Intent next = nextStartedActivity();
        return open(next);
    }

    /**
     * Opens the main screen with the given intent and waits until its current page is loaded.
     */
    public static ActivityController<PlatformActivity> open(Intent intent) {
        assertNotNull(intent);
        ActivityController<PlatformActivity> controller = Robolectric.buildActivity(PlatformActivity.class, intent).setup();
        waitUntil(() -> currentEditor(controller.get()) != null && !isLoading(currentEditor(controller.get())));
        return controller;
    }

    public static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(org.belremex.notepadpro.android.R.id.main_pager);
    }

    /**
     * The current page's view, found by its page number tag.
     */
    public static View currentPage(MainActivity activity) {
        ViewPager pager = pager(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(pager.getCurrentItem() + 1).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    public static EditText currentEditor(MainActivity activity) {
        View page = currentPage(activity);
        return page == null ? null : (EditText) page.findViewById(org.belremex.notepadpro.android.R.id.edit_text);
    }

    public static boolean isLoading(EditText editText) {
        return editText.getTag() instanceof MainActivity.EditorTag && ((MainActivity.EditorTag) editText.getTag()).isLoading();
    }

    public static <T extends Fragment> T dialog(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null);
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    public static <T extends Activity> T finishAndWait(ActivityController<T> controller) {
        return controller.pause().stop().destroy().get();
    }
}
