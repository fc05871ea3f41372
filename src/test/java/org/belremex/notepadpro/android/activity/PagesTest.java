/*
 * Robolectric tests of page editing: the delay before typed text is saved, the empty page the
 * pager keeps after the last written one, removal of cleared last pages, text kept across activity
 * recreation, and undo with its 90-second limit. Each page is a page_N.txt file counted from 1,
 * with metadata read back through PageStorage. notepad_contents.txt lists the page titles one per
 * line. The Undo catalog is reached through DIRegistry, so a test can age an entry instead of
 * waiting on the real clock. Main-looper time is advanced only where the save delay itself is
 * under test.
 */
package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.Undo;
import org.belremex.notepadpro.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void typingSavesPageAfterASecondAndReopeningShowsIt() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        PlatformActivity activity = controller.get();
        File files = activity.getFilesDir();

        App.type(activity, "Shopping\nmilk");
        // 900 ms of main-looper time is short of the one-second save delay, so page 1 must not be
        // written yet; waitForFile then lets the delay pass.
        idle(900);
        assertFalse(new File(files, "page_1.txt").exists());
        App.waitForFile(activity, 1, "Shopping\nmilk");

        App.swipeTo(activity, 2);
        App.type(activity, "\n\nTodo\ncall Bob");
        App.waitForFile(activity, 2, "\n\nTodo\ncall Bob");
        Map<String, String> metadata = DIRegistry.get(PageStorage.class).loadPageMetadata(2);
        assertEquals("Todo", metadata.get(PageStorage.METADATA_TITLE));
        assertEquals("15", metadata.get(PageStorage.METADATA_LENGTH));
        assertEquals("0", metadata.get("METADATA_LOCKED"));
        // The contents file lists one title per line, page 1 first.
        App.waitForContents(activity, "Shopping\nTodo\n");

        activity.finish();
        App.finishAndWait(controller);
        PlatformActivity reopened = App.start().get();
        // The reopened activity shows page 2, the page that was current when it closed; the page
        // view's tag holds the page number.
        assertEquals(2, App.currentPage(reopened).getTag());
        assertEquals("\n\nTodo\ncall Bob", App.currentEditor(reopened).getText().toString());
    }

    @Test
    public void pagerKeepsOneEmptyPageAfterTheLastAndHintsShowSwipeArrows() throws Exception {
        PlatformActivity activity = App.start().get();
        App.typePages(activity, "one");
        App.swipeTo(activity, 2);
        // With one written page, page 2 is the trailing empty page, so the hint reads 2 of 2.
        assertHint(activity, 2, 2, R.drawable.swipe_right);

        App.type(activity, "two");
        // Typing on the trailing page makes it a written page, so the pager adds a new empty page:
        // the count goes from 2 to 3.
        App.waitUntil(() -> App.pager(activity).getAdapter().getCount() == 3);
        assertEquals("two", App.read(activity, "page_2.txt"));
        assertHint(activity, 2, 3, R.drawable.swipe);
        App.swipeTo(activity, 1);
        assertHint(activity, 1, 3, R.drawable.swipe_left);
    }

    @Test
    public void clearingLastPageRemovesItAndTrailingEmptyPages() throws Exception {
        PlatformActivity activity = App.start().get();
        File files = activity.getFilesDir();
        App.typePages(activity, "text 1", "text 2", "text 3");
        App.swipeTo(activity, 2);
        // Page 2 is emptied first while page 3 still holds text, so it is only saved as an empty
        // file, not removed.
        App.type(activity, "");
        App.waitForFile(activity, 2, "");
        App.swipeTo(activity, 3);

        App.type(activity, "");
        // Emptying the last page removes it together with the empty page 2 before it. Page 1 plus
        // the kept empty page give a count of 2, and the page count file reads 1.
        App.waitUntil(() -> App.pager(activity).getAdapter().getCount() == 2);
        assertFalse(new File(files, "page_3.txt").exists());
        assertFalse(new File(files, "page_2.txt").exists());
        assertFalse(new File(files, "metadata_2.dat").exists());
        assertEquals("1", App.read(activity, "page_count.txt"));
        assertEquals("text 1\n", App.read(activity, "notepad_contents.txt"));
    }

    @Test
    public void rotationKeepsEditedTextAndPage() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        App.typePages(controller.get(), "first");
        App.swipeTo(controller.get(), 2);
        App.type(controller.get(), "second, not yet saved");

        // Recreation happens before the save delay passes, so the text must survive through the
        // saved state and still be written afterwards.
        controller.recreate();
        PlatformActivity activity = controller.get();
        App.waitForPage(activity);
        assertEquals(2, App.currentPage(activity).getTag());
        assertEquals("second, not yet saved", App.currentEditor(activity).getText().toString());
        App.waitForFile(activity, 2, "second, not yet saved");
    }

    @Test
    public void undoRestoresShrunkPageAndExpiresAfter90Seconds() throws Exception {
        PlatformActivity activity = App.start().get();
        File files = activity.getFilesDir();
        App.typePages(activity, "Shopping\nmilk\neggs");
        ImageButton undoButton = App.currentPage(activity).findViewById(R.id.btn_undo);
        // The undo button stays hidden while no shrink of the page has been recorded.
        assertEquals(View.INVISIBLE, undoButton.getVisibility());

        App.type(activity, "Shopping");
        App.waitUntil(() -> undoButton.getVisibility() == View.VISIBLE);
        // The button's drawable shows the seconds left of the 90-second window; right after the
        // shrink at least 85 remain.
        assertTrue(secondsShown(undoButton) >= 85);
        // The app times undo by the real clock, which Robolectric does not move: the entry ages.
        Map<Integer, Long> catalog = DIRegistry.get(Undo.class).getUndoCatalog();
        // Moving the stored time back 30,000 ms makes the entry 30 seconds older, so the shown
        // count must fall to 60 or fewer.
        catalog.put(1, catalog.get(1) - 30_000);
        App.waitUntil(() -> secondsShown(undoButton) <= 60);

        // Undo restores the longer text, hides the button and writes the restored text to the page
        // file.
        undoButton.performClick();
        App.waitUntil(() -> "Shopping\nmilk\neggs".equals(App.currentEditor(activity).getText().toString()));
        assertEquals(View.INVISIBLE, undoButton.getVisibility());
        assertEquals("Shopping\nmilk\neggs", App.read(activity, "page_1.txt"));

        App.type(activity, "Shop");
        App.waitUntil(() -> undoButton.getVisibility() == View.VISIBLE);
        // 91,000 ms back puts the entry past 90 seconds. Expiry then hides the button, deletes
        // page_1.undo, drops the catalog entry and leaves undo_catalog.txt empty.
        catalog.put(1, catalog.get(1) - 91_000);
        App.waitUntil(() -> undoButton.getVisibility() == View.INVISIBLE);
        App.waitUntil(() -> !new File(files, "page_1.undo").exists());
        assertFalse(catalog.containsKey(1));
        assertEquals("", App.read(activity, "undo_catalog.txt"));
    }

    /**
     * The seconds that the undo button's drawable shows.
     */
    private static int secondsShown(ImageButton button) {
        String[] text = new String[1];
        // The bounds give the drawable a 96×96 area to draw into. The overriding Canvas keeps the
        // last string passed to drawText, and parseInt fails the test if no number was drawn.
        button.getDrawable().setBounds(0, 0, 96, 96);
        button.getDrawable().draw(new Canvas() {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text[0] = s;
            }
        });
        return Integer.parseInt(text[0]);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertHint(MainActivity activity, int page, int total, int swipeDrawable) {
        TextView hint = App.currentPage(activity).findViewById(R.id.page_hint);
        assertEquals(activity.getString(R.string.page_hint, page, total), hint.getText().toString());
        // Index 2 of the relative compound drawables is the end drawable, the swipe arrow beside
        // the hint.
        assertEquals(swipeDrawable, shadowOf(hint.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
    }
}
