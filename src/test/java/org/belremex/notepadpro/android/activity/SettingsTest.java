/*
 * Robolectric tests that drive the main screen through the App helper and check what settings
 * choices and codes typed into a page lead to. Choosing a theme or font size finishes the screen
 * and starts a new one; the tests open the next started intent and check the editor, the first
 * contents row and, for the theme, the password screen. One test installs an application subclass
 * whose storage fails the self-test and checks the failure screen. Two tests type codes into a
 * page and check the mail report and the timings written into that page.
 */
package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.belremex.notepadpro.android.NotepadProApplication;
import org.belremex.notepadpro.android.R;
import org.belremex.notepadpro.android.activity.dialogs.DialogSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Text colour expected under the dark theme, for the editor and for the password screen's
     * page_fg attribute.
     */
    private static final int DARK_FG = 0xFFEEEEEE;
    /**
     * Label colour expected for the first contents row under the dark theme.
     */
    private static final int DARK_BLANK_ROW = 0xFF808080;

    @Test
    public void themeChoiceRestartsMainScreenInThatThemeWithSettingsOpen() {
        PlatformActivity activity = App.start().get();
        App.settings(activity, R.id.theme_dark);

        // The old screen finishes, and its restart intent carries SETTINGS_OPEN as true, so the
        // new screen reopens the settings dialog fetched below.
        assertTrue(activity.isFinishing());
        Intent restart = App.nextStartedActivity();
        assertTrue(restart.getBooleanExtra("SETTINGS_OPEN", false));
        PlatformActivity themed = App.open(restart).get();
        assertEquals(DARK_FG, App.currentEditor(themed).getCurrentTextColor());
        DialogSettings settings = App.dialog(themed, DialogSettings.class);

        // The reopened dialog stays in use while the contents screen opens, so its set_password
        // click still starts a screen from the themed activity.
        App.currentPage(themed).findViewById(R.id.btn_contents).performClick();
        assertEquals(DARK_BLANK_ROW, firstContentsRow().getCurrentTextColor());
        App.click(settings, R.id.set_password);
        Activity setPassword = Robolectric.buildActivity(SetPasswordActivity.class, App.nextStartedActivity()).setup().get();
        assertEquals(DARK_FG, App.color(setPassword, R.attr.page_fg));
    }

    @Test
    public void fontSizeChoiceRestartsMainScreenWithThatSize() {
        PlatformActivity activity = App.start().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        App.click(App.dialog(activity, DialogSettings.class), R.id.font_size_large);

        PlatformActivity resized = App.open(App.nextStartedActivity()).get();
        // Large is expected as 24sp converted to pixels with the restarted screen's display
        // metrics; the float comparison allows 0.01.
        float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, resized.getResources().getDisplayMetrics());
        assertEquals(large, App.currentEditor(resized).getTextSize(), 0.01);
        App.dialog(resized, DialogSettings.class);

        App.currentPage(resized).findViewById(R.id.btn_contents).performClick();
        assertEquals(large, firstContentsRow().getTextSize(), 0.01);
    }

    /**
     * Opens the contents screen that the main screen started, and gives its first row's label.
     */
    private static TextView firstContentsRow() {
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, App.nextStartedActivity()).setup().get();
        ListView list = contents.findViewById(R.id.lv_contents);
        // The list fills asynchronously, so row 0 is asked for only once the adapter holds an
        // item.
        App.waitUntil(() -> list.getAdapter().getCount() > 0);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.label);
    }

    /**
     * The storage cannot write the self-test file: the name of its temporary file is taken by a
     * directory before the application starts.
     */
    public static class UnwritableStorageApplication extends NotepadProApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // The directory is made before super.attachBaseContext, so it is already in place when
            // the application's own start-up code runs.
            new File(base.getFilesDir(), "self_test.txt.tmp").mkdirs();
            super.attachBaseContext(base);
        }
    }

    @Test
    @Config(application = UnwritableStorageApplication.class)
    public void failedSelfTestClosesMainScreenAndSaysSo() {
        Robolectric.buildActivity(LandingActivity.class).setup();
        // Only create() runs, because the screen is expected to be finishing by the end of
        // onCreate.
        ActivityController<PlatformActivity> main = Robolectric.buildActivity(PlatformActivity.class, App.nextStartedActivity()).create();
        assertTrue(main.get().isFinishing());

        Intent next = App.nextStartedActivity();
        assertEquals(SelfTestFailedActivity.class.getName(), next.getComponent().getClassName());
        Activity failed = Robolectric.buildActivity(SelfTestFailedActivity.class, next).setup().get();
        assertEquals(failed.getString(R.string.self_test_failed), ((TextView) failed.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void typingDebugCodeSendsDebugReportByMail() {
        PlatformActivity activity = App.start().get();
        // Eight characters of ASCII give eight UTF-8 bytes, which is the "page_1.txt 8" that the
        // report must list.
        App.typePages(activity, "Shopping");
        App.swipeTo(activity, 2);
        App.type(activity, "310307651");

        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent chooser = App.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(activity.getString(R.string.debug_info), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Page 1 and page 2, the page the code was typed on, make the page count of 2.
        assertTrue(report, report.contains("Page Count File:\n2\n"));
        assertTrue(report, report.contains("page_1.txt 8 md5: "));
    }

    @Test
    public void typingPerfCodeShowsPerformanceResultsOnThatPage() throws Exception {
        PlatformActivity activity = App.start().get();
        App.typePages(activity, "page one", "page two");
        App.swipeTo(activity, 3);
        App.type(activity, "303769376");

        EditText editor = App.currentEditor(activity);
        // Results arrive asynchronously, so the test waits until the encrypted line shows before
        // reading the page.
        App.waitUntil(() -> editor.getText().toString().contains("Save page 1000 chars with spaces encrypted: "));
        String results = editor.getText().toString();
        for (String test : new String[]{"Save page 100 chars", "Save page 1000 chars", "Save page 1000 chars with spaces"}) {
            // Each name must be followed directly by ": ", a decimal number, "/s" and a newline,
            // and (?s) lets .* cross lines; so "Save page 1000 chars" does not match the line of
            // the test with spaces.
            assertTrue(results, results.matches("(?s).*" + test + ": [0-9.]+/s\n.*"));
        }
        // Once page 3's file holds the results, the earlier pages must still hold their own text
        // and no page_0.txt may exist.
        App.waitForFile(activity, 3, results);
        assertEquals("page one", App.read(activity, "page_1.txt"));
        assertEquals("page two", App.read(activity, "page_2.txt"));
        assertFalse(new File(activity.getFilesDir(), "page_0.txt").exists());
    }
}
