/*
 * Robolectric tests of setting, changing and removing the password, and of locking pages with it.
 * Settings starts SetPasswordActivity for a result. A test builds that activity itself, fills its
 * fields, clicks set, then hands its result back to the main activity with deliver. Main sees the
 * new password only after that sequence of open, screen, submit and deliver. Password state is
 * read through the static checks of NotepadPro over UiThreadProps taken from DIRegistry; the key
 * pair is set up asynchronously, hence the waits on isKeyPairSet. A rejected password shows up as
 * an animation started on the password layout.
 */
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

import org.belremex.notepad_shared.di.DIRegistry;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;
import org.belremex.notepadpro.android.activity.dialogs.DialogPassword;
import org.belremex.notepadpro.android.activity.dialogs.DialogPasswordUnlock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private static final String PAGE1 = "Bank\nPIN 4711";
    private static final String PAGE2 = "Shopping\nmilk, bread";

    @Test
    public void firstPasswordIsSetWithoutAskingForOneAndMismatchChangesNothing() throws Exception {
        PlatformActivity main = startWithTwoPages();

        // With no password set, settings opens SetPasswordActivity directly, without first asking
        // for a current password in DialogPassword.
        Intent started = openSetPassword(main);
        assertEquals(SetPasswordActivity.class.getName(), started.getComponent().getClassName());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DialogPassword"));

        SetPasswordActivity set = screen(started);
        // Mismatched entries only show a message dialog; the activity stays open, so nothing is
        // stored until the two entries agree.
        submit(set, "tiger", "tigre", "my cat");
        assertEquals(set.getString(R.string.passwords_do_not_match), App.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.msg));
        assertFalse(set.isFinishing());
        set.onBackPressed(); // leaving: RESULT_OK without data
        // The result of the abandoned screen must leave no password and no hint behind.
        deliver(main, started, set);
        assertFalse(NotepadPro.isPasswordSet(props()));
        assertNull(props().getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT));

        started = openSetPassword(main);
        set = screen(started);
        submit(set, "tiger", "tiger", "my cat");
        deliver(main, started, set);
        // After matching entries are delivered, the key pair is created asynchronously, so the
        // password state is read only after waiting for it.
        App.waitUntil(() -> NotepadPro.isKeyPairSet(props()));

        assertTrue(NotepadPro.isPasswordSet(props()));
        assertTrue(props().getUiThreadProperty(NotepadPro.PROP_PASSWORD_256).contains(";"));
        assertEquals("my cat", props().getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT));
        // The stored password accepts the confirmed entry and rejects the mismatched first try.
        assertTrue(NotepadPro.checkPassword(props(), "tiger".getBytes()));
        assertFalse(NotepadPro.checkPassword(props(), "tigre".getBytes()));
    }

    @Test
    public void changingThePasswordReencryptsLockedPages() throws Exception {
        PlatformActivity main = startWithTwoPages();
        setPasswordFromSettings(main, "tiger", "my cat");
        App.lockCurrentPage(main);
        // The locked page's file content before the change, so the wait below can see the page
        // rewritten under the new password.
        String lockedWithOld = App.read(main, "page_1.txt");

        Intent started = openSetPasswordWith(main, "tiger");
        SetPasswordActivity set = screen(started);
        submit(set, "lion", "lion", "big cat");
        deliver(main, started, set);
        // Waits until page 1's file differs from the old content and starts with "$", which is how
        // this test recognises the re-encrypted page.
        App.waitUntil(() -> !App.read(main, "page_1.txt").equals(lockedWithOld) && App.read(main, "page_1.txt").startsWith("$"));

        View page = App.currentPage(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.password_layout).getVisibility());
        assertEquals("big cat", App.text(page, R.id.password_hint));
        // The old password now fails with a shake, the editor stays hidden, and only the new
        // password reveals the page text.
        App.enterPagePassword(main, "tiger");
        App.waitUntil(() -> shook(page.findViewById(R.id.password_layout)));
        assertEquals(View.GONE, App.currentEditor(main).getVisibility());
        assertEquals(PAGE1, App.unlock(main, "lion"));
    }

    @Test
    public void emptyNewPasswordIsConfirmedAndRemovesThePassword() throws Exception {
        PlatformActivity main = startWithTwoPages();
        setPasswordFromSettings(main, "tiger", "");

        Intent started = openSetPasswordWith(main, "tiger");
        SetPasswordActivity set = screen(started);
        // Three empty fields do not set an empty password at once: a reset confirmation appears
        // and the activity stays open until yes.
        submit(set, "", "", "");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(set.getString(R.string.reset_confirmation), App.text(confirm.getWindow().getDecorView(), R.id.msg));
        assertFalse(set.isFinishing());
        confirm.findViewById(R.id.yes).performClick();
        deliver(main, started, set);
        App.waitUntil(() -> !NotepadPro.isPasswordSet(props()));

        // After removal the empty password is the one checkPassword accepts, and the old one is
        // refused.
        assertTrue(NotepadPro.checkPassword(props(), new byte[0]));
        assertFalse(NotepadPro.checkPassword(props(), "tiger".getBytes()));
    }

    @Test
    public void lockedPageIsStoredEncryptedAndOpensWithTheRightPassword() throws Exception {
        PlatformActivity main = startWithTwoPages();
        setPasswordFromSettings(main, "tiger", "my cat");
        App.lockCurrentPage(main);

        // Locking rewrites page 1's file without its plain text, and the contents file marks the
        // title line as locked while keeping the title itself.
        assertFalse(App.read(main, "page_1.txt").contains("PIN 4711"));
        String[] titles = App.read(main, "notepad_contents.txt").split("\n");
        assertTrue(NotepadPro.isPageLocked(titles[0]));
        assertEquals("Bank", NotepadPro.stripLockedMarker(titles[0]));
        assertFalse(NotepadPro.isPageLocked(titles[1]));

        View page = App.currentPage(main);
        EditText editor = App.currentEditor(main);
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.password_layout).getVisibility());
        assertEquals("my cat", App.text(page, R.id.password_hint));
        assertEquals("Unlock", App.text(page, R.id.btn_lock_unlock));

        // A wrong password only shakes the password layout; the editor stays hidden.
        App.enterPagePassword(main, "lion");
        App.waitUntil(() -> shook(page.findViewById(R.id.password_layout)));
        assertEquals(View.GONE, editor.getVisibility());

        // The right password reveals the text and hides the password layout.
        assertEquals(PAGE1, App.unlock(main, "tiger"));
        assertEquals(View.GONE, page.findViewById(R.id.password_layout).getVisibility());
    }

    @Test
    public void unlockButtonWithTheRightPasswordUnlocksThePageForGood() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        PlatformActivity main = writeTwoPages(controller.get());
        setPasswordFromSettings(main, "tiger", "");
        App.lockCurrentPage(main);

        // a fresh start shows the page locked, its text not loaded
        App.finishAndWait(controller);
        PlatformActivity restarted = App.start().get();
        View page = App.currentPage(restarted);
        assertEquals("Unlock", App.text(page, R.id.btn_lock_unlock));
        page.findViewById(R.id.btn_lock_unlock).performClick();
        DialogPasswordUnlock unlock = App.dialog(restarted, DialogPasswordUnlock.class);
        App.typeAndOk(unlock, "lion");
        // After a wrong password the dialog shakes and stays added; only the right one closes it.
        App.waitUntil(() -> shook(unlock.getView().findViewById(R.id.layout)));
        assertTrue(unlock.isAdded());
        App.typeAndOk(unlock, "tiger");
        App.waitUntil(() -> !unlock.isAdded());

        assertEquals(PAGE1, App.revealed(App.currentEditor(restarted)));
        assertEquals("Lock", App.text(page, R.id.btn_lock_unlock));
        // Unlocking for good removes the lock marker from the title line and writes the page back
        // as plain text; the files are read through the first activity, which shares the same
        // files directory.
        App.waitUntil(() -> App.read(main, "notepad_contents.txt").startsWith("Bank\n") && App.read(main, "page_1.txt").equals(PAGE1));
    }

    @Test
    public void leavingTheAppHidesTheTextOfLockedPagesAgain() throws Exception {
        ActivityController<PlatformActivity> controller = App.start();
        PlatformActivity main = writeTwoPages(controller.get());
        setPasswordFromSettings(main, "tiger", "");
        App.lockCurrentPage(main);
        EditText editor = App.currentEditor(main);
        assertEquals(PAGE1, App.unlock(main, "tiger"));

        // Leaving the app locks a page again even after it was unlocked, hiding the editor and
        // clearing the typed password.
        controller.userLeaving();

        assertEquals(View.GONE, editor.getVisibility());
        View page = App.currentPage(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.password_layout).getVisibility());
        assertEquals("", App.text(page, R.id.password));
    }

    private static UiThreadProps props() {
        return DIRegistry.get(UiThreadProps.class);
    }

    private static PlatformActivity startWithTwoPages() {
        return writeTwoPages(App.start().get());
    }

    /** Types page 1 and page 2, then swipes back to page 1. */
    private static PlatformActivity writeTwoPages(PlatformActivity main) {
        App.typePages(main, PAGE1, PAGE2);
        App.swipeTo(main, 1);
        return main;
    }

    /** Page menu → settings → "set password", with no password set. */
    private static Intent openSetPassword(PlatformActivity main) {
        App.settings(main, R.id.set_password);
        return App.nextStartedActivity();
    }

    /** With a password set, the current one is asked first; a wrong one shakes. */
    private static Intent openSetPasswordWith(PlatformActivity main, String current) {
        App.settings(main, R.id.set_password);
        DialogPassword ask = App.dialog(main, DialogPassword.class);
        // The current password plus "x" is refused: the dialog shakes, stays added and starts
        // nothing; only the right password starts the set-password screen.
        App.typeAndOk(ask, current + "x");
        App.waitUntil(() -> shook(ask.getView().findViewById(R.id.layout)));
        assertTrue(ask.isAdded());
        assertNull(shadowOf(main).peekNextStartedActivity());
        App.typeAndOk(ask, current);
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
        // setup() drives the activity through creation to the resumed state, so its views are
        // ready for submit.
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
        // The screen must have finished itself; its result code and data are then passed to the
        // main activity's result handling through the shadow.
        assertTrue(set.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
    }

    /** The wrong-password shake (wobble) was started on the view. */
    private static boolean shook(View view) {
        // Any animation started on the view counts as the shake.
        return !shadowOf(view).getAnimations().isEmpty();
    }
}
