/*
 * Robolectric tests that drive backup and restore through the settings menu and its dialogs as a
 * user would, using App's helpers, then check the clipboard, the last backup, the shared file, the
 * page files, the contents list and the password properties. Most tests first make a backup with
 * backup(), change the notepad, and then restore from the clipboard, the last backup or a picked
 * file. They check whether replace, append, skip or an error message took effect. A restore that
 * succeeds starts a new main screen, which each test opens with App.open on the next started
 * intent. Storage and properties are read straight from DIRegistry.
 */
package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;
import org.belremex.notepadpro.android.activity.dialogs.DialogBackup;
import org.belremex.notepadpro.android.activity.dialogs.DialogRestoreContents;
import org.belremex.notepadpro.android.activity.dialogs.DialogRestoreDetails;
import org.belremex.notepadpro.android.activity.dialogs.DialogRestorePassword;
import org.belremex.notepadpro.android.activity.dialogs.DialogRestoreSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backupGoesToClipboardLastBackupAndSharedFile() throws Exception {
        // Two pages, "alpha" and the locked "secret", under password "pw" with hint "hint".
        PlatformActivity activity = startWithPages();

        App.settings(activity, R.id.backup);
        DialogBackup dialog = App.dialog(activity, DialogBackup.class);

        // Opening the backup dialog has already put the backup on the clipboard; no button is
        // clicked before this read.
        String backup = activity.getClipboardText("");
        assertTrue(backup.startsWith(BEGIN + "\n") && backup.endsWith("\n" + END));
        BackupRestore backupRestore = DIRegistry.get(BackupRestore.class);
        // The backup's contents are the contents file's two lines, the locked page keeping its
        // "locked\0" prefix, without the blank page after them.
        assertEquals(Arrays.asList("alpha", "locked\0secret"), backupRestore.validateAndReadBackupContents(backup).contents);
        assertEquals(backup, backupRestore.getLastBackup());

        App.click(dialog, R.id.save);
        // The started intent carries the send intent inside EXTRA_INTENT, and the file to share in
        // the send intent's EXTRA_STREAM.
        Intent send = App.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name is a timestamp: four-digit year, then two-digit fields joined by dashes
        // with one underscore, and the .notepadprobackup extension.
        assertTrue(uri.toString(), uri.getLastPathSegment().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.notepadprobackup"));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(backup, Utils.readIntoString(in));
        }
    }

    @Test
    public void restoreOffersClipboardAndLastBackupAndPicksAFile() throws Exception {
        // No backup has been made yet, so restore goes straight to the document picker without the
        // source dialog.
        PlatformActivity activity = App.start().get();
        App.settings(activity, R.id.restore);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, App.nextStartedActivity().getAction());

        // Text that is only the two markers is enough for the clipboard choice to show; use_last
        // stays hidden since no backup was made.
        activity.setClipboardText(BEGIN + "\n" + END);
        App.settings(activity, R.id.restore);
        DialogRestoreSource source = App.dialog(activity, DialogRestoreSource.class);
        assertEquals(View.VISIBLE, App.view(source, R.id.use_clipboard).getVisibility());
        assertEquals(View.GONE, App.view(source, R.id.use_last).getVisibility());
        App.click(source, R.id.cancel);

        App.typePages(activity, "alpha");
        backup(activity);
        // Clipboard text without markers hides the clipboard choice, while the backup just made
        // shows use_last.
        activity.setClipboardText("alpha");
        App.settings(activity, R.id.restore);
        source = App.dialog(activity, DialogRestoreSource.class);
        assertEquals(View.GONE, App.view(source, R.id.use_clipboard).getVisibility());
        assertEquals(View.VISIBLE, App.view(source, R.id.use_last).getVisibility());
        App.click(source, R.id.select_backup);

        Intent pick = App.nextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Hands PROVIDER_URI back as the picked document.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PROVIDER_URI));
        // the picked file is read and found valid; the notepad has a page, so the choices follow
        assertNotNull(App.dialog(activity, DialogRestoreDetails.class));
    }

    @Test
    public void emptyNotepadRestoresAtOnce() throws Exception {
        PlatformActivity activity = App.start().get();
        App.typePages(activity, "alpha");
        backup(activity);
        // Clearing the only page's text empties the notepad: the contents file becomes "" and the
        // page count 0.
        App.type(activity, "");
        App.waitForContents(activity, "");
        assertEquals(0, DIRegistry.get(PageStorage.class).getPageCount());

        App.settings(activity, R.id.restore);
        // With zero pages there is nothing to keep, so use_last restores at once instead of
        // opening the details dialog.
        App.click(App.dialog(activity, DialogRestoreSource.class), R.id.use_last);

        PlatformActivity restored = App.open(App.nextStartedActivity()).get();
        assertTrue(activity.isFinishing());
        assertEquals("alpha", App.currentEditor(restored).getText().toString());
        // The restored page plus the blank page after it.
        assertEquals(2, App.pager(restored).getAdapter().getCount());
    }

    @Test
    public void viewContentsThenReplaceKeepingThePasswordIfItFails() throws Exception {
        PlatformActivity activity = startWithPages();
        backup(activity);
        // after the backup: a third page, another password and hint
        App.swipeTo(activity, 3);
        App.type(activity, "gamma");
        App.waitForContents(activity, "alpha\nlocked\0secret\ngamma\n");
        UiThreadProps props = DIRegistry.get(UiThreadProps.class);
        App.setPassword("pw", "pw2");
        props.setUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT, "other");

        // The clipboard still holds the backup made before the third page and the password change.
        DialogRestoreDetails details = restoreFromClipboard(activity);
        App.click(details, R.id.view_backup);
        DialogRestoreContents contents = App.dialog(activity, DialogRestoreContents.class);
        ListView list = (ListView) App.view(contents, R.id.restore_contents_list);
        // The list shows the backup's two pages, not the notepad's current three.
        assertEquals(2, list.getAdapter().getCount());
        TextView row0 = (TextView) list.getAdapter().getView(0, null, list);
        TextView row1 = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("alpha", row0.getText().toString());
        // Index 2 is the right-hand drawable, set only on the locked row, whose text drops the
        // "locked\0" prefix.
        assertNull(row0.getCompoundDrawables()[2]);
        assertEquals("secret", row1.getText().toString());
        assertNotNull(row1.getCompoundDrawables()[2]); // the lock
        App.click(contents, R.id.ok);

        // a replace that fails (a directory holds page 1's temporary name) keeps the password
        File blocker = new File(activity.getFilesDir(), "page_1.txt.tmp");
        assertTrue(blocker.mkdir());
        // The replace fails and shows bad_backup_format; the checks below show that the hint and
        // the password "pw2" stay as they were.
        App.click(details, R.id.replace);
        App.waitUntil(() -> activity.getString(R.string.bad_backup_format).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("other", props.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT));
        App.pager(activity).setCurrentItem(1);
        // Page 2 still opens with this notepad's password, not the backup's.
        assertEquals("secret", App.unlock(activity, "pw2"));

        // With the directory gone, the same replace succeeds.
        assertTrue(blocker.delete());
        App.click(restoreFromClipboard(activity), R.id.replace);
        PlatformActivity restored = App.open(App.nextStartedActivity()).get();
        // The backup's two entries plus an empty entry for the blank page; "gamma" is gone.
        assertEquals(Arrays.asList("alpha", "locked\0secret", ""), DIRegistry.get(PageStorage.class).getContents());
        assertEquals(3, App.pager(restored).getAdapter().getCount());
        // The blank page has no file.
        assertFalse(new File(activity.getFilesDir(), "page_3.txt").exists());
        // The hint comes back from the backup, and so does the password: page 2 opens with "pw".
        assertEquals("hint", props.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT));
        App.pager(restored).setCurrentItem(1);
        assertEquals("secret", App.unlock(restored, "pw"));
    }

    @Test
    public void replaceInTheChoicesKeptOverARotationChangesNothing() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        App.typePages(controller.get(), "alpha");
        backup(controller.get());
        App.type(controller.get(), "beta");
        App.waitForFile(controller.get(), 1, "beta");
        // Leaves the details dialog open over the main screen.
        restoreFromClipboard(controller.get());

        controller.recreate();
        App.waitForPage(controller.get());
        DialogRestoreDetails details = App.dialog(controller.get(), DialogRestoreDetails.class);
        // After the rotation, the re-created dialog's replace leaves both buttons enabled and page
        // 1 still reading "beta".
        App.click(details, R.id.replace);

        assertTrue(App.view(details, R.id.replace).isEnabled());
        assertTrue(App.view(details, R.id.append).isEnabled());
        assertEquals("beta", App.read(controller.get(), "page_1.txt"));
    }

    @Test
    public void appendLockedPagesWithTheBackupsPasswordOrSkipThem() throws Exception {
        PlatformActivity activity = startWithPages();
        backup(activity);
        UiThreadProps props = DIRegistry.get(UiThreadProps.class);
        PageStorage pageStorage = DIRegistry.get(PageStorage.class);
        // This notepad now has "pw2" and hint "other", while the backup keeps "pw" and "hint".
        App.setPassword("pw", "pw2");
        props.setUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT, "other");

        App.click(restoreFromClipboard(activity), R.id.append);
        DialogRestorePassword password = App.dialog(activity, DialogRestorePassword.class);
        // The dialog shows the backup's hint, not this notepad's.
        assertEquals(activity.getString(R.string.restore_hint, "hint"), App.text(password.getView(), R.id.password_hint));
        App.typeAndOk(password, "pw2"); // this notepad's, not the backup's
        // OK is enabled again once the wrong password has been checked, and the dialog stays open.
        App.waitUntil(App.view(password, R.id.ok)::isEnabled);
        assertTrue(password.isAdded());
        // The backup's own password lets the locked page in.
        App.typeAndOk(password, "pw");

        PlatformActivity appended = App.open(App.nextStartedActivity()).get();
        // The backup's two pages are appended after the existing two, with the blank page still
        // last.
        assertEquals(Arrays.asList("alpha", "locked\0secret", "alpha", "locked\0secret", ""), pageStorage.getContents());
        // Page 3, the appended "alpha", is stored as plain text.
        assertEquals("alpha", pageStorage.loadPageText(3));
        App.pager(appended).setCurrentItem(3);
        // The appended locked page, page 4, opens with this notepad's password, so it was locked
        // again under "pw2".
        assertEquals("secret", App.unlock(appended, "pw2"));

        App.click(restoreFromClipboard(appended), R.id.append);
        // Skip appends the backup's unlocked pages and drops the locked one, so only "alpha" is
        // added.
        App.click(App.dialog(appended, DialogRestorePassword.class), R.id.skip);
        App.open(App.nextStartedActivity());
        assertEquals(Arrays.asList("alpha", "locked\0secret", "alpha", "locked\0secret", "alpha", ""),
                pageStorage.getContents());
    }

    @Test
    public void openingABackupFileWithTheAppRestoresIt() throws Exception {
        PlatformActivity activity = App.start().get();
        App.typePages(activity, "alpha");
        backup(activity);

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(PROVIDER_URI, "application/octet-stream");
        // A view intent for a backup file resolves to RestoreActivity.
        assertEquals(RestoreActivity.class.getName(),
                activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(RestoreActivity.class, view).setup();
        Intent main = App.nextStartedActivity();
        // RestoreActivity passes the file on as the data of the main screen's intent.
        assertEquals(PROVIDER_URI, main.getData());

        PlatformActivity opened = App.open(main).get();
        // The notepad has a page, so the opened main screen offers the details dialog.
        App.click(App.dialog(opened, DialogRestoreDetails.class), R.id.append);
        App.open(App.nextStartedActivity());
        // The backup holds one page, so one "alpha" is appended.
        assertEquals(Arrays.asList("alpha", "alpha", ""), DIRegistry.get(PageStorage.class).getContents());
    }

    @Test
    public void badBackupsShowTheirMessageAndChangeNothing() throws Exception {
        PlatformActivity activity = App.start().get();
        App.typePages(activity, "alpha");
        // A gzip stream holding the single byte 9.
        ByteArrayOutputStream version9 = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(version9)) {
            gzip.write(9);
        }
        // Each text fails a different check, in order: no markers, markers around a payload that
        // is not gzip, and gzip holding the byte above.
        String[] texts = {"alpha", BEGIN + "\nbm90IGd6aXA=\n" + END, // "not gzip"
                BEGIN + "\n" + Base64.getEncoder().encodeToString(version9.toByteArray()) + "\n" + END};
        // Messages line up with texts by index.
        int[] messages = {R.string.bad_backup_markers, R.string.bad_backup_format, R.string.bad_backup_version};
        for (int i = 0; i < texts.length; i++) {
            File file = new File(activity.getCacheDir(), "bad" + i + ".notepadprobackup");
            Utils.writeFromString(file, texts[i]);
            // Clears the previous round's toast so that it cannot satisfy this round's wait.
            ShadowToast.reset();
            App.settings(activity, R.id.restore);
            shadowOf(activity).receiveResult(App.nextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file)));
            String message = activity.getString(messages[i]);
            App.waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        }
        // No failed restore started a new activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("alpha", ""), DIRegistry.get(PageStorage.class).getContents());
        assertEquals("alpha", App.read(activity, "page_1.txt"));
    }

    // ---- helpers ----

    private static final String BEGIN = "-----BEGIN NOTEPAD BACKUP-----";
    /**
     * A backup is BEGIN, a line break, the payload, a line break and END, as the first test
     * checks.
     */
    private static final String END = "-----END NOTEPAD BACKUP-----";
    /**
     * Served by the app's own provider; used both as a picker result and as a file to open with
     * the app.
     */
    private static final Uri PROVIDER_URI = Uri.parse("content://org.belremex.notepadpro.android.backup/x.notepadprobackup");

    /**
     * Opening the dialog makes the backup, which lands on the clipboard and as the last backup; OK
     * then closes the dialog.
     */
    private static void backup(PlatformActivity activity) {
        App.settings(activity, R.id.backup);
        App.click(App.dialog(activity, DialogBackup.class), R.id.ok);
    }

    /**
     * Needs a backup on the clipboard and a notepad with pages, since an empty notepad restores at
     * once without the details dialog.
     */
    private static DialogRestoreDetails restoreFromClipboard(PlatformActivity activity) {
        App.settings(activity, R.id.restore);
        App.click(App.dialog(activity, DialogRestoreSource.class), R.id.use_clipboard);
        return App.dialog(activity, DialogRestoreDetails.class);
    }

    /**
     * The app with a password ("pw", hint "hint") and two pages: "alpha" and the locked "secret".
     */
    private static PlatformActivity startWithPages() throws Exception {
        PlatformActivity activity = App.start().get();
        // The first password is set over the empty one.
        App.setPassword("", "pw");
        DIRegistry.get(UiThreadProps.class).setUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT, "hint");
        App.typePages(activity, "alpha", "secret");
        // typePages left page 2 current, so "secret" is the page locked.
        App.lockCurrentPage(activity);
        // The locked page's contents line is "locked\0" followed by its title.
        App.waitForContents(activity, "alpha\nlocked\0secret\n");
        return activity;
    }
}
