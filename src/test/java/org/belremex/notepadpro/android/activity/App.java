package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;
import org.belremex.notepadpro.android.activity.dialogs.DialogSettings;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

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
        waitForPage(controller.get());
        return controller;
    }

    public static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.main_pager);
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
        return page == null ? null : (EditText) page.findViewById(R.id.edit_text);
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

    /** Waits until the current page's editor is there and its page is loaded. */
    public static void waitForPage(MainActivity activity) {
        waitUntil(() -> currentEditor(activity) != null && !isLoading(currentEditor(activity)));
    }

    /** Swipes to the page (from 1) once the pager has it, and waits until it is loaded. */
    public static void swipeTo(MainActivity activity, int page) {
        waitUntil(() -> pager(activity).getAdapter().getCount() >= page);
        pager(activity).setCurrentItem(page - 1);
        assertEquals(page - 1, pager(activity).getCurrentItem());
        waitForPage(activity);
    }

    /** Types the text into the current page, once it is loaded. */
    public static void type(MainActivity activity, String text) {
        waitForPage(activity);
        currentEditor(activity).setText(text);
    }

    /** Waits until the page's file in the files dir holds the text. */
    public static void waitForFile(Context context, int page, String text) {
        waitUntil(() -> text.equals(read(context, "page_" + page + ".txt")));
    }

    /** Waits until the contents file (a title a line) reads as given. */
    public static void waitForContents(Context context, String contents) {
        waitUntil(() -> contents.equals(read(context, "notepad_contents.txt")));
    }

    /** Types each text into its page, from page 1 on, and waits until each is saved and the next page is added. */
    public static void typePages(MainActivity activity, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            int page = i + 1;
            swipeTo(activity, page);
            type(activity, texts[i]);
            waitForFile(activity, page, texts[i]);
            waitUntil(() -> pager(activity).getAdapter().getCount() == page + 1);
        }
    }

    /** The text of a file in the files dir, or "Failed to read file". */
    public static String read(Context context, String name) {
        return Utils.readIntoStringSafe(new File(context.getFilesDir(), name));
    }

    /** The text of the TextView with the id inside the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The color that the activity's theme gives the attribute. */
    public static int color(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** Clicks an item of the current page's menu-button popup, checking that it is shown. */
    public static void clickPopupItem(MainActivity activity, int id) {
        currentPage(activity).findViewById(R.id.btn_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(id).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** Opens the settings from the page's menu button and clicks the DialogSettings button. */
    public static void settings(MainActivity activity, int button) {
        clickPopupItem(activity, R.id.menu_item_settings);
        click(dialog(activity, DialogSettings.class), button);
    }

    /** The view with the id in the shown dialog. */
    public static View view(DialogFragment dialog, int id) {
        return dialog.getView().findViewById(id);
    }

    /** Clicks the view with the id in the shown dialog. */
    public static void click(DialogFragment dialog, int id) {
        view(dialog, id).performClick();
    }

    /** Types the password into a password dialog and clicks OK, after clearing its last shake. */
    public static void typeAndOk(DialogFragment dialog, String password) {
        shadowOf(view(dialog, R.id.layout)).clearAnimations();
        ((EditText) view(dialog, R.id.password)).setText(password);
        click(dialog, R.id.ok);
    }

    /** Sets the password as SetPasswordActivity does, once the start has flagged strong encryption available. */
    public static void setPassword(String oldPassword, String password) throws IOException {
        UiThreadProps props = DIRegistry.get(UiThreadProps.class);
        waitUntil(() -> "1".equals(props.getUiThreadProperty(NotepadPro.PROP_STRONG_HASH_AVAILABLE)));
        NotepadPro.setPassword(props, DIRegistry.get(PageStorage.class), oldPassword.getBytes(), password.getBytes());
    }

    /** Locks the current page by its lock button and waits until it shows and is saved locked ('$' with a key pair). */
    public static void lockCurrentPage(MainActivity activity) {
        View page = currentPage(activity);
        int n = (Integer) page.getTag();
        boolean keyPair = NotepadPro.isKeyPairSet(DIRegistry.get(UiThreadProps.class));
        page.findViewById(R.id.btn_lock_unlock).performClick();
        waitUntil(() -> {
            String[] titles = read(activity, "notepad_contents.txt").split("\n");
            return page.findViewById(R.id.password_layout).getVisibility() == View.VISIBLE
                    && titles.length >= n && NotepadPro.isPageLocked(titles[n - 1])
                    && (!keyPair || read(activity, "page_" + n + ".txt").startsWith("$"));
        });
    }

    /** Enters the password on the current, locked page and clicks OK, after clearing its last shake. */
    public static void enterPagePassword(MainActivity activity, String password) {
        waitForPage(activity);
        View page = currentPage(activity);
        assertEquals(View.VISIBLE, page.findViewById(R.id.password_layout).getVisibility());
        shadowOf((View) page.findViewById(R.id.password_layout)).clearAnimations();
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.ok).performClick();
    }

    /** Waits until the editor shows its page's text after the right password, and gives that text. */
    public static String revealed(EditText editor) {
        waitUntil(() -> editor.getVisibility() == View.VISIBLE && !isLoading(editor));
        return editor.getText().toString();
    }

    /** Enters the right password on the current, locked page and gives the revealed text. */
    public static String unlock(MainActivity activity, String password) {
        enterPagePassword(activity, password);
        return revealed(currentEditor(activity));
    }
}
