/*
 * A Robolectric test that starts the main screen, checks the first page's initial state, then
 * types text and checks that it reaches storage. The page file, the contents file and a metadata
 * file all appear in the app's files directory.
 */
package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.belremex.notepadpro.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsPageOneAndTypingSavesIt() throws Exception {
        PlatformActivity activity = App.start().get();

        View page = App.currentPage(activity);
        EditText editor = App.currentEditor(activity);
        // The page view's tag holds its page number.
        assertEquals(1, page.getTag());
        assertEquals("", editor.getText().toString());
        // The hint is formatted with 1 and 1 for a fresh notepad holding one page.
        assertEquals(activity.getString(R.string.page_hint, 1, 1), App.text(page, R.id.page_hint));
        for (int id : new int[]{R.id.btn_lock_unlock, R.id.btn_contents, R.id.btn_menu}) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        }
        assertEquals("Lock", App.text(page, R.id.btn_lock_unlock));

        editor.setText("Shopping\nmilk");

        // Saving happens asynchronously; once the contents file starts with the first line
        // "Shopping" and a newline, the page file holds the whole text.
        App.waitUntil(() -> App.read(activity, "notepad_contents.txt").startsWith("Shopping\n"));
        assertEquals("Shopping\nmilk", App.read(activity, "page_1.txt"));
        assertTrue(new File(activity.getFilesDir(), "metadata_1.dat").exists());
    }
}
