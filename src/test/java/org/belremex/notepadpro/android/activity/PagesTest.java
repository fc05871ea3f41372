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

import org.belremex.notepad_shared.api.Utils;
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

        type(activity, "Shopping\nmilk");
        idle(900);
        assertFalse(new File(files, "page_1.txt").exists());
        waitForFile(files, 1, "Shopping\nmilk");

        swipeTo(activity, 2);
        type(activity, "\n\nTodo\ncall Bob");
        waitForFile(files, 2, "\n\nTodo\ncall Bob");
        Map<String, String> metadata = DIRegistry.get(PageStorage.class).loadPageMetadata(2);
        assertEquals("Todo", metadata.get(PageStorage.METADATA_TITLE));
        assertEquals("15", metadata.get(PageStorage.METADATA_LENGTH));
        assertEquals("0", metadata.get("METADATA_LOCKED"));
        App.waitUntil(() -> "Shopping\nTodo\n".equals(Utils.readIntoStringSafe(new File(files, "notepad_contents.txt"))));

        activity.finish();
        App.finishAndWait(controller);
        PlatformActivity reopened = App.start().get();
        assertEquals(2, App.currentPage(reopened).getTag());
        assertEquals("\n\nTodo\ncall Bob", App.currentEditor(reopened).getText().toString());
    }

    @Test
    public void pagerKeepsOneEmptyPageAfterTheLastAndHintsShowSwipeArrows() throws Exception {
        PlatformActivity activity = App.start().get();
        type(activity, "one");
        App.waitUntil(() -> App.pager(activity).getAdapter().getCount() == 2);
        swipeTo(activity, 2);
        assertHint(activity, 2, 2, R.drawable.swipe_right);

        type(activity, "two");
        App.waitUntil(() -> App.pager(activity).getAdapter().getCount() == 3);
        assertEquals("two", Utils.readIntoString(new File(activity.getFilesDir(), "page_2.txt")));
        assertHint(activity, 2, 3, R.drawable.swipe);
        swipeTo(activity, 1);
        assertHint(activity, 1, 3, R.drawable.swipe_left);
    }

    @Test
    public void clearingLastPageRemovesItAndTrailingEmptyPages() throws Exception {
        PlatformActivity activity = App.start().get();
        File files = activity.getFilesDir();
        for (int page = 1; page <= 3; page++) {
            swipeTo(activity, page);
            type(activity, "text " + page);
            waitForFile(files, page, "text " + page);
        }
        swipeTo(activity, 2);
        type(activity, "");
        waitForFile(files, 2, "");
        swipeTo(activity, 3);

        type(activity, "");
        App.waitUntil(() -> App.pager(activity).getAdapter().getCount() == 2);
        assertFalse(new File(files, "page_3.txt").exists());
        assertFalse(new File(files, "page_2.txt").exists());
        assertFalse(new File(files, "metadata_2.dat").exists());
        assertEquals("1", Utils.readIntoString(new File(files, "page_count.txt")));
        assertEquals("text 1\n", Utils.readIntoString(new File(files, "notepad_contents.txt")));
    }

    @Test
    public void rotationKeepsEditedTextAndPage() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        type(controller.get(), "first");
        waitForFile(controller.get().getFilesDir(), 1, "first");
        swipeTo(controller.get(), 2);
        type(controller.get(), "second, not yet saved");

        controller.recreate();
        PlatformActivity activity = controller.get();
        App.waitUntil(() -> App.currentEditor(activity) != null && !App.isLoading(App.currentEditor(activity)));
        assertEquals(2, App.currentPage(activity).getTag());
        assertEquals("second, not yet saved", App.currentEditor(activity).getText().toString());
        waitForFile(activity.getFilesDir(), 2, "second, not yet saved");
    }

    @Test
    public void undoRestoresShrunkPageAndExpiresAfter90Seconds() throws Exception {
        PlatformActivity activity = App.start().get();
        File files = activity.getFilesDir();
        type(activity, "Shopping\nmilk\neggs");
        waitForFile(files, 1, "Shopping\nmilk\neggs");
        ImageButton undoButton = App.currentPage(activity).findViewById(R.id.btn_undo);
        assertEquals(View.INVISIBLE, undoButton.getVisibility());

        type(activity, "Shopping");
        App.waitUntil(() -> undoButton.getVisibility() == View.VISIBLE);
        assertTrue(secondsShown(undoButton) >= 85);
        // The app times undo by the real clock, which Robolectric does not move: the entry ages.
        Map<Integer, Long> catalog = DIRegistry.get(Undo.class).getUndoCatalog();
        catalog.put(1, catalog.get(1) - 30_000);
        App.waitUntil(() -> secondsShown(undoButton) <= 60);

        undoButton.performClick();
        App.waitUntil(() -> "Shopping\nmilk\neggs".equals(App.currentEditor(activity).getText().toString()));
        assertEquals(View.INVISIBLE, undoButton.getVisibility());
        assertEquals("Shopping\nmilk\neggs", Utils.readIntoString(new File(files, "page_1.txt")));

        type(activity, "Shop");
        App.waitUntil(() -> undoButton.getVisibility() == View.VISIBLE);
        catalog.put(1, catalog.get(1) - 91_000);
        App.waitUntil(() -> undoButton.getVisibility() == View.INVISIBLE);
        App.waitUntil(() -> !new File(files, "page_1.undo").exists());
        assertFalse(catalog.containsKey(1));
        assertEquals("", Utils.readIntoString(new File(files, "undo_catalog.txt")));
    }

    /**
     * The seconds that the undo button's drawable shows.
     */
    private static int secondsShown(ImageButton button) {
        String[] text = new String[1];
        button.getDrawable().setBounds(0, 0, 96, 96);
        button.getDrawable().draw(new Canvas() {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text[0] = s;
            }
        });
        return Integer.parseInt(text[0]);
    }

    static void type(MainActivity activity, String text) {
        App.currentEditor(activity).setText(text);
    }

    static void swipeTo(MainActivity activity, int page) {
        App.waitUntil(() -> App.pager(activity).getAdapter().getCount() >= page);
        App.pager(activity).setCurrentItem(page - 1);
        App.waitUntil(() -> App.currentEditor(activity) != null && !App.isLoading(App.currentEditor(activity)));
    }

    static void waitForFile(File files, int page, String text) {
        File file = new File(files, "page_" + page + ".txt");
        App.waitUntil(() -> file.exists() && text.equals(Utils.readIntoStringSafe(file)));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertHint(MainActivity activity, int page, int total, int swipeDrawable) {
        TextView hint = App.currentPage(activity).findViewById(R.id.page_hint);
        assertEquals(activity.getString(R.string.page_hint, page, total), hint.getText().toString());
        assertEquals(swipeDrawable, shadowOf(hint.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
    }
}
