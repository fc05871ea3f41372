package org.belremex.notepadpro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;
import org.belremex.notepadpro.android.activity.dialogs.DialogPassword;
import org.belremex.notepadpro.android.activity.dialogs.DialogPasswordUnlock;
import org.belremex.notepadpro.android.activity.dialogs.DialogSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private static final String PAGE1 = "Bank\nPIN 4711";
    private static final String PAGE2 = "Shopping\nmilk, bread";

    @Test
    public void firstPasswordIsSetWithoutAskingForOneAndMismatchChangesNothing() throws Exception {
        PlatformActivity main = startWithTwoPages();

        Intent started = openSetPassword(main);
        assertEquals(SetPasswordActivity.class.getName(), started.getComponent().getClassName());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogPassword"));

        SetPasswordActivity set = screen(started);
        submit(set, "tiger", "tigre", "my cat");
        assertEquals(set.getString(R.string.passwords_do_not_match), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.msg));
        assertFalse(set.isFinishing());
        set.onBackPressed(); // leaving: RESULT_OK without data
        deliver(main, started, set);
        assertFalse(NotepadPro.isPasswordSet(props()));
        assertNull(props().getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT));

        started = openSetPassword(main);
        set = screen(started);
        submit(set, "tiger", "tiger", "my cat");
        deliver(main, started, set);
        App.waitUntil(() -> NotepadPro.isKeyPairSet(props()));

        assertTrue(NotepadPro.isPasswordSet(props()));
        assertTrue(props().getUiThreadProperty(NotepadPro.PROP_PASSWORD_256).contains(";"));
        assertEquals("my cat", props().getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT));
        assertTrue(NotepadPro.checkPassword(props(), "tiger".getBytes()));
        assertFalse(NotepadPro.checkPassword(props(), "tigre".getBytes()));
    }

    @Test
    public void changingThePasswordReencryptsLockedPages() throws Exception {
        PlatformActivity main = startWithTwoPages();
        setPasswordFromSettings(main, "tiger", "my cat");
        lockCurrentPage(main);
        String lockedWithOld = read(main, "page_1.txt");

        Intent started = openSetPasswordWith(main, "tiger");
        SetPasswordActivity set = screen(started);
        submit(set, "lion", "lion", "big cat");
        deliver(main, started, set);
        App.waitUntil(() -> !read(main, "page_1.txt").equals(lockedWithOld) && read(main, "page_1.txt").startsWith("$"));

        View page = App.currentPage(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.password_layout).getVisibility());
        assertEquals("big cat", text(page, R.id.password_hint));
        enterPagePassword(main, "tiger");
        App.waitUntil(() -> shook(page.findViewById(R.id.password_layout)));
        assertEquals(View.GONE, App.currentEditor(main).getVisibility());
        enterPagePassword(main, "lion");
        assertEquals(PAGE1, revealed(App.currentEditor(main)));
    }

    @Test
    public void emptyNewPasswordIsConfirmedAndRemovesThePassword() throws Exception {
        PlatformActivity main = startWithTwoPages();
        setPasswordFromSettings(main, "tiger", "");

        Intent started = openSetPasswordWith(main, "tiger");
        SetPasswordActivity set = screen(started);
        submit(set, "", "", "");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(set.getString(R.string.reset_confirmation), text(confirm.getWindow().getDecorView(), R.id.msg));
        assertFalse(set.isFinishing());
        confirm.findViewById(R.id.yes).performClick();
        deliver(main, started, set);
        App.waitUntil(() -> !NotepadPro.isPasswordSet(props()));

        assertTrue(NotepadPro.checkPassword(props(), new byte[0]));
        assertFalse(NotepadPro.checkPassword(props(), "tiger".getBytes()));
    }

    @Test
    public void lockedPageIsStoredEncryptedAndOpensWithTheRightPassword() throws Exception {
        PlatformActivity main = startWithTwoPages();
        setPasswordFromSettings(main, "tiger", "my cat");
        lockCurrentPage(main);

        assertFalse(read(main, "page_1.txt").contains("PIN 4711"));
        String[] titles = read(main, "notepad_contents.txt").split("\n");
        assertTrue(NotepadPro.isPageLocked(titles[0]));
        assertEquals("Bank", NotepadPro.stripLockedMarker(titles[0]));
        assertFalse(NotepadPro.isPageLocked(titles[1]));

        View page = App.currentPage(main);
        EditText editor = App.currentEditor(main);
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.password_layout).getVisibility());
        assertEquals("my cat", text(page, R.id.password_hint));

        enterPagePassword(main, "lion");
        App.waitUntil(() -> shook(page.findViewById(R.id.password_layout)));
        assertEquals(View.GONE, editor.getVisibility());

        enterPagePassword(main, "tiger");
        assertEquals(PAGE1, revealed(editor));
        assertEquals(View.GONE, page.findViewById(R.id.password_layout).getVisibility());
    }

    @Test
    public void unlockButtonWithTheRightPasswordUnlocksThePageForGood() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        PlatformActivity main = writeTwoPages(controller.get());
        setPasswordFromSettings(main, "tiger", "");
        lockCurrentPage(main);

        // a fresh start shows the page locked, its text not loaded
        App.finishAndWait(controller);
        PlatformActivity restarted = App.start().get();
        App.currentPage(restarted).findViewById(R.id.btn_lock_unlock).performClick();
        DialogPasswordUnlock unlock = App.dialog(restarted, DialogPasswordUnlock.class);
        typeAndOk(unlock, "lion");
        App.waitUntil(() -> shook(unlock.getView().findViewById(R.id.layout)));
        assertTrue(unlock.isAdded());
        typeAndOk(unlock, "tiger");
        App.waitUntil(() -> !unlock.isAdded());

        assertEquals(PAGE1, revealed(App.currentEditor(restarted)));
        App.waitUntil(() -> read(main, "notepad_contents.txt").startsWith("Bank\n") && read(main, "page_1.txt").equals(PAGE1));
    }

    @Test
    public void leavingTheAppHidesTheTextOfLockedPagesAgain() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        PlatformActivity main = writeTwoPages(controller.get());
        setPasswordFromSettings(main, "tiger", "");
        lockCurrentPage(main);
        EditText editor = App.currentEditor(main);
        enterPagePassword(main, "tiger");
        assertEquals(PAGE1, revealed(editor));

        controller.userLeaving();

        assertEquals(View.GONE, editor.getVisibility());
        View page = App.currentPage(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.password_layout).getVisibility());
        assertEquals("", text(page, R.id.password));
    }

    private static String read(PlatformActivity main, String name) {
        return Utils.readIntoStringSafe(new File(main.getFilesDir(), name));
    }

    private static UiThreadProps props() {
        return DIRegistry.get(UiThreadProps.class);
    }

    private static PlatformActivity startWithTwoPages() {
        return writeTwoPages(App.start().get());
    }

    /** Types page 1, swipes to the next page and types page 2, then swipes back to page 1. */
    private static PlatformActivity writeTwoPages(PlatformActivity main) {
        App.currentEditor(main).setText(PAGE1);
        App.waitUntil(() -> App.pager(main).getAdapter().getCount() == 2);
        App.pager(main).setCurrentItem(1);
        App.waitUntil(() -> App.currentEditor(main) != null && !App.isLoading(App.currentEditor(main)));
        App.currentEditor(main).setText(PAGE2);
        App.waitUntil(() -> App.pager(main).getAdapter().getCount() == 3);
        assertEquals(PAGE1 + PAGE2, read(main, "page_1.txt") + read(main, "page_2.txt"));
        App.pager(main).setCurrentItem(0);
        App.waitUntil(() -> App.currentEditor(main) != null && !App.isLoading(App.currentEditor(main)));
        return main;
    }

    /** Page menu → settings → "set password", with no password set. */
    private static Intent openSetPassword(PlatformActivity main) {
        clickSetPasswordInSettings(main);
        return App.nextStartedActivity();
    }

    private static void clickSetPasswordInSettings(PlatformActivity main) {
        App.currentPage(main).findViewById(R.id.btn_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_item_settings));
        DialogSettings settings = App.dialog(main, DialogSettings.class);
        settings.getView().findViewById(R.id.set_password).performClick();
    }

    /** With a password set, the current one is asked first; a wrong one shakes. */
    private static Intent openSetPasswordWith(PlatformActivity main, String current) {
        clickSetPasswordInSettings(main);
        DialogPassword ask = App.dialog(main, DialogPassword.class);
        typeAndOk(ask, current + "x");
        App.waitUntil(() -> shook(ask.getView().findViewById(R.id.layout)));
        assertTrue(ask.isAdded());
        assertNull(shadowOf(main).peekNextStartedActivity());
        typeAndOk(ask, current);
        Intent started = App.nextStartedActivity();
        assertFalse(ask.isAdded());
        return started;
    }

    private static void setPasswordFromSettings(PlatformActivity main, String password, String hint) {
        Intent started = openSetPassword(main);
        SetPasswordActivity set = screen(started);
        submit(set, password, password, hint);
        deliver(main, started, set);
        App.waitUntil(() -> NotepadPro.isKeyPairSet(props()));
    }

    private static SetPasswordActivity screen(Intent started) {
        return Robolectric.buildActivity(SetPasswordActivity.class, started).setup().get();
    }

    private static void submit(SetPasswordActivity set, String password1, String password2, String hint) {
        ((EditText) set.findViewById(R.id.password1)).setText(password1);
        ((EditText) set.findViewById(R.id.password2)).setText(password2);
        ((EditText) set.findViewById(R.id.password_hint)).setText(hint);
        set.findViewById(R.id.set_password).performClick();
    }

    /** Hands the finished SetPasswordActivity's result back, as Android does. */
    private static void deliver(PlatformActivity main, Intent started, SetPasswordActivity set) {
        assertTrue(set.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
    }

    private static void lockCurrentPage(PlatformActivity main) {
        App.currentPage(main).findViewById(R.id.btn_lock_unlock).performClick();
        App.waitUntil(() -> read(main, "notepad_contents.txt").startsWith("locked") && read(main, "page_1.txt").startsWith("$"));
    }

    /** Waits until the page's text is shown after the right password. */
    private static String revealed(EditText editor) {
        App.waitUntil(() -> editor.getVisibility() == View.VISIBLE && !App.isLoading(editor));
        return editor.getText().toString();
    }

    private static void enterPagePassword(PlatformActivity main, String password) {
        View page = App.currentPage(main);
        shadowOf((View) page.findViewById(R.id.password_layout)).clearAnimations();
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.ok).performClick();
    }

    private static void typeAndOk(DialogFragment dialog, String password) {
        View view = dialog.getView();
        shadowOf((View) view.findViewById(R.id.layout)).clearAnimations();
        ((EditText) view.findViewById(R.id.password)).setText(password);
        view.findViewById(R.id.ok).performClick();
    }

    /** The wrong-password shake (wobble) was started on the view. */
    private static boolean shook(View view) {
        return !shadowOf(view).getAnimations().isEmpty();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
