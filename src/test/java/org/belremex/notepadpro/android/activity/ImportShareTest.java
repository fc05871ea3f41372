/*
 * Robolectric tests of how the notepad exchanges text with other apps. A plain-text ACTION_SEND
 * goes through DataImportActivity and becomes a new last page. The page menus send the current
 * page through choosers. An empty notepad asks the free edition for its pages. The free-edition
 * side is a FreeEditionExportReceiver registered on the application before the activity starts, so
 * the activity's first command reaches it. The helpers at the bottom check the broadcasts the
 * shadow application recorded: a PING on an empty start, then an EXPORT only after the user
 * answers yes to the import dialog when the pages were not handed over at once.
 */
package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.belremex.freeedition.FreeEditionExportReceiver;
import org.belremex.notepadpro.android.R;
import org.belremex.notepadpro.android.activity.dialogs.DialogImport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ImportShareTest {
    /**
     * Prefix shared by every extra key exchanged with the free edition; the helpers append CMD,
     * ACTION, ACTION_V2 or PAGES to it.
     */
    private static final String FREE = "org.belremex.simplenotepad.android.activity.ExportReceiver.";
    /**
     * Two pages, because assertImported reads pages.get(1) after swiping to the second page, so
     * any list passed to it needs at least two entries.
     */
    private static final List<String> FREE_PAGES = Arrays.asList("Groceries\nmilk\neggs", "Call Anna at 5 — café");

    @Test
    public void sharedTextBecomesNewLastPage() throws Exception {
        // The controller is kept so this first activity can be finished before the intent handed
        // over by the importer is opened.
        ActivityController<PlatformActivity> controller = App.start();
        App.typePages(controller.get(), "Shopping\nmilk", "Ideas");

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared\nlink");
        // Checks that the manifest routes a plain-text send to DataImportActivity rather than to
        // the main screen.
        assertEquals(DataImportActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(send, 0).activityInfo.name);
        // The importer does not keep the text itself: it starts the main activity with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes, as the next asserts check.
        DataImportActivity importer = Robolectric.buildActivity(DataImportActivity.class, send).setup().get();
        Intent main = App.nextStartedActivity();
        assertTrue(importer.isFinishing());
        assertEquals(PlatformActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Finishing the first activity and waiting before opening the handed-over intent makes the
        // new activity start from the two pages already typed.
        App.finishAndWait(controller);
        PlatformActivity activity = App.open(main).get();

        // Index 2 is the third page: two typed pages plus the shared one, which becomes the
        // current page.
        App.waitUntil(() -> App.pager(activity).getCurrentItem() == 2
                && "Shared\nlink".equals(App.currentEditor(activity).getText().toString()));
        assertEquals("Shared\nlink", App.read(activity, "page_3.txt"));
        assertEquals("Ideas", App.read(activity, "page_2.txt"));
        // The hint reads 3 of 4 because the pager keeps one empty page after the last written one:
        // 2 typed + 1 shared + 1 empty.
        assertEquals(activity.getString(R.string.page_hint, 3, 4), App.text(App.currentPage(activity), R.id.page_hint));
    }

    @Test
    public void menuSendsCurrentPageByMailSmsAndShare() throws Exception {
        PlatformActivity activity = App.start().get();
        // The second page starts with a newline, so the mail subject "Trip" shows the title is the
        // first non-empty line, while every body keeps the text unchanged.
        App.typePages(activity, "Shopping\nmilk", "\nTrip\nbook hotel");

        Menu options = optionsMenu(activity);
        assertTrue(options.findItem(R.id.menu_item_send_mail).isVisible());
        // Mail is sent through the options menu here, while SMS and share below go through the
        // page's popup menu, so both menus are exercised.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.findItem(R.id.menu_item_send_mail));
        Intent mail = chosen(activity.getString(R.string.menu_send_mail));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Trip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\nTrip\nbook hotel", mail.getStringExtra(Intent.EXTRA_TEXT));

        App.clickPopupItem(activity, R.id.menu_item_send_sms);
        Intent sms = chosen(activity.getString(R.string.menu_send_sms));
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An empty smsto: URI leaves the recipient open; the page text travels in the sms_body
        // extra.
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals("\nTrip\nbook hotel", sms.getStringExtra("sms_body"));

        App.clickPopupItem(activity, R.id.menu_item_share);
        Intent share = chosen(activity.getString(R.string.menu_share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("\nTrip\nbook hotel", share.getStringExtra(Intent.EXTRA_TEXT));

        // selecting text: SDK 35's own selection bar offers Share, so the editor's callback adds none
        RoboMenu selection = new RoboMenu(activity);
        // Returning true still lets the selection mode start; the size check shows the callback
        // added no items of its own.
        assertTrue(App.currentEditor(activity).getCustomSelectionActionModeCallback().onCreateActionMode(null, selection));
        assertEquals(0, selection.size());
    }

    @Test
    public void lockedPageHidesMailSmsAndShare() throws Exception {
        PlatformActivity activity = App.start().get();
        App.typePages(activity, "Shopping\nmilk", "Secret");
        // The page just locked is page 2, the current one, so the menus below are built for a
        // locked page.
        App.lockCurrentPage(activity);

        // Clicking the page's menu button opens its popup, which ShadowPopupMenu captures, so the
        // loop checks both the options menu and the popup.
        App.currentPage(activity).findViewById(R.id.btn_menu).performClick();
        for (Menu menu : new Menu[]{optionsMenu(activity), ShadowPopupMenu.getLatestPopupMenu().getMenu()}) {
            assertFalse(menu.findItem(R.id.menu_item_send_mail).isVisible());
            assertFalse(menu.findItem(R.id.menu_item_send_sms).isVisible());
            assertFalse(menu.findItem(R.id.menu_item_share).isVisible());
            // Only the sending items depend on the lock; settings stays reachable on a locked
            // page.
            assertTrue(menu.findItem(R.id.menu_item_settings).isVisible());
        }

        // Going back to the unlocked page 1 shows share again, so visibility follows the current
        // page, not whether any page is locked.
        App.pager(activity).setCurrentItem(0);
        assertTrue(optionsMenu(activity).findItem(R.id.menu_item_share).isVisible());
    }

    @Test
    public void freeEditionPagesImportedFromStream() throws Exception {
        // With streams true, the receiver hands the pages over in its answer to the PING, so no
        // EXPORT is needed.
        PlatformActivity activity = startWithFreeEdition(FREE_PAGES, true);

        clickDialogButton(activity, R.id.yes);

        assertImported(activity, FREE_PAGES);
        // The single broadcast is the PING made by startWithFreeEdition; yes imported without
        // sending EXPORT.
        assertEquals(1, sentToFreeEdition().size());
    }

    @Test
    public void freeEditionPagesImportedByExport() throws Exception {
        // With streams false, the receiver hands nothing over at once, so yes has to make the app
        // send EXPORT before pages arrive.
        PlatformActivity activity = startWithFreeEdition(FREE_PAGES, false);

        clickDialogButton(activity, R.id.yes);

        assertExportAsked();
        assertImported(activity, FREE_PAGES);
    }

    @Test
    public void noLeavesTheNotepadEmpty() throws Exception {
        PlatformActivity activity = startWithFreeEdition(FREE_PAGES, true);

        // Answering no closes the dialog, shows the pager with its single empty page and sends
        // nothing beyond the PING.
        clickDialogButton(activity, R.id.no);

        App.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("DialogImport") == null);
        assertEquals(View.VISIBLE, App.pager(activity).getVisibility());
        assertEquals(1, sentToFreeEdition().size());
        assertEquals(1, App.pager(activity).getAdapter().getCount());
        App.type(activity, "Mine");
        // Typing then writes only page 1, so no free-edition page was stored behind the user's
        // back.
        App.waitForFile(activity, 1, "Mine");
        assertFalse(new File(activity.getFilesDir(), "page_2.txt").exists());
    }

    @Test
    public void emptyExportLeavesTheNotepadEmpty() throws Exception {
        // An export answer with no pages: the app still shows the pager, keeps only the empty page
        // and writes no page file.
        PlatformActivity activity = startWithFreeEdition(Collections.<String>emptyList(), false);

        clickDialogButton(activity, R.id.yes);

        assertExportAsked();
        App.waitUntil(() -> App.pager(activity).getVisibility() == View.VISIBLE);
        assertEquals(1, App.pager(activity).getAdapter().getCount());
        assertFalse(new File(activity.getFilesDir(), "page_1.txt").exists());
        assertEquals("", App.currentEditor(activity).getText().toString());
    }

    @Test
    public void exportAnswerAloneImportsAfterYes() throws Exception {
        // The receiver is registered only across the start, so it answers the PING and the dialog
        // appears; it is unregistered before yes, so the EXPORT goes unanswered and the test sends
        // the answer itself.
        FreeEditionExportReceiver freeEdition = new FreeEditionExportReceiver(FREE_PAGES, false);
        RuntimeEnvironment.getApplication().registerReceiver(freeEdition, FreeEditionExportReceiver.filter());
        PlatformActivity activity = App.start().get();
        App.dialog(activity, DialogImport.class);
        RuntimeEnvironment.getApplication().unregisterReceiver(freeEdition);

        clickDialogButton(activity, R.id.yes);
        assertExportAsked();
        // Idling first means any import that yes alone could trigger would already have run before
        // visibility is checked.
        idleBackground();
        // no stream was handed over, so nothing is imported until the free edition answers
        assertEquals(View.INVISIBLE, App.pager(activity).getVisibility());
        activity.sendBroadcast(export(FREE_PAGES));
        assertImported(activity, FREE_PAGES);
    }

    @Test
    public void exportNobodyAskedForChangesNoPage() throws Exception {
        PlatformActivity activity = App.start().get();
        App.type(activity, "Mine");
        App.waitForFile(activity, 1, "Mine");

        // An EXPORT answer arriving without a PING and yes before it must be ignored: page 1 keeps
        // "Mine" and no page 2 is written.
        activity.sendBroadcast(export(FREE_PAGES));
        idleBackground();

        assertEquals("Mine", App.read(activity, "page_1.txt"));
        assertFalse(new File(activity.getFilesDir(), "page_2.txt").exists());
        assertEquals("Mine", App.currentEditor(activity).getText().toString());
    }

    @Test
    public void notepadWithPagesDoesNotAskTheFreeEdition() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        App.typePages(controller.get(), "Mine");
        App.finishAndWait(controller);
        // The receiver is registered only after the first run has saved a page, so the second
        // start would be the one to ping.
        RuntimeEnvironment.getApplication().registerReceiver(new FreeEditionExportReceiver(FREE_PAGES, true),
                FreeEditionExportReceiver.filter());

        PlatformActivity activity = App.start().get();

        // The count of one means the second start, with a saved page, sent no command of its own
        // beyond what the empty first start sent.
        assertEquals(1, sentToFreeEdition().size());
        assertEquals("Mine", App.currentEditor(activity).getText().toString());
    }

    /** Registers the free edition, starts the app with an empty notepad and waits for its question. */
    private static PlatformActivity startWithFreeEdition(List<String> pages, boolean streams) {
        RuntimeEnvironment.getApplication().registerReceiver(new FreeEditionExportReceiver(pages, streams),
                FreeEditionExportReceiver.filter());
        PlatformActivity activity = App.start().get();
        DialogImport dialog = App.dialog(activity, DialogImport.class);
        // The dialog must show the import question, and the first recorded broadcast must be a
        // PING carrying the app's import action under the ACTION_V2 key.
        assertEquals(activity.getString(R.string.import_confirmation), App.text(dialog.getView(), R.id.msg));
        Intent ping = sentToFreeEdition().get(0);
        assertFreeEditionCommand(ping, "PING");
        assertEquals(MainActivity.IMPORT_ACTION, ping.getStringExtra(FREE + "ACTION_V2"));
        return activity;
    }

    /** The free edition's answer to EXPORT: its pages, sent to the app's action. */
    private static Intent export(List<String> pages) {
        // Built like the free edition's reply: sent to the app's BROADCAST_ACTION, which every
        // command names as its reply action.
        return new Intent(MainActivity.BROADCAST_ACTION).putExtra(FREE + "CMD", "EXPORT")
                .putExtra(FREE + "PAGES", new ArrayList<String>(pages));
    }

    /**
     * Waits until the background tasks queued so far are done, with their results on the main
     * thread and the tasks that those results queue in turn.
     */
    private static void idleBackground() {
        // AsyncTask.execute uses the serial executor by default, so this empty task completes only
        // after tasks queued before it. A second round covers tasks their results queued. The
        // one-element array lets the lambda see the flag set on the main thread.
        for (int round = 0; round < 2; round++) {
            boolean[] done = {false};
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    done[0] = true;
                }
            }.execute();
            App.waitUntil(() -> done[0]);
        }
    }

    /** The broadcasts the app sent to the free edition's receiver. */
    private static List<Intent> sentToFreeEdition() {
        // Counts every broadcast with the receiver's action sent to the application during the
        // test, from the start of the activity on.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> FreeEditionExportReceiver.ACTION.equals(i.getAction())).collect(Collectors.toList());
    }

    private static void assertExportAsked() {
        List<Intent> sent = sentToFreeEdition();
        // Exactly two commands: the PING from startup, then the EXPORT sent after yes.
        assertEquals(2, sent.size());
        assertFreeEditionCommand(sent.get(1), "EXPORT");
    }

    private static void assertFreeEditionCommand(Intent intent, String cmd) {
        // Commands are explicit broadcasts addressed to the free edition's receiver component, and
        // each names the action the app listens on for replies.
        assertEquals(new ComponentName("org.belremex.simplenotepad.android",
                "org.belremex.simplenotepad.android.activity.ExportReceiver"), intent.getComponent());
        assertEquals(cmd, intent.getStringExtra(FREE + "CMD"));
        assertEquals(MainActivity.BROADCAST_ACTION, intent.getStringExtra(FREE + "ACTION"));
    }

    private static void clickDialogButton(PlatformActivity activity, int id) {
        App.click(App.dialog(activity, DialogImport.class), id);
    }

    private static void assertImported(PlatformActivity activity, List<String> pages) throws Exception {
        // Waits for the pager to become visible and show the first imported page before reading
        // the files.
        App.waitUntil(() -> App.pager(activity).getVisibility() == View.VISIBLE
                && pages.get(0).equals(App.currentEditor(activity).getText().toString()));
        for (int i = 0; i < pages.size(); i++) {
            assertEquals(pages.get(i), App.read(activity, "page_" + (i + 1) + ".txt"));
        }
        // The pages plus the trailing empty one are counted: for FREE_PAGES the hint is 1 of 3.
        assertEquals(activity.getString(R.string.page_hint, 1, pages.size() + 1), App.text(App.currentPage(activity), R.id.page_hint));
        // Swiping to index 1 shows the second imported page, which must also reach the editor.
        App.pager(activity).setCurrentItem(1);
        App.waitUntil(() -> pages.get(1).equals(App.currentEditor(activity).getText().toString()));
    }

    /** The options menu as the window builds it for the menu key: created, then prepared. */
    private static Menu optionsMenu(PlatformActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Creating and then preparing the menu applies the visibility rules, such as hiding send
        // items on a locked page, as the window does before showing it.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The intent inside the chooser the app started, checking the chooser's title. */
    private static Intent chosen(String title) {
        // Every send item starts a chooser whose EXTRA_INTENT holds the real intent; the title
        // tells which item started it.
        Intent chooser = App.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
