/*
 * Robolectric tests of the contents screen, opened from the main screen's contents button after
 * the app is started with a password and four pages, page 2 locked. Each test checks one part of
 * the screen: the titles and their marks, a tap that sends a page back to the main screen,
 * dragging a row by its handle to move a page, search with highlighted previews, and an unlock
 * that lets search read locked pages until the decorator's password times out.
 * startAndOpenContents fills main and contentsIntent, which tests use to hand results back to the
 * main screen, because the two activities run under separate controllers.
 */
package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.belremex.notepad_shared.api.StorageDecorator;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepadpro.android.NotepadProStorageDecorator;
import org.belremex.notepadpro.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * System.currentTimeMillis follows Robolectric's clock only in instrumented classes, so the
 * decorator, whose password expires by it, is instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.belremex.notepadpro.android.NotepadProStorageDecorator")
public class ContentsTest {
    /** Page 2 gets locked; page 3 is only line breaks, so its title is empty. */
    static final String[] PAGES = {"Shopping\nmilk\neggs\nbread", "Bank\npin 1234\nmilk money", "\n\n", "Ideas\nbuy MILK later"};
    /**
     * Label of a row whose title is empty: page 3 and the blank page at the end.
     */
    static final String EMPTY = "(empty page)";

    /**
     * The main screen behind the contents screen.
     */
    PlatformActivity main;
    /**
     * The intent that started the contents screen, needed to return its result to main.
     */
    Intent contentsIntent;

    /** Starts the app, sets a password, types the pages (locking page 2) and opens the contents. */
    ActivityController<ContentsActivity> startAndOpenContents() throws Exception {
        main = App.start().get();
        App.setPassword("", "secret");
        App.typePages(main, PAGES);
        App.swipeTo(main, 2);
        App.lockCurrentPage(main);
        // Leaves main's pager on its fourth item, index 3.
        App.swipeTo(main, PAGES.length);
        App.currentPage(main).findViewById(R.id.btn_contents).performClick();
        contentsIntent = App.nextStartedActivity();
        assertEquals(ContentsActivity.class.getName(), contentsIntent.getComponent().getClassName());
        ActivityController<ContentsActivity> c = Robolectric.buildActivity(ContentsActivity.class, contentsIntent).setup();
        // Five rows: the four pages plus the blank page after them.
        App.waitUntil(() -> list(c.get()).getChildCount() == PAGES.length + 1);
        return c;
    }

    static ListView list(ContentsActivity a) {
        return (ListView) a.findViewById(R.id.lv_contents);
    }

    static TextView label(ListView lv, int row) {
        return (TextView) lv.getChildAt(row).findViewById(R.id.label);
    }

    static String[] labels(ContentsActivity a) {
        ListView lv = list(a);
        String[] result = new String[lv.getChildCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = label(lv, i).getText().toString();
        }
        return result;
    }

    /** Types the query and waits for the list to show as many rows. */
    static void search(ContentsActivity a, String query, int rows) {
        ((EditText) a.findViewById(R.id.contents_search)).setText(query);
        // Both counts must match, so that the rows are laid out and not only held by the adapter.
        App.waitUntil(() -> list(a).getChildCount() == rows && list(a).getAdapter().getCount() == rows);
    }

    static String preview(ContentsActivity a, int row) {
        return ((TextView) list(a).getChildAt(row).findViewById(R.id.preview)).getText().toString();
    }

    static void touch(ListView lv, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // One gesture built from single events, each with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        lv.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void contentsListsTitlesAndTapOpensThePage() throws Exception {
        ActivityController<ContentsActivity> c = startAndOpenContents();
        ContentsActivity a = c.get();
        ListView lv = list(a);

        // Page 3 is only line breaks, and the blank last page has no text, so both show EMPTY.
        assertArrayEquals(new String[]{"Shopping", "Bank", EMPTY, "Ideas", EMPTY}, labels(a));
        for (int row = 0; row < 5; row++) {
            // Only page 2's row, which is locked, has the right-hand lock drawable.
            assertEquals(row == 1, label(lv, row).getCompoundDrawables()[2] != null);
            assertEquals(App.color(a, row == 2 || row == 4 ? R.attr.contents_item_blank : R.attr.contents_item),
                    label(lv, row).getCurrentTextColor());
            // Only the blank last row hides its drag handle.
            assertEquals(row == 4 ? View.INVISIBLE : View.VISIBLE,
                    lv.getChildAt(row).findViewById(R.id.drag_handle).getVisibility());
        }

        assertEquals(3, App.pager(main).getCurrentItem());
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        assertTrue(a.isFinishing());
        // The result code is the page number counted from 1: row 0 gives 1, which the main screen
        // turns into pager item 0.
        assertEquals(1, shadowOf(a).getResultCode());
        shadowOf(main).receiveResult(contentsIntent, shadowOf(a).getResultCode(), null);
        App.waitForPage(main);
        assertEquals(0, App.pager(main).getCurrentItem());
        assertEquals(PAGES[0], App.currentEditor(main).getText().toString());
    }

    @Test
    public void draggingARowByItsHandleMovesThePage() throws Exception {
        ActivityController<ContentsActivity> c = startAndOpenContents();
        ContentsActivity a = c.get();
        ListView lv = list(a);
        View from = lv.getChildAt(3);
        View handle = from.findViewById(R.id.drag_handle);
        // The handle's horizontal centre within its row, shifted into the list's coordinates.
        int x = from.getLeft() + (handle.getLeft() + handle.getRight()) / 2;

        // "Ideas" (page 4) dropped onto the first row
        touch(lv, MotionEvent.ACTION_DOWN, x, (from.getTop() + from.getBottom()) / 2);
        touch(lv, MotionEvent.ACTION_MOVE, x, (lv.getChildAt(1).getTop() + lv.getChildAt(1).getBottom()) / 2);
        // Half of row 0's bottom is the middle of the first row, since that row starts at the top.
        touch(lv, MotionEvent.ACTION_MOVE, x, lv.getChildAt(0).getBottom() / 2);
        touch(lv, MotionEvent.ACTION_UP, x, lv.getChildAt(0).getBottom() / 2);

        App.waitUntil(() -> labels(a)[0].equals("Ideas"));
        assertArrayEquals(new String[]{"Ideas", "Shopping", "Bank", EMPTY, EMPTY}, labels(a));
        assertFalse(a.isFinishing());
        // The page files are renumbered in the new order; "Bank" is now page 3.
        assertEquals(PAGES[3], App.read(a, "page_1.txt"));
        assertEquals(PAGES[0], App.read(a, "page_2.txt"));
        assertEquals(PAGES[2], App.read(a, "page_4.txt"));
        // The lock drawable moves with "Bank" to row 2.
        assertTrue(label(lv, 2).getCompoundDrawables()[2] != null);

        // back on the main screen, its pager (still at its 4th item) shows the new order
        c.pause().stop().destroy();
        // Main's pager stays at index 3, which now holds page 3's line breaks, not "Ideas".
        App.waitUntil(() -> App.currentEditor(main) != null && !App.isLoading(App.currentEditor(main))
                && App.currentEditor(main).getText().toString().equals(PAGES[2]));
        App.pager(main).setCurrentItem(0, false);
        App.waitForPage(main);
        assertEquals(PAGES[3], App.currentEditor(main).getText().toString());
    }

    @Test
    public void searchShowsMatchingPagesWithPreviews() throws Exception {
        ContentsActivity a = startAndOpenContents().get();

        // the locked page 2 holds "milk" too, but only its title is searched
        search(a, "milk", 2);
        assertArrayEquals(new String[]{"Shopping", "Ideas"}, labels(a));
        // The preview is the page's text after its title line.
        assertEquals("milk\neggs\nbread", preview(a, 0));
        assertEquals("buy MILK later", preview(a, 1));
        Spanned highlighted = (Spanned) ((TextView) list(a).getChildAt(1).findViewById(R.id.preview)).getText();
        StyleSpan bold = highlighted.getSpans(0, highlighted.length(), StyleSpan.class)[0];
        // The match ignores case, and the bold span covers "MILK" at 4 to 8 in "buy MILK later".
        assertEquals(4, highlighted.getSpanStart(bold));
        assertEquals(8, highlighted.getSpanEnd(bold));
        // The item id is the page number, 4 for "Ideas".
        assertEquals(4, list(a).getItemIdAtPosition(1));

        search(a, "BANK", 1);
        // A title match on the locked page previews the title itself.
        assertEquals("Bank", preview(a, 0));

        search(a, "nothing like this", 0);

        // An empty query brings back all five rows in page order.
        search(a, "", PAGES.length + 1);
        assertArrayEquals(new String[]{"Shopping", "Bank", EMPTY, "Ideas", EMPTY}, labels(a));
    }

    @Test
    public void unlockSearchesLockedPagesUntilThePasswordTimesOut() throws Exception {
        ActivityController<ContentsActivity> c = startAndOpenContents();
        NotepadProStorageDecorator decorator = (NotepadProStorageDecorator) DIRegistry.get(StorageDecorator.class);
        search(c.get(), "milk", 2);
        View unlock = c.get().findViewById(R.id.contents_unlock);
        // The unlock button shows while there is a locked page that search cannot read.
        assertEquals(View.VISIBLE, unlock.getVisibility());

        unlock.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.password)).setText("wrong");
        dialog.findViewById(R.id.ok).performClick();
        App.waitUntil(() -> dialog.findViewById(R.id.ok).isEnabled());
        View layout = dialog.findViewById(R.id.layout);
        // A wrong password shakes the dialog once and leaves the decorator without a password.
        assertEquals(1, shadowOf(layout).getAnimations().size());
        assertTrue(dialog.isShowing());
        assertFalse(decorator.isPasswordSet());

        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        dialog.findViewById(R.id.ok).performClick();
        // With the password set, "milk" also finds the locked page's body, so "Bank" joins as row
        // 1.
        search(c.get(), "milk", 3);
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, unlock.getVisibility());
        assertEquals("Bank", labels(c.get())[1]);
        assertEquals("milk money", preview(c.get(), 1));

        // rotating keeps the password and the results
        c.recreate();
        App.waitUntil(() -> list(c.get()).getChildCount() == 3);
        assertEquals(View.GONE, c.get().findViewById(R.id.contents_unlock).getVisibility());
        assertTrue(decorator.isPasswordSet());

        // just before the timeout the screen stays unlocked; after it the unlock button is back
        long left = decorator.getTimeLeft();
        // Nearly the whole timeout is left, within a minute.
        assertTrue(left > NotepadProStorageDecorator.PASSWORD_TIMEOUT_MILLIS - 60000);
        // 500 ms before expiry the screen is still unlocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left - 500));
        assertEquals(View.GONE, c.get().findViewById(R.id.contents_unlock).getVisibility());
        // 1600 ms more runs 1100 ms past expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.contents_unlock).getVisibility());
        // the shown results are searched again, so the locked page's text leaves the list
        App.waitUntil(() -> list(c.get()).getChildCount() == 2 && list(c.get()).getAdapter().getCount() == 2);
        assertArrayEquals(new String[]{"Shopping", "Ideas"}, labels(c.get()));
        // "money" is only in the locked page, so nothing matches now.
        search(c.get(), "money", 0);

        // leaving the screen forgets the password
        decorator.setPassword("secret".getBytes());
        c.pause().stop().destroy();
        assertFalse(decorator.isPasswordSet());
        assertNull(decorator.getPassword());
    }
}
