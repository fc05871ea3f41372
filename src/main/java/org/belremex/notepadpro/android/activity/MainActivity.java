/*
 * Runs the main notepad screen: a ViewPager whose page views are built and recycled by
 * MainPagerAdapter, each loading its text and metadata from pageStorage on a background task and
 * saving edits back through savePage and doSavePage. Pages can be locked with a password, which
 * encrypts their stored text; undo, backup and restore, importing pages sent by another app's
 * export receiver, settings and a rating prompt hang off the same views and dialogs. State that
 * must outlive a configuration change sits in the retained DataFragment: onDestroy writes it and
 * restoreInstanceState reads it back. Saving is debounced through versionCounters, and the loading
 * flag on each EditorTag keeps text set by code from being saved as an edit.
 */
package org.belremex.notepadpro.android.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.belremex.notepad_shared.activity.AbstractMainActivity;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.PageData;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.SmartMap;
import org.belremex.notepad_shared.api.UiCallbackAdapter;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.PropertiesPropStoreWrapper;
import org.belremex.notepad_shared.storage.Restorer;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepad_shared.storage.Undo;
import org.belremex.notepad_shared.widget.MagnetScrollView;
import org.belremex.notepad_shared.widget.UndoDrawable;
import org.belremex.notepadpro.android.Encryption;
import org.belremex.notepadpro.android.NotepadPro;
import org.belremex.notepadpro.android.R;
import org.belremex.notepadpro.android.activity.dialogs.DialogBackup;
import org.belremex.notepadpro.android.activity.dialogs.DialogImport;
import org.belremex.notepadpro.android.activity.dialogs.DialogPassword;
import org.belremex.notepadpro.android.activity.dialogs.DialogPasswordUnlock;
import org.belremex.notepadpro.android.activity.dialogs.DialogRestoreContents;
import org.belremex.notepadpro.android.activity.dialogs.DialogRestoreDetails;
import org.belremex.notepadpro.android.activity.dialogs.DialogRestorePassword;
import org.belremex.notepadpro.android.activity.dialogs.DialogRestoreSource;
import org.belremex.notepadpro.android.activity.dialogs.DialogSettings;

/**
 * Relies on members not declared here, among them viewPager, adapter, uiThreadProps, pageStorage,
 * undo, backupRestore, versionCounters and destroyed, which come from AbstractMainActivity; the
 * background tasks check destroyed before touching views.
 */
public abstract class MainActivity extends AbstractMainActivity {
    private static final String APP_ID = "org.belremex.notepadpro.android";
    private static final Log log = LogFactory.getLog(MainActivity.class);
    /**
     * Both action names are registered in onCreate's filter and are also sent to the export
     * receiver as the actions to reply with, so the replies arrive at this activity's receiver.
     */
    public static final String BROADCAST_ACTION = MainActivity.class.getCanonicalName() + ".ACTION";
    public static final String IMPORT_ACTION = MainActivity.class.getCanonicalName() + ".IMPORT";

    private BroadcastReceiver broadcastReceiver;

    /**
     * Text of the backup being created or restored; set by onBackup, by the restore source choices
     * and by restoreBackup, then read by proceedToRestore and by the append and replace tasks.
     */
    private String backupData;
    /**
     * Together with savedPosition and savedText, holds the primary page's state captured in
     * onDestroy; initViewPagerItem applies it once to the page at savedPosition and then clears
     * savedText.
     */
    private Map<String, String> savedMetadata;
    private int savedPosition;
    private String savedText;
    /**
     * Set only from an IMPORT_ACTION reply; when present, performImport reads pages from this
     * stream instead of asking for an EXPORT, and checkForSimpleNotepadData sends no further ping.
     */
    private Uri simpleNotepadImportUri;
    /**
     * Set just before the EXPORT request goes out and cleared on the first EXPORT reply, so a
     * reply nobody asked for is ignored.
     */
    private boolean exportRequested;
    /**
     * False until the first page view is initialized; that page scrolls to its overflow with
     * animation, later ones jump there.
     */
    private boolean smoothScrollShown;

    private boolean rateButtonAvailability = false;
    private DataFragment dataFragment;
    /**
     * Becomes true the first time storagePropertiesLoaded runs; onStart uses it to decide whether
     * the start count can be updated now or must wait for the properties.
     */
    private boolean storagePropsLoaded = false;
    /**
     * True when the activity is not restoring a retained instance, so the page-count task should
     * move the pager to the stored current page.
     */
    private boolean goToPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();

        final String themePropString = uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_THEME);

        // An empty or missing theme property falls back to the light style; a non-numeric value
        // would make parseInt throw here.
        int theme = themePropString == null || themePropString.length() == 0 ? R.style.notepadpro_light
                : Integer.parseInt(themePropString);
        // normalizeThemeId turns any id other than the three known styles into the light style
        // before it is applied.
        setTheme(normalizeThemeId(theme));

        setContentView(R.layout.main);

        viewPager = (ViewPager) findViewById(R.id.main_pager);
        adapter = new MainPagerAdapter();
        viewPager.setAdapter(adapter);

        smoothScrollShown = false;

        FragmentManager fm = getFragmentManager();
        // The retained fragment survives a configuration change, so finding it by tag tells
        // whether this is a fresh start or a recreation.
        dataFragment = (DataFragment) fm.findFragmentByTag("main_activity_data");

        // create the fragment and data the first time
        if (dataFragment == null) {
            // add the fragment
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, "main_activity_data").commit();

            // A fresh start reopens the page stored in PROP_CUR_PAGE rather than restoring
            // in-memory state.
            goToPage = true;
        } else if (dataFragment.trueInstance) {
            restoreInstanceState();
        } else {
            // A fragment that never passed through onDestroy holds nothing useful, so the stored
            // page is used instead.
            goToPage = true;
        }

        // Counts the stored pages off the UI thread, then sizes the adapter and, when goToPage is
        // set, selects the remembered page.
        new IoAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground2(Void... params) throws IOException {
                return pageStorage.getPageCount();
            }

            @Override
            protected void onPostExecute2(Integer pageCount) {
                if (destroyed) {
                    return;
                }

                adapter.setPageCount(pageCount);
                if (goToPage) {
                    goToPage = false;

                    String curPageStr = uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_CUR_PAGE);

                    try {
                        // A null property becomes an empty string, which parseInt rejects; the
                        // exception is swallowed and the pager keeps its current item. For
                        // example, a stored "3" with 5 pages selects item 3, while a stored "7"
                        // with 5 pages selects item 0 and writes "0" back.
                        int curPage = Integer.parseInt(curPageStr != null ? curPageStr : "");
                        if (curPage <= pageCount) {
                            viewPager.setCurrentItem(curPage);
                        } else {
                            viewPager.setCurrentItem(0);
                            uiThreadProps.setUiThreadProperty(UiThreadProps.PROP_CUR_PAGE, "0");
                        }
                    } catch (Exception ignore) {
                    }
                }

                // With no stored pages at all, the other app's export receiver is pinged so its
                // notes can be offered for import.
                if (pageCount == 0) {
                    checkForSimpleNotepadData();
                }
            }
        }.execute();

        // Runs storagePropertiesLoaded once the UI-thread properties are available, which
        // evaluates the self-test flag and the rating prompt.
        uiThreadProps.addOnUiPropsReadyHandler(new Runnable() {
            @Override
            public void run() {
                storagePropertiesLoaded();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Import replies go to handleSimpleNotepadResponse; the only other registered
                // action is PAGES_REORDERED, so every other broadcast is treated as a reorder.
                if (BROADCAST_ACTION.equals(intent.getAction()) || IMPORT_ACTION.equals(intent.getAction())) {
                    handleSimpleNotepadResponse(intent);
                } else {
                    onPagesReordered();
                }
            }
        };

        IntentFilter f = new IntentFilter();
        f.addAction(BROADCAST_ACTION);
        f.addAction(IMPORT_ACTION);
        f.addAction(NotepadPro.PAGES_REORDERED);

        registerReceiver(broadcastReceiver, f);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Storing the selected position lets a later fresh start reopen the same page.
                uiThreadProps.setUiThreadProperty(UiThreadProps.PROP_CUR_PAGE, Integer.toString(position));
                // Wiping the cached password on every page change stops a password used to unlock
                // one page from being used by undo on another.
                dataFragment.clearCachedPassword();
            }
        });

        // setAppTheme and setFontSize restart the activity with this extra so the settings dialog
        // reappears; resetting it keeps a later recreation from the same intent from opening it
        // again.
        if (i != null && i.getBooleanExtra("SETTINGS_OPEN", false)) {
            showSettingsDialog();
            i.putExtra("SETTINGS_OPEN", false);
        }
    }

    /**
     * Copies back every field that onDestroy stored in the retained fragment, including
     * versionCounters, so pending-save bookkeeping carries over to the new instance.
     */
    protected void restoreInstanceState() {
        simpleNotepadImportUri = dataFragment.simpleNotepadImportUri;
        savedText = dataFragment.savedText;
        backupData = dataFragment.backupData;
        savedMetadata = dataFragment.savedMetadata;
        versionCounters = dataFragment.versionCounters;
        savedPosition = dataFragment.position;
        smoothScrollShown = dataFragment.smoothScrollShown;
    }

    /**
     * Each start increments PROP_START_COUNT, which feeds the rating rule. If the properties are
     * already loaded, the count is bumped and the rating check is run again at once; otherwise the
     * bump is queued until the properties are ready, and the handler registered in onCreate runs
     * the check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (storagePropsLoaded) {
            String startCount = Integer.toString(
                    Utils.StrToIntDef(uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_START_COUNT), 0) + 1);

            uiThreadProps.setUiThreadProperty(UiThreadProps.PROP_START_COUNT, startCount);
            storagePropertiesLoaded();
        } else {
            uiThreadProps.addOnUiPropsReadyHandler(new Runnable() {
                @Override
                public void run() {
                    String startCount = Integer.toString(
                    Utils.StrToIntDef(uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_START_COUNT), 0) + 1);

                    uiThreadProps.setUiThreadProperty(UiThreadProps.PROP_START_COUNT, startCount);
                }
            });
        }
    }

    /**
     * When the user leaves the app, every attached page that is marked locked is hidden behind its
     * password form again, the password field is cleared and the editor is hidden, so returning
     * requires the password again.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        for (int i = viewPager.getChildCount() - 1; i >= 0; i--) {
            final View v = viewPager.getChildAt(i);

            final View passwordLayout = v.findViewById(R.id.password_layout);
            final EditText password = (EditText) v.findViewById(R.id.password);
            final TextView hint = (TextView) v.findViewById(R.id.password_hint);
            final EditText editText = (EditText) v.findViewById(R.id.edit_text);
            final EditorTag tag = getEditorTag(editText);

            final String hintStr = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT);

            if (hintStr == null || hintStr.length() == 0) {
                hint.setVisibility(View.GONE);
                hint.setText(hintStr);
            } else {
                hint.setText(hintStr);
                hint.setVisibility(View.VISIBLE);
            }

            if (NotepadPro.isPageLocked(tag.getMetadata())) {
                passwordLayout.setVisibility(View.VISIBLE);
                password.setText("");
                editText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings one page view in line with the lock flag in its editor tag: a locked page shows the
     * password form and an unlock icon, an unlocked page shows the editor and a lock icon. The
     * control may be a Button with a compound drawable or an ImageButton, depending on the layout.
     * It finishes with updatePageHint so the lock marker in the page hint follows.
     */
    private void updatePageLockControls(View v, View passwordLayout, EditText password, EditText editText,
                                        TextView hint, View btnLockUnlock, EditorTag editorTag) {
        if (NotepadPro.isPageLocked(editorTag.getMetadata())) {
            passwordLayout.setVisibility(View.VISIBLE);
            password.setText("");
            editText.setVisibility(View.GONE);

            final String hintStr = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT);

            if (hintStr == null || hintStr.length() == 0) {
                hint.setVisibility(View.GONE);
            } else {
                hint.setText(hintStr);
                hint.setVisibility(View.VISIBLE);
            }

            password.setText("");

            if (btnLockUnlock instanceof Button) {
                Button button = (Button) btnLockUnlock;

                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unlock_white, 0, 0, 0);
                button.setText(R.string.unlock);
            } else {
                ((ImageButton) btnLockUnlock).setImageResource(R.drawable.unlock_white);
            }
        } else {
            passwordLayout.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);

            if (btnLockUnlock instanceof Button) {
                Button button = (Button) btnLockUnlock;

                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_white, 0, 0, 0);
                button.setText(R.string.lock);
            } else {
                ((ImageButton) btnLockUnlock).setImageResource(R.drawable.lock_white);
            }
        }

        updatePageHint(v);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches the activity while it is being torn down.
        unregisterReceiver(broadcastReceiver);

        if (adapter.getPrimaryItem() != null) {
            // View tags hold 1-based page numbers, so subtracting one gives the pager position; a
            // tag of 4 is saved as position 3.
            dataFragment.position = (Integer) adapter.getPrimaryItem().getTag() - 1;

            EditText et = (EditText) adapter.getPrimaryItem().findViewById(R.id.edit_text);

            if (et != null) {
                dataFragment.savedText = et.getText().toString();
                dataFragment.savedMetadata = getEditorTag(et).getMetadata();
            }
        }

        dataFragment.backupData = backupData;
        dataFragment.versionCounters = versionCounters;
        dataFragment.smoothScrollShown = smoothScrollShown;
        dataFragment.simpleNotepadImportUri = simpleNotepadImportUri;
        // Marks the fragment as filled, so the next onCreate restores from it instead of going to
        // the stored page.
        dataFragment.trueInstance = true;

        // Only a real finish saves here, and only when skipSaveOnDestroy is not set; a
        // configuration change keeps the text in the fragment instead.
        if (isFinishing() && !skipSaveOnDestroy) {
            final View v = adapter.getPrimaryItem();
            if (v != null) {
                final EditText editText = (EditText) v.findViewById(R.id.edit_text);
                final String text = editText.getText().toString();
                final int pageNo = (Integer) v.getTag();

                final EditorTag tag = getEditorTag(editText);
                // The metadata is copied because the tag's map may change on the UI thread while
                // the background save is running.
                final Map<String, String> metadata = SmartMap.copyAndWrap(tag.getMetadata());

                // No save while the page is still loading or its editor is hidden behind the
                // password form, since the editor would then hold partial or no text.
                if (!tag.isLoading() && editText.getVisibility() == View.VISIBLE) {
                    new IoAsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground2(Void... params) throws IOException {
                            doSavePage(pageNo, text, metadata, false);
                            return null;
                        }
                    }.execute();
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Sends a PING to the explicit export receiver component with both reply actions; a PONG reply
     * leads to handlePong and the import dialog.
     */
    private void checkForSimpleNotepadData() {
        if (simpleNotepadImportUri != null) {
            return;
        }

        Intent i = new Intent("org.belremex.simplenotepad.android.activity.ExportReceiver.ACTION");
        i.putExtra("org.belremex.simplenotepad.android.activity.ExportReceiver.CMD", "PING");
        i.putExtra("org.belremex.simplenotepad.android.activity.ExportReceiver.ACTION", BROADCAST_ACTION);
        i.putExtra("org.belremex.simplenotepad.android.activity.ExportReceiver.ACTION_V2", IMPORT_ACTION);
        i.setComponent(getSimpleNotepadComponentName());

        sendBroadcast(i);
    }

    private ComponentName getSimpleNotepadComponentName() {
        return new ComponentName("org.belremex.simplenotepad.android", "org.belremex.simplenotepad.android.activity" +
                ".ExportReceiver");
    }

    /**
     * An IMPORT_ACTION reply carries a stream URI in EXTRA_STREAM that performImport will later
     * read. The CMD extra then decides the step: PONG offers the import, EXPORT delivers pages,
     * and anything else is only logged.
     */
    private void handleSimpleNotepadResponse(Intent intent) {
        if (intent == null) {
            return;
        }

        if (IMPORT_ACTION.equals(intent.getAction())) {
            simpleNotepadImportUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        String cmd = intent.getStringExtra("org.belremex.simplenotepad.android.activity.ExportReceiver.CMD");

        if ("PONG".equals(cmd)) {
            handlePong();
        } else if ("EXPORT".equals(cmd)) {
            handleExport(intent);
        } else {
            log.error("Unknown command: {}", cmd);
        }
    }

    private void handleExport(Intent intent) {
        // only the answer to the EXPORT that performImport sent, after the user agreed, is taken
        if (!exportRequested) {
            return;
        }
        exportRequested = false;

        // The pages must arrive as a non-empty ArrayList of strings; on any other shape
        // importComplete runs so the pager hidden by performImport becomes visible again.
        Serializable s = intent.getSerializableExtra("org.belremex.simplenotepad.android.activity" +
                ".ExportReceiver.PAGES");

        if (s == null) {
            log.error("Pages are null");
            importComplete();
            return;
        }

        if (!(s instanceof ArrayList)) {
            log.error("Pages are not ArrayList");
            importComplete();
            return;
        }

        @SuppressWarnings("unchecked")
        final ArrayList<String> pages = (ArrayList<String>) s;

        if (pages.size() == 0) {
            importComplete();
            return;
        }

        // Writes the received pages as pages 1 to n, each marked unlocked, so existing pages with
        // those numbers are replaced.
        new IoAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground2(Void... params) throws IOException {
                for (int i = 0; i < pages.size(); i++) {
                    String text = pages.get(i);

                    Map<String, String> metadata = SmartMap.wrap(new HashMap<String, String>());
                    metadata.put(NotepadPro.METADATA_LOCKED, "0");

                    doSavePage(i + 1, text, metadata, false);
                }

                return pages.size();
            }

            @Override
            protected void onPostExecute2(Integer pageCount) {
                if (destroyed) {
                    return;
                }

                adapter.setPageCount(pages.size());

                viewPager.setCurrentItem(0);
                // The first page view is initialized again so it shows the imported text instead
                // of what it held before.
                adapter.initViewPagerItem(0, viewPager.getChildAt(0));

                importComplete();
            }
        }.execute();
    }

    /**
     * Reverses the INVISIBLE set by performImport once the import finishes, succeeds or not.
     */
    private void importComplete() {
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Called on a PONG reply; the import only starts if the user confirms in DialogImport.
     */
    private void handlePong() {
        new DialogImport().setListener(new DialogImport.ListenerAdapter() {
            @Override
            public void onPerformImport() {
                performImport();
            }
        }).show(getSupportFragmentManager());
    }

    /**
     * Hides the pager during the import. Without a stream URI it broadcasts an EXPORT request and
     * waits for handleExport; with one it reads a gzip stream holding an int page count, then for
     * each page an int byte length and that many bytes of text in Utils.CHARSET. Every page is
     * saved as unlocked at numbers 1 to n.
     */
    private void performImport() {
        viewPager.setVisibility(View.INVISIBLE);

        if (simpleNotepadImportUri == null) {
            Intent i = new Intent("org.belremex.simplenotepad.android.activity.ExportReceiver.ACTION");
            i.putExtra("org.belremex.simplenotepad.android.activity.ExportReceiver.CMD", "EXPORT");
            i.putExtra("org.belremex.simplenotepad.android.activity.ExportReceiver.ACTION", BROADCAST_ACTION);
            i.setComponent(getSimpleNotepadComponentName());

            exportRequested = true;
            sendBroadcast(i);
            return;
        }

        new IoAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground2(Void[] params) throws IOException {
                GZIPInputStream is = new GZIPInputStream(getContentResolver().openInputStream(simpleNotepadImportUri));

                try {
                    int totalPages = Utils.readInt(is);

                    for (int i = 0; i < totalPages; i++) {
                        int len = Utils.readInt(is);

                        // A length above MAX_FILE_SIZE_BYTES stops the import; the pages saved
                        // before it stay in storage.
                        if (len > Utils.MAX_FILE_SIZE_BYTES) {
                            return null;
                        }

                        byte[] data = new byte[len];
                        Utils.readFully(is, data);

                        String text = new String(data, Utils.CHARSET);

                        Map<String, String> metadata = SmartMap.wrap(new HashMap<String, String>());
                        metadata.put(NotepadPro.METADATA_LOCKED, "0");

                        doSavePage(i + 1, text, metadata, false);
                    }
                } finally {
                    Utils.closeQuietly(is);
                }

                return null;
            }

            // Success and failure both end in done, which re-reads the real page count so the
            // pager matches whatever was written.
            @Override
            protected void onPostExecute2(Void aVoid) {
                done();
            }

            @Override
            protected void onFailure(Exception ex) {
                done();
            }

            private void done() {
                if (destroyed) {
                    return;
                }

                new IoAsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground2(Void[] params) throws IOException {
                        return pageStorage.getPageCount();
                    }

                    @Override
                    protected void onPostExecute2(Integer pageCount) {
                        adapter.setPageCount(pageCount);

                        viewPager.setCurrentItem(0);
                        adapter.initViewPagerItem(0, viewPager.getChildAt(0));

                        importComplete();
                    }
                }.execute();
            }
        }.execute();
    }

    /**
     * Refreshes the password hint on every attached page view after PROP_PASSWORD_HINT changes; an
     * empty hint hides the view.
     */
    private void updatePasswordHints() {
        for (int i = viewPager.getChildCount() - 1; i >= 0; i--) {
            View v = viewPager.getChildAt(i);

            TextView hint = (TextView) v.findViewById(R.id.password_hint);
            String hintStr = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT);

            if (hintStr == null || hintStr.length() == 0) {
                hint.setVisibility(View.GONE);
                hint.setText(hintStr);
            } else {
                hint.setText(hintStr);
                hint.setVisibility(View.VISIBLE);
            }
        }
    }

    private void storagePropertiesLoaded() {
        // May be invoked several times: from the props-ready handler, from onStart and after rating.

        storagePropsLoaded = true;

        // The self-test flag defaults to "true"; Boolean.valueOf gives true only for "true" in any
        // case, so any other stored value counts as a failure and sends the user to
        // SelfTestFailedActivity.
        boolean testsFailed = !Boolean.valueOf(uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_SELF_TEST,
                Boolean.TRUE.toString()));

        if (testsFailed) {
            finishButDontSave();
            startActivity(new Intent(MainActivity.this, SelfTestFailedActivity.class));
            return;
        }

        int rateCount = Utils.StrToIntDef(uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_RATE_COUNT), 0);
        int startCount = Utils.StrToIntDef(uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_START_COUNT), 0);
        long installDate = Utils.StrToLongDef(uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_INSTALL_DATE), 0);
        String initialVersion = uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_INITIAL_VERSION);

        // Once the user has opened the rating page three times (PROP_RATE_COUNT is 3 or more), the
        // button stays hidden.
        if (rateCount >= 3) {
            setRateButtonAvailability(false);
            return;
        }

        // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, one week. For example, an install 8 days old
        // with 11 starts shows the button, while 11 starts after 6 days or 9 starts after 8 days
        // do not, unless the initial version is "1.0".
        if (initialVersion.equals("1.0") || (installDate + 7 * 24 * 60 * 60 * 1000 < System.currentTimeMillis()
                && startCount > 10)) {
            // offer rating if the initial version is 1.0, or after 7 days and more than 10 starts
            setRateButtonAvailability(true);
        } else {
            setRateButtonAvailability(false);
        }
    }

    /**
     * Counts the rating attempt before leaving, so the third attempt hides the button through
     * storagePropertiesLoaded. It first tries the app-store URI for APP_ID; if no activity handles
     * it and startActivity throws, it opens the same details page over HTTPS through a chooser.
     */
    protected void rateApp() {
        uiThreadProps.setUiThreadProperty(UiThreadProps.PROP_RATE_COUNT, Integer.toString(Utils.StrToIntDef(
                uiThreadProps.getUiThreadProperty(UiThreadProps.PROP_RATE_COUNT), 0) + 1));

        storagePropertiesLoaded();

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + APP_ID));
        try {
            startActivity(i);
        } catch (Exception ex) {
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + APP_ID));

            startActivity(Intent.createChooser(i, getString(R.string.rate_app)));
        }
    }

    protected boolean rateButtonAvailable() {
        return rateButtonAvailability;
    }

    /**
     * While the keyboard is judged open, the hint is emptied and uses the foreground color;
     * otherwise the "start typing" text is shown in the theme's hint color.
     */
    protected void updateHintColors(EditText editText) {
        String hint;
        int color;

        if (isKeyboardOpen()) {
            hint = "";

            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.page_fg, tv, true);
            color = tv.data;
        } else {
            hint = getResources().getString(R.string.start_typing);

            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.page_hint_fg, tv, true);
            color = tv.data;
        }

        editText.setHint(hint);
        editText.setHintTextColor(color);
    }

    /**
     * For a 1920 px screen the threshold is 1440 px, so a pager 1000 px tall counts as keyboard
     * open and a 1700 px pager does not.
     */
    private boolean isKeyboardOpen() {
        int screenHeight = getScreenHeight();
        int viewPagerHeight = viewPager.getHeight();

        // heuristic: if view pager height is less than 75% of the screen,
        // consider that on-screen soft keyboard is holding the space
        double keyboardThreshold = screenHeight * 0.75;

        return keyboardThreshold > viewPagerHeight;
    }

    protected void setRateButtonAvailability(boolean rateButtonAvailability) {
        this.rateButtonAvailability = rateButtonAvailability;
    }

    /**
     * Formats the hint with the page number and adapter.getPageCount() + 1 as the total. The right
     * drawable shows which swipe directions exist: swipe_left_drawable on page 1,
     * swipe_right_drawable on the last page (pageCount + 1), swipe_drawable between them. A locked
     * page also gets the lock contour on the left.
     */
    private void updatePageHint(View p) {
        final TextView pageHint = (TextView) p.findViewById(R.id.page_hint);
        final EditText editText = (EditText) p.findViewById(R.id.edit_text);
        final EditorTag tag = getEditorTag(editText);

        pageHint.setText(getString(R.string.page_hint, p.getTag(), adapter.getPageCount() + 1));

        Drawable leftDrawable = null;

        TypedValue swipe = new TypedValue();

        if ((Integer) p.getTag() == 1) {
            getTheme().resolveAttribute(R.attr.swipe_left_drawable, swipe, true);
        } else if ((Integer) p.getTag() == adapter.getPageCount() + 1) {
            getTheme().resolveAttribute(R.attr.swipe_right_drawable, swipe, true);
        } else {
            getTheme().resolveAttribute(R.attr.swipe_drawable, swipe, true);
        }

        if (NotepadPro.isPageLocked(tag.metadata)) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.lock_contour, tv, true);

            leftDrawable = getResources().getDrawable(tv.resourceId);
        }

        // From API 17 the relative setter places the drawables at start and end, so they follow
        // right-to-left layouts; older versions use fixed left and right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Drawable rightDrawable = getResources().getDrawable(swipe.resourceId);
            pageHint.setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
        } else {
            Drawable rightDrawable = getResources().getDrawable(swipe.resourceId);
            pageHint.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
        }
    }

    /**
     * Loads and, if the stored metadata says the page is locked, decrypts a page's text into the
     * editor. The password is copied twice: one copy is wiped once the background work ends, the
     * other is cached in the fragment so undo can decrypt later. The loading flag keeps the
     * TextWatcher from saving the text set here as an edit.
     */
    private void loadAndRevealPageText(final int pageNo, final EditText editText, byte[] password, final View saveView) {
        final byte[] password0 = Arrays.copyOf(password, password.length);

        final EditorTag tag = getEditorTag(editText);

        dataFragment.cachedPassword = Arrays.copyOf(password, password.length);

        tag.setLoading(true);

        new IoAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground2(Void... params) throws IOException {
                try {
                    String pageText = pageStorage.loadPageText(pageNo);

                    // The lock state is read from storage rather than from the editor tag, because
                    // unlocking clears the tag flag before the text is loaded.
                    boolean locked = NotepadPro.isPageLocked(pageStorage.loadPageMetadata(pageNo));

                    return locked ? NotepadPro.decrypt(uiThreadProps, pageText, password0) : pageText;
                } finally {
                    Arrays.fill(password0, (byte) 0);
                }
            }

            @Override
            protected void onPostExecute2(String pageText) {
                editText.setText(pageText);
                editText.setVisibility(View.VISIBLE);

                tag.setLoading(false);
                // Only the unlock path passes a view; the page is saved again with its lock flag
                // now "0", so doSavePage stores it as plain text.
                if (saveView != null) {
                    savePage(saveView, true);
                }
            }

            @Override
            protected void onFailure(Exception ex) {
                // A failed load still clears the loading flag so later edits can be saved.
                tag.setLoading(false);

                super.onFailure(ex);
            }
        }.execute();
    }

    /**
     * Opens the settings dialog and wires each choice: backup, restore, password, theme and font
     * size.
     */
    protected void showSettingsDialog() {
        new DialogSettings().setListener(new DialogSettings.ListenerAdapter() {
            @Override
            public void onBackup() {
                // Creates the backup off the UI thread, keeps it in backupData, copies it to the
                // clipboard, and offers to share it as a content URI under the app's backup
                // authority, named with the DT-formatted current time and granted read access.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            return backupRestore.backup();
                        } catch (IOException ex) {
                            log.error("Failed to create backup", ex);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String newBackup) {
                        if (destroyed) {
                            return;
                        }

                        if (newBackup != null) {
                            backupData = newBackup;

                            setClipboardText(newBackup);

                            new DialogBackup().setListener(new DialogBackup.ListenerAdapter() {
                                @Override
                                public void onSave() {
                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    String backupUri = "content://org.belremex.notepadpro.android.backup/" +
                                            DT.format(new Date()) + ".notepadprobackup";

                                    try {
                                        i.putExtra(Intent.EXTRA_STREAM, Uri.parse(backupUri));
                                        i.setType("application/octet-stream");
                                        startActivity(Intent.createChooser(i, getString(R.string.menu_share)));
                                    } catch (Exception ignore) {
                                    }
                                }
                            }).show(getSupportFragmentManager());
                        } else {
                            Toast.makeText(MainActivity.this, "Failed to create backup", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }

            @Override
            public void onRestore() {
                CharSequence clipboardText = getClipboardText("");

                // The source dialog is offered only when there is something besides a file to
                // restore from: a stored last backup or clipboard text that passes the sentinel
                // check; otherwise the document picker opens directly.
                if (backupRestore.isLastBackupAvailable() || (clipboardText != null && BackupRestore
                        .checkSentinels(clipboardText.toString()))) {
                    new DialogRestoreSource().setListener(new DialogRestoreSource.ListenerAdapter() {
                        @Override
                        public void onUseClipboardBackup() {
                            backupData = getClipboardText("");
                            proceedToRestore();
                        }

                        @Override
                        public void onUseLastBackup() {
                            new IoAsyncTask<Void, Void, String>() {
                                @Override
                                protected String doInBackground2(Void[] params) throws IOException {
                                    return backupRestore.getLastBackup();
                                }

                                @Override
                                protected void onPostExecute2(String s) {
                                    if (destroyed) {
                                        return;
                                    }

                                    backupData = s;
                                    proceedToRestore();
                                }
                            }.execute();
                        }

                        @Override
                        public void onKickOffBackupPicker() {
                            kickOffRestorePicker();
                        }
                    }).show(getSupportFragmentManager());
                } else {
                    kickOffRestorePicker();
                }
            }

            @Override
            public void onSetPassword() {
                // With a password already set, the user must first enter it and onPasswordEntered
                // passes it on as the old password; without one, an empty byte array is sent as
                // the old password.
                if (NotepadPro.isPasswordSet(uiThreadProps)) {
                    new DialogPassword().setListener(new DialogPassword.ListenerAdapter() {
                        @Override
                        public void onPassword(byte[] password) {
                            MainActivity.this.onPasswordEntered(false, password);
                        }
                    }).show(getSupportFragmentManager());
                } else {
                    openSetPassword(Utils.EMPTY_BYTES);
                }
            }

            @Override
            public void onSetAppTheme(int appTheme) {
                setAppTheme(appTheme);
            }

            @Override
            public void onSetFontSize(int fontSize) {
                setFontSize(fontSize);
            }
        }).show(getSupportFragmentManager());
    }

    /**
     * Overridable hook for the page menu button; here it only opens the options menu.
     */
    protected void onMenuButtonClicked(View v) {
        openOptionsMenu();
    }

    /**
     * Reads the undo catalog (page number to entry time) and shows the undo button with the
     * seconds left, or hides it. Remaining seconds are (UNDO_TTL_MILLIS minus the entry's age) in
     * seconds: with a TTL of 60,000 ms and an entry 45 s old, the progress is 15; with an entry 70
     * s old the result is negative, so the entry is deleted and the button hidden.
     */
    private void checkUndoState(final int pageNo, final ImageButton btnUndo) {
        undo.getUndoCatalog(new UiCallbackAdapter<Map<Integer, Long>>(this) {
            @Override
            public void onSuccess2(Map<Integer, Long> catalog) {
                // The callback arrives later, when the page view may already have been recycled;
                // it is dropped then.
                if (!Utils.isViewAttached(btnUndo)) {
                    return;
                }

                Long undoTime = catalog.get(pageNo);

                if (undoTime != null) {
                    long secondsDiff = TimeUnit.MILLISECONDS.toSeconds(Undo.UNDO_TTL_MILLIS
                            - (System.currentTimeMillis() - undoTime));

                    if (secondsDiff < 0) {
                        new DeleteUndoTask(undo).execute(pageNo);

                        setUndoVisibility(btnUndo, View.INVISIBLE);
                    } else {
                        setUndoVisibility(btnUndo, View.VISIBLE);

                        ((UndoDrawable) btnUndo.getDrawable()).setProgress((int) secondsDiff);
                        btnUndo.invalidate();
                    }
                } else {
                    setUndoVisibility(btnUndo, View.INVISIBLE);
                }
            }

            @Override
            public void onFailure2(Throwable e) {
                setUndoVisibility(btnUndo, View.INVISIBLE);
            }
        });
    }

    /**
     * Overridable so layouts can measure the screen differently; isKeyboardOpen compares the pager
     * height against it.
     */
    protected int getScreenHeight() {
        return getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            // Request code 1 is ContentsActivity, which returns the chosen page as a 1-based
            // result code; a result of 3 selects pager item 2 with animation, and 0 or less leaves
            // the page alone.
            case 1:
                if (resultCode > 0) {
                    viewPager.setCurrentItem(resultCode - 1, true);
                }

                break;
            // Request code 2 is SetPasswordActivity; both the old and the new password arrays must
            // come back or nothing is changed.
            case 2: {
                if (resultCode < 0 || data == null) {
                    break;
                }

                final byte[] oldPassword = data.getByteArrayExtra(SetPasswordActivity.EXTRA_OLD_PASSWORD);
                final byte[] newPassword = data.getByteArrayExtra(SetPasswordActivity.EXTRA_PASSWORD);

                if (newPassword == null || oldPassword == null) {
                    Toast.makeText(this, "Something went wrong. Failed to set password.", Toast.LENGTH_LONG)
                            .show();
                    break;
                }

                boolean modified = data.getBooleanExtra(SetPasswordActivity.EXTRA_MODIFIED, false);
                String hintStr = data.getStringExtra(SetPasswordActivity.EXTRA_PASSWORD_HINT);

                // The hint is stored even when the password itself did not change.
                uiThreadProps.setUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT, hintStr);
                updatePasswordHints();

                if (modified) {
                    // NotepadPro.setPassword runs in the background with both passwords; on
                    // success the new one is cached for undo, and on either outcome both arrays
                    // are filled with zeros.
                    new IoAsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground2(Void... params) throws IOException {
                            NotepadPro.setPassword(uiThreadProps, pageStorage, oldPassword, newPassword);
                            return null;
                        }

                        @Override
                        protected void onPostExecute2(Void v) {
                            dataFragment.cachedPassword = Arrays.copyOf(newPassword, newPassword.length);

                            Arrays.fill(oldPassword, (byte) 0);
                            Arrays.fill(newPassword, (byte) 0);
                        }

                        @Override
                        protected void onFailure(Exception ex) {
                            log.error("Failed to update password", ex);

                            Arrays.fill(oldPassword, (byte) 0);
                            Arrays.fill(newPassword, (byte) 0);

                            Toast.makeText(MainActivity.this, "Failed to update password", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }.execute();
                }
                break;
            }
            // Request code 3 is the document picker opened by kickOffRestorePicker; the chosen URI
            // goes to restoreFromUri.
            case 3:
                if (data != null) {
                    final Uri uri = data.getData();

                    if (uri != null) {
                        restoreFromUri(uri);
                    }
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Entry point for backup text that comes from elsewhere, such as a picked file; it takes the
     * same path as the other restore sources.
     */
    @Override
    protected void restoreBackup(String backupData) {
        this.backupData = backupData;

        proceedToRestore();
    }

    /**
     * Validates backupData in the background and returns a pair: the first value is the backup
     * info when the user must choose append or replace, the second pairs a restored flag with an
     * error message id. An invalid backup gives (null, (false, id)); existing pages give (info,
     * (false, 0)) and open the details dialog; an empty store is restored directly in replace mode
     * and gives (null, (true, 0)).
     */
    private void proceedToRestore() {
        new AsyncTask<String, Void, Pair<Restorer.BackupInfo, Pair<Boolean, Integer>>>() {
            @Override
            protected Pair<Restorer.BackupInfo, Pair<Boolean, Integer>> doInBackground(final String... params) {
                try {
                    Restorer.BackupInfo backupInfo = backupRestore.validateAndReadBackupContents(params[0]);

                    if (backupInfo.errorMessageId != null) {
                        return Pair.create(null, Pair.create(false, backupInfo.errorMessageId));
                    }

                    if (pageStorage.getPageCount() != 0) {
                        return Pair.create(backupInfo, Pair.create(false, 0));
                    } else {
                        int errorMessageId = backupRestore.restore(params[0], true, null);

                        if (errorMessageId != 0) {
                            return Pair.create(null, Pair.create(false, errorMessageId));
                        }
                    }
                } catch (IOException e) {
                    log.error("Restore failed", e);

                    // Any IOException during validation or restore is reported as a bad backup
                    // format.
                    return Pair.create(null, Pair.create(false, R.string.bad_backup_format));
                }

                return Pair.create(null, Pair.create(true, 0));
            }

            @Override
            protected void onPostExecute(final Pair<Restorer.BackupInfo, Pair<Boolean, Integer>> result) {
                if (destroyed) {
                    return;
                }

                // A nonzero message id wins and is shown as a toast; a null info with the restored
                // flag set restarts the activity, and otherwise the details dialog follows.
                if (result.second.second != 0) {
                    Toast.makeText(MainActivity.this, result.second.second,
                            Toast.LENGTH_LONG).show();
                } else if (result.first == null) {
                    if (result.second.first) {
                        refreshAfterRestore();
                    }
                } else {
                    // Kept in the fragment so DialogRestoreContents and the page visitors below
                    // can read the backup's per-page contents and properties.
                    dataFragment.restoreContents = result.first.contents;
                    dataFragment.restoreMetadata = result.first.properties;

                    final DialogRestoreDetails dialogRestoreDetails = new DialogRestoreDetails();

                    dialogRestoreDetails.setListener(new DialogRestoreDetails.ListenerAdapter() {
                        @Override
                        public void onShowBackupContents() {
                            new DialogRestoreContents().show(getSupportFragmentManager());
                        }

                        @Override
                        public void onAppend() {
                            // A single locked page in the backup is enough to ask for the backup's
                            // password before appending.
                            boolean containsLockedPages = false;

                            for (String contents : dataFragment.restoreContents) {
                                if (NotepadPro.isPageLocked(contents)) {
                                    containsLockedPages = true;
                                    break;
                                }
                            }

                            if (containsLockedPages) {
                                new DialogRestorePassword().setListener(new DialogRestorePassword.ListenerAdapter() {
                                    @Override
                                    public void onPassword(byte[] password) {
                                        final byte[] password0 = Arrays.copyOf(password, password.length);

                                        // Locked pages are decrypted with the backup's own
                                        // properties and the entered password, then encrypted
                                        // again with the current properties, so appended pages
                                        // open with the current password; unlocked pages pass
                                        // through as they are. The password copy is wiped in
                                        // onDone.
                                        Restorer.PageVisitor pageVisitor = new Restorer.PageVisitor() {
                                            @Override
                                            public byte[] onPage(int index, byte[] data) throws IOException {
                                                if (!NotepadPro.isPageLocked(dataFragment.restoreContents.get(index))) {
                                                    return data;
                                                }

                                                String plainText = NotepadPro.decrypt(new PropertiesPropStoreWrapper
                                                                (dataFragment.restoreMetadata),
                                                        new String(data, Utils.CHARSET), password0);
                                                return NotepadPro.encrypt(uiThreadProps, plainText)
                                                        .getBytes(Utils.CHARSET);
                                            }

                                            @Override
                                            public void onDone() {
                                                Arrays.fill(password0, (byte) 0);
                                            }
                                        };

                                        performAppendRestore(pageVisitor);
                                    }

                                    @Override
                                    public void onSkip() {
                                        // Skipping drops every locked page from the backup by
                                        // returning null for it and appends only the unlocked
                                        // ones.
                                        Restorer.PageVisitor pageVisitor = new Restorer.PageVisitor() {
                                            @Override
                                            public byte[] onPage(int index, byte[] data) throws IOException {
                                                if (NotepadPro.isPageLocked(dataFragment.restoreContents.get(index))) {
                                                    return null;
                                                }

                                                return data;
                                            }

                                            @Override
                                            public void onDone() {
                                            }
                                        };

                                        performAppendRestore(pageVisitor);
                                    }

                                    @Override
                                    public void onDismissed() {
                                        // Dismissing the password dialog without a choice lets the
                                        // user press append or replace again.
                                        dialogRestoreDetails.enableAppendReplaceButtons();
                                    }
                                }).show(getSupportFragmentManager());
                            } else {
                                performAppendRestore(null);
                            }
                        }

                        // Disables the append and replace buttons while the restore runs, appends
                        // the backup through the visitor (null for none), then closes the dialog
                        // and either shows the error or restarts the activity.
                        public void performAppendRestore(final Restorer.PageVisitor pageVisitor) {
                            dialogRestoreDetails.disableAppendReplaceButtons();

                            new AsyncTask<Void, Void, Integer>() {
                                @Override
                                protected Integer doInBackground(Void... params) {
                                    try {
                                        return backupRestore.restore(backupData, false, pageVisitor);
                                    } catch (IOException ioe) {
                                        return R.string.bad_backup_format;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    if (destroyed) {
                                        return;
                                    }

                                    dialogRestoreDetails.dismiss();

                                    if (result != 0) {
                                        Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
                                    } else {
                                        refreshAfterRestore();
                                    }
                                }
                            }.execute();
                        }

                        @Override
                        public void onReplace() {
                            // Copies of the six password and key properties are taken before they
                            // are removed for the replacing restore; if the restore reports an
                            // error, pendingRestore writes the non-null copies back, so a failed
                            // replace leaves the password settings as they were.
                            final String passwd256 = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_256);
                            final String passwdSet = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_SET);
                            final String passwd = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD);
                            final String passwdHint = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT);
                            final String publicKey = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PUBLIC_KEY);
                            final String privateKey = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PRIVATE_KEY);

                            uiThreadProps.removeUiThreadProperty(NotepadPro.PROP_PASSWORD_256, NotepadPro.PROP_PASSWORD_SET,
                                    NotepadPro.PROP_PASSWORD, NotepadPro.PROP_PASSWORD_HINT, NotepadPro.PROP_PUBLIC_KEY,
                                    NotepadPro.PROP_PRIVATE_KEY);

                            final Runnable pendingRestore = new Runnable() {
                                @Override
                                public void run() {
                                    if (passwdSet != null) {
                                        uiThreadProps.setUiThreadProperty(NotepadPro.PROP_PASSWORD_SET, passwdSet);
                                    }

                                    if (passwd256 != null) {
                                        uiThreadProps.setUiThreadProperty(NotepadPro.PROP_PASSWORD_256, passwd256);
                                    }

                                    if (passwd != null) {
                                        uiThreadProps.setUiThreadProperty(NotepadPro.PROP_PASSWORD, passwd);
                                    }

                                    if (passwdHint != null) {
                                        uiThreadProps.setUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT, passwdHint);
                                    }

                                    if (publicKey != null) {
                                        uiThreadProps.setUiThreadProperty(NotepadPro.PROP_PUBLIC_KEY, publicKey);
                                    }

                                    if (privateKey != null) {
                                        uiThreadProps.setUiThreadProperty(NotepadPro.PROP_PRIVATE_KEY, privateKey);
                                    }
                                }
                            };

                            new AsyncTask<Void, Void, Integer>() {
                                @Override
                                protected Integer doInBackground(Void... params) {
                                    try {
                                        return backupRestore.restore(backupData, true, null);
                                    } catch (IOException ex) {
                                        return R.string.bad_backup_format;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    if (destroyed) {
                                        return;
                                    }

                                    dialogRestoreDetails.dismiss();

                                    if (result != 0) {
                                        Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();

                                        pendingRestore.run();
                                    } else {
                                        refreshAfterRestore();
                                    }
                                }
                            }.execute();
                        }
                    }).show(getSupportFragmentManager());
                }
            }
        }.execute(backupData);
    }

    /**
     * The picker is started only from API 19 on; on older versions nothing happens. Its result
     * arrives in onActivityResult with request code 3.
     */
    private void kickOffRestorePicker() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.setType("*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);

                startActivityForResult(i, 3);
            }
        } catch (Exception ex) {
            log.error("Failed to start open dialog", ex);
        }
    }

    /**
     * Rebuilds the screen from storage after a restore: the activity ends through
     * finishButDontSave and a new PlatformActivity is started.
     */
    private void refreshAfterRestore() {
        Intent intent = new Intent(MainActivity.this, PlatformActivity.class);
        finishButDontSave();
        startActivity(intent);
    }

    /**
     * Stores the theme, then restarts with SETTINGS_OPEN so onCreate applies the theme and reopens
     * the settings dialog.
     */
    private void setAppTheme(int appTheme) {
        setTheme(appTheme);

        Intent intent = new Intent(MainActivity.this, PlatformActivity.class);
        uiThreadProps.setUiThreadProperty(UiThreadProps.PROP_THEME, Integer.toString(appTheme));
        intent.putExtra("SETTINGS_OPEN", true);
        finishButDontSave();
        startActivity(intent);
    }

    /**
     * Same restart as for the theme; the new size is applied when initViewPagerItem sets each
     * editor's text size.
     */
    private void setFontSize(int fontSize) {
        Intent intent = new Intent(MainActivity.this, PlatformActivity.class);
        uiThreadProps.setUiThreadProperty(UiThreadProps.PROP_FONT_SIZE, Integer.toString(fontSize));
        intent.putExtra("SETTINGS_OPEN", true);
        finishButDontSave();
        startActivity(intent);
    }

    /**
     * Saves the text as a new unlocked page after the last stored one and returns the new page
     * count, or -1 when doSavePage returns null. On success the pager moves to the new page (count
     * 5 selects item 4) and the text is put into the primary page's editor, with the loading flag
     * cleared afterwards.
     */
    @Override
    protected void appendPage(String text) {
        new IoAsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground2(String... params) throws IOException {
                String text = params[0];

                Map<String, String> metadata = SmartMap.wrap(new HashMap<String, String>());
                metadata.put(NotepadPro.METADATA_LOCKED, "0");

                int newAppendedPageNo = pageStorage.getPageCount() + 1;
                if (doSavePage(newAppendedPageNo, text, metadata, false) == null) {
                    log.error("Failed to save page.");
                    return -1;
                }

                return pageStorage.getPageCount();
            }

            @Override
            protected void onPostExecute2(Integer pageCount) {
                if (destroyed) {
                    return;
                }

                if (pageCount >= 0) {
                    adapter.setPageCount(pageCount);

                    viewPager.setCurrentItem(pageCount - 1);

                    final View v = adapter.getPrimaryItem();

                    if (v != null) {
                        EditText et = (EditText) v.findViewById(R.id.edit_text);

                        if (et != null) {
                            final EditorTag tag = getEditorTag(et);

                            try {
                                setTextSizeSafe(text, et);
                            } finally {
                                tag.setLoading(false);
                            }
                        }
                    }
                }
            }
        }.execute(text);
    }

    /**
     * With unlock true (from DialogPasswordUnlock), clears the lock flag on the current page,
     * swaps the password form for the editor, switches the button to the lock icon and saves the
     * page unlocked. With unlock false (from the settings password check), the verified password
     * becomes the old password for SetPasswordActivity.
     */
    private void onPasswordEntered(boolean unlock, byte[] password) {
        if (unlock) {
            final View v = detectCurrentPage();

            if (v == null) {
                log.error("Failed to detect current page");
                return;
            }

            final View passwordLayout = v.findViewById(R.id.password_layout);
            final EditText passwordField = (EditText) v.findViewById(R.id.password);
            final View btnLockUnlock = v.findViewById(R.id.btn_lock_unlock);

            final EditText editText = (EditText) v.findViewById(R.id.edit_text);
            final EditorTag editorTag = getEditorTag(editText);
            // Captured before the form is hidden, since it decides below whether the text still
            // has to be loaded.
            final boolean textHidden = passwordLayout.getVisibility() == View.VISIBLE;

            passwordLayout.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);

            passwordField.setText("");

            editorTag.metadata.put(NotepadPro.METADATA_LOCKED, "0");

            if (btnLockUnlock instanceof Button) {
                Button button = (Button) btnLockUnlock;

                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_white, 0, 0, 0);
                button.setText(R.string.lock);
            } else {
                ((ImageButton) btnLockUnlock).setImageResource(R.drawable.lock_white);
            }

            updatePageHint(v);
            if (textHidden) {
                // a page shown locked may not hold its text (never loaded after a restart): load it, then save it unlocked
                loadAndRevealPageText((Integer) v.getTag(), editText, password, v);
            } else {
                savePage(v, true);
            }
        } else {
            openSetPassword(Arrays.copyOf(password, password.length));
        }
    }

    /**
     * Page views are tagged with 1-based page numbers while getCurrentItem is 0-based, so item 2
     * matches the child tagged 3. Returns null when no attached child carries that tag.
     */
    private View detectCurrentPage() {
        View v = null;

        for (int i = viewPager.getChildCount() - 1; i >= 0; i--) {
            View v0 = viewPager.getChildAt(i);

            if (Integer.valueOf(viewPager.getCurrentItem() + 1).equals(viewPager.getChildAt(i).getTag())) {
                v = v0;
                break;
            }
        }

        return v;
    }

    /**
     * Starts SetPasswordActivity with the current hint and the old password; its result comes back
     * as request code 2.
     */
    private void openSetPassword(byte[] oldPassword) {
        Intent i = new Intent(MainActivity.this, SetPasswordActivity.class);
        i.putExtra(SetPasswordActivity.EXTRA_PASSWORD_HINT, uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT));
        i.putExtra(SetPasswordActivity.EXTRA_OLD_PASSWORD, oldPassword);
        startActivityForResult(i, 2);
    }

    /**
     * Shared by every page's contents button; ContentsActivity's result comes back as request code
     * 1.
     */
    private View.OnClickListener onContentsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            startActivityForResult(new Intent(MainActivity.this,
                    ContentsActivity.class), 1);
        }
    };

    /**
     * A page counts as unlocked when its password form is GONE.
     */
    protected boolean isSelectedPageUnlocked() {
        return detectCurrentPage().findViewById(R.id.password_layout).getVisibility() == View.GONE;
    }

    /**
     * Edits wait one second, so quick typing collapses into one save; savePageNow still posts the
     * save but without a delay.
     */
    private void savePage(View v, boolean suppressUndo) {
        savePage(v, suppressUndo, 1000);
    }

    private void savePageNow(View v, boolean suppressUndo) {
        savePage(v, suppressUndo, 0);
    }

    /**
     * Bumps the page's version counter, then posts a save that runs only if no newer call has
     * bumped it again. For example, three quick keystrokes set versions 5, 6 and 7; the first two
     * runnables see 7 and return, and only the third saves. SparseIntArray.get returns 0 for a
     * page with no entry, so the first save gets version 1.
     */
    private void savePage(final View v, final boolean suppressUndo, final long delay) {
        final EditText editText = (EditText) v.findViewById(R.id.edit_text);
        final ImageButton btnUndo = (ImageButton) v.findViewById(R.id.btn_undo);
        final String text = editText.getText().toString();
        final int pageNo = (Integer) v.getTag();

        final EditorTag tag = getEditorTag(editText);

        if (tag.isLoading()) {
            // never save while the page content is still being loaded
            return;
        }

        final int currentVersion = versionCounters.get(pageNo) + 1;
        versionCounters.put(pageNo, currentVersion);

        final Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                // a newer edit supersedes this save
                if (versionCounters.get(pageNo) != currentVersion) {
                    return;
                }

                // Emptying the last stored page while it is shown hides the soft keyboard.
                if (text.length() == 0 && v.equals(adapter.getPrimaryItem()) && pageNo == adapter.getPageCount() &&
                        adapter.getPageCount() > 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }

                // Copied so the background save sees the metadata as it was when the save was
                // posted.
                final Map<String, String> metadata = SmartMap.copyAndWrap(tag.getMetadata());

                new IoAsyncTask<Void, Void, PageSaveResult>() {
                    @Override
                    protected PageSaveResult doInBackground2(Void... params) throws IOException {
                        // Typing one of two fixed strings that is not already the stored text
                        // triggers, after saving, either dumpAndSendDebugInfo or runPerfTest.
                        boolean dump = "310307651".equals(text) && !"310307651".equals(pageStorage.loadPageText
                                (pageNo));
                        boolean perfTest = "303769376".equals(text) && !"303769376".equals(pageStorage.loadPageText
                                (pageNo));

                        if (doSavePage(pageNo, text, metadata, suppressUndo) == null) {
                            log.error("Failed to save page.");
                            return new PageSaveResult(-1, false, false);
                        }

                        return new PageSaveResult(pageStorage.getPageCount(), dump, perfTest);
                    }

                    @Override
                    protected void onPostExecute2(PageSaveResult pageSaveResult) {
                        if (destroyed) {
                            return;
                        }

                        // The undo button is refreshed after every save, since a save without
                        // suppressUndo creates a new undo entry.
                        checkUndoState(pageNo, btnUndo);

                        if (pageSaveResult.pageCount >= 0) {
                            adapter.setPageCount(pageSaveResult.pageCount);
                        }

                        if (pageSaveResult.dump) {
                            dumpAndSendDebugInfo();
                        }

                        if (pageSaveResult.perfTest) {
                            runPerfTest();
                        }
                    }
                }.execute();
            }
        };

        if (delay > 0) {
            v.postDelayed(saveTask, delay);
        } else {
            v.post(saveTask);
        }
    }

    /**
     * Replaces the current page's text with timing results from four chained tasks. Each task is
     * given the chain in its constructor and is not held in a variable, so chain.run() at the end
     * is what starts them, and done writes one "name: result" line per result.
     */
    private void runPerfTest() {
        final EditText editText = (EditText) detectCurrentPage()
                .findViewById(R.id.edit_text);
        final int pageNo = viewPager.getCurrentItem() + 1;

        editText.setText("Running performance test...");

        AsyncTaskChain chain = new AsyncTaskChain() {
            @Override
            protected void done() {
                StringBuilder sb = new StringBuilder();

                for (Pair<String, ?> result : results) {
                    sb.append(result.first);
                    sb.append(": ");
                    sb.append(result.second);
                    sb.append("\n");
                }

                editText.setText(sb.toString());
            }
        };

        new ChainedRepetitionsCalculatorAsyncTask(chain, "Save page 100 chars") {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                StringBuilder sb = new StringBuilder("Running " + name + "\n");

                Random r = new Random();

                // Appends the decimal digits of random integers from 33 to 127 until the builder
                // reaches 100 characters, including the "Running" header.
                while (sb.length() < 100) {
                    sb.append(33 + r.nextInt(127 - 32));
                }

                editText.setText(sb.toString());
            }

            @Override
            protected void doRep() {
                // Saves through pageStorage directly, without doSavePage's metadata or encryption,
                // so only the raw save is timed.
                pageStorage.savePage(pageNo, editText.getText().toString());
            }
        };

        new ChainedRepetitionsCalculatorAsyncTask(chain, "Save page 1000 chars") {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                StringBuilder sb = new StringBuilder("Running " + name + "\n");

                Random r = new Random();

                while (sb.length() < 1000) {
                    sb.append(33 + r.nextInt(127 - 32));
                }

                editText.setText(sb.toString());
            }

            @Override
            protected void doRep() {
                pageStorage.savePage(pageNo, editText.getText().toString());
            }
        };

        new ChainedRepetitionsCalculatorAsyncTask(chain, "Save page 1000 chars with spaces") {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                StringBuilder sb = new StringBuilder("Running " + name + "\n");

                Random r = new Random();

                while (sb.length() < 1000) {
                    // About one step in ten appends a space instead of a number, giving the text
                    // word breaks.
                    if (r.nextInt(10) == 0) {
                        sb.append(' ');
                    } else {
                        sb.append(33 + r.nextInt(127 - 32));
                    }
                }

                editText.setText(sb.toString());
            }

            @Override
            protected void doRep() {
                pageStorage.savePage(pageNo, editText.getText().toString());
            }
        };

        new ChainedRepetitionsCalculatorAsyncTask(chain, "Save page 1000 chars with spaces encrypted") {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                StringBuilder sb = new StringBuilder("Running " + name + "\n");

                Random r = new Random();

                while (sb.length() < 1000) {
                    if (r.nextInt(10) == 0) {
                        sb.append(' ');
                    } else {
                        sb.append(33 + r.nextInt(127 - 32));
                    }
                }

                editText.setText(sb.toString());
            }

            @Override
            protected void doRep() throws IOException {
                // The timed step here includes Encryption.encryptBasic on each save.
                pageStorage.savePage(pageNo, Encryption.encryptBasic(editText.getText().toString()));
            }
        };

        chain.run();
    }

    /**
     * Writes a page with metadata derived from the text: setLockedStatus receives the lock flag
     * and the text's first line, METADATA_LENGTH records the plain-text length, and a locked
     * page's content is encrypted before it is stored. Callers treat a null return from savePage
     * as a failed save.
     */
    private Boolean doSavePage(int pageNo, String text, Map<String, String> metadata, boolean suppressUndo) throws IOException {
        final boolean locked = NotepadPro.isPageLocked(metadata);

        NotepadPro.setLockedStatus(metadata, locked, Utils.getFirstLine(text));
        metadata.put(PageStorage.METADATA_LENGTH, Integer.toString(text.length()));

        String pageContent = locked ? NotepadPro.encrypt(uiThreadProps, text) : text;

        return pageStorage.savePage(pageNo, pageContent, metadata, suppressUndo);
    }

    /**
     * Creates the tag on first use, not loading and with an empty metadata map, so callers never
     * get null.
     */
    public EditorTag getEditorTag(EditText editText) {
        Object tag = editText.getTag();

        if (!(tag instanceof EditorTag)) {
            tag = new EditorTag(false, SmartMap.wrap(new HashMap<String, String>()));
            editText.setTag(tag);
        }

        return (EditorTag) tag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_item_send_sms:
                sendPageAsTextMessage();
                return true;
            case R.id.menu_item_send_mail:
                sendPageAsEmail();
                return true;
            case R.id.menu_item_share:
                sharePage();
                return true;

            case R.id.menu_item_settings:
                showSettingsDialog();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Only the three known styles pass through; any other stored id, from an old setting or a bad
     * value, becomes the light style.
     */
    private int normalizeThemeId(int theme) {
        switch (theme) {
            case R.style.notepadpro_dark:
            case R.style.notepadpro_gray:
            case R.style.notepadpro_light:
                return theme;
        }

        return R.style.notepadpro_light;
    }

    /**
     * Empty hooks that a subclass may override to adjust each page's editor and its scroll view.
     */
    protected void preparePageEditText(EditText editText) {
    }

    protected void setScrollViewResizeHook(View p, EditText editText) {
    }

    /**
     * Holds this screen's state across configuration changes; setRetainInstance keeps the same
     * fragment object while the activity is recreated.
     */
    public static class DataFragment extends Fragment {
        private int position;
        private String savedText;
        private String backupData;
        private SparseIntArray versionCounters;
        /**
         * Per-page contents and properties of a backup awaiting an append or replace choice; the
         * append visitors check each page's lock state here by index.
         */
        public List<String> restoreContents;
        public Properties restoreMetadata;
        private Map<String, String> savedMetadata;
        private boolean smoothScrollShown;
        private Uri simpleNotepadImportUri;
        /**
         * True once onDestroy has filled the fragment; onCreate restores from it only then.
         */
        private boolean trueInstance;
        /**
         * The last password used to unlock a page, kept so undo can decrypt a restored locked
         * page; it is wiped when the selected page changes.
         */
        private byte[] cachedPassword;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        /**
         * Fills the array with zeros before dropping it, so the password bytes do not stay in
         * memory.
         */
        public void clearCachedPassword() {
            if (cachedPassword != null) {
                Arrays.fill(cachedPassword, (byte) 0);
                cachedPassword = null;
            }
        }
    }

    /**
     * Reuses detached page views where it can and binds each to a page in initViewPagerItem;
     * destroyItem stops the view's undo refresher and hands the view back for reuse.
     */
    private class MainPagerAdapter extends ParentPagerAdapter {
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View v = getRecyclable();

            if (v == null) {
                v = inflater.inflate(R.layout.page, null);
            }

            initViewPagerItem(position, v);

            // The current item is inserted at index 1 when other children exist, items after the
            // current one at the end and items before it at index 0.
            if (viewPager.getCurrentItem() == position) {
                if (container.getChildCount() > 0) {
                    container.addView(v, 1);
                } else {
                    container.addView(v, 0);
                }
            } else {
                if (viewPager.getCurrentItem() < position) {
                    container.addView(v, container.getChildCount());
                } else {
                    container.addView(v, 0);
                }
            }

            return v;
        }

        /**
         * Binds a page view to position + 1: sets the tag, font size, password handling, text or
         * lock state, page hint, scrolling, autosave, undo and menu. Recycled views come through
         * here too, so every listener is reset.
         */
        @Override
        public void initViewPagerItem(int position, View v) {
            final int pageNo = position + 1;

            v.setTag(pageNo);

            final EditText editText = (EditText) v.findViewById(R.id.edit_text);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.getActiveFontSize(uiThreadProps));

            preparePageEditText(editText);

            final View passwordLayout = v.findViewById(R.id.password_layout);
            final View ok = v.findViewById(R.id.ok);
            final EditText password = (EditText) v.findViewById(R.id.password);
            final TextView hint = (TextView) v.findViewById(R.id.password_hint);
            final View btnLockUnlock = v.findViewById(R.id.btn_lock_unlock);

            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Pressing done on the keyboard in the password field acts like pressing OK.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ok.performClick();
                        return true;
                    }

                    return false;
                }
            });

            // Locking sets the flag to "1", switches the controls and saves at once, so the stored
            // text is encrypted right away. Unlocking first asks for the password.
            final OnClickListener onLockUnlockClickListener = new OnClickListener() {
                @Override
                public void onClick(View t0) {
                    final EditorTag editorTag = getEditorTag(editText);

                    if (!NotepadPro.isPageLocked(editorTag.metadata)) {
                        editorTag.metadata.put(NotepadPro.METADATA_LOCKED, "1");

                        updatePageLockControls(v, passwordLayout, password, editText, hint, btnLockUnlock, editorTag);
                        savePageNow(v, true);
                    } else {
                        new DialogPasswordUnlock().setListener(new DialogPasswordUnlock.ListenerAdapter() {
                            @Override
                            public void onPasswordEntered(byte[] password) {
                                MainActivity.this.onPasswordEntered(true, password);
                            }
                        }).show(getSupportFragmentManager());
                    }
                }
            };

            btnLockUnlock.setOnClickListener(onLockUnlockClickListener);

            final String hintStr = uiThreadProps.getUiThreadProperty(NotepadPro.PROP_PASSWORD_HINT);

            if (hintStr == null || hintStr.length() == 0) {
                hint.setVisibility(View.GONE);
            } else {
                hint.setText(hintStr);
                hint.setVisibility(View.VISIBLE);
            }

            // After a recreation the page at the saved position takes the in-memory text and
            // metadata instead of reloading them; clearing savedText makes this happen once.
            if (position == savedPosition && savedText != null) {
                setTextSizeSafe(savedText, editText);

                final EditorTag editorTag = getEditorTag(editText);

                editorTag.setMetadata(savedMetadata);

                updatePageLockControls(v, passwordLayout, password, editText, hint, btnLockUnlock, editorTag);

                savedText = null;
            } else {
                // Loads metadata first and reads the text only for unlocked pages, so ciphertext
                // is never put into the editor. The loading flag is set until the result is
                // applied, which keeps the TextWatcher from saving the loaded text back.
                final EditorTag editorTag = getEditorTag(editText);

                editorTag.setLoading(true);

                new IoAsyncTask<Void, Void, Pair<String, ? extends Map<String, String>>>() {
                    @Override
                    protected Pair<String, ? extends Map<String, String>> doInBackground2(Void... params) throws IOException {
                        Map<String, String> metadata = pageStorage.loadPageMetadata(pageNo);

                        return Pair.create(NotepadPro.isPageLocked(metadata) ? null
                                : pageStorage.loadPageText(pageNo), metadata);
                    }

                    @Override
                    protected void onPostExecute2(Pair<String, ? extends Map<String, String>> result) {
                        if (destroyed) {
                            return;
                        }

                        try {
                            if (result.first != null) {
                                setTextSizeSafe(result.first, editText);
                            }

                            editorTag.setMetadata(result.second);

                            updatePageLockControls(v, passwordLayout, password, editText, hint, btnLockUnlock, editorTag);
                        } finally {
                            editorTag.setLoading(false);
                        }
                    }
                }.execute();
            }

            updatePageHint(v);

            v.findViewById(R.id.btn_contents).setOnClickListener(onContentsButtonClickListener);

            final MagnetScrollView scrollView = (MagnetScrollView) v.findViewById(R.id.scroll_view);
            setScrollViewResizeHook(scrollView, editText);

            // Only the first page view animates the scroll to its overflow; later ones jump there
            // directly.
            if (smoothScrollShown) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getHeightOverflow());
                    }
                });
            } else {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, scrollView.getHeightOverflow());
                    }
                });
                smoothScrollShown = true;
            }

            // A recycled view keeps its EditText and tag, so the watcher stored in the tag must be
            // removed; otherwise an old watcher would keep saving through the view and page number
            // of its earlier binding.
            editText.removeTextChangedListener(getEditorTag(editText).textWatcher);
            editText.addTextChangedListener(getEditorTag(editText).textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final EditorTag tag = getEditorTag(editText);

                    if (!tag.isLoading()) {
                        savePage(v, false);
                    }

                    // A change in line count makes the scroll view lay out again; the tag starts
                    // at -1, so the first change always does.
                    if (editText.getLineCount() != tag.lineCount) {
                        tag.lineCount = editText.getLineCount();

                        scrollView.requestLayout();
                    }
                }
            });

            final ImageButton btnUndo = (ImageButton) v.findViewById(R.id.btn_undo);

            // The drawable is sized to the undo lifetime in seconds, and checkUndoState sets its
            // progress to the seconds left.
            btnUndo.setImageDrawable(new UndoDrawable(MainActivity.this,
                    (int) TimeUnit.MILLISECONDS.toSeconds(Undo.UNDO_TTL_MILLIS)));

            btnUndo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View t) {
                    // Undo reads the newest undo entry, writes it back as the page without a new
                    // undo entry, and decrypts it only when it is locked, a cached password exists
                    // and the page is currently shown unlocked. Otherwise the text comes back as
                    // null and the page is shown behind its password form.
                    final byte[] password0 = Utils.byteCopy(dataFragment.cachedPassword);

                    new IoAsyncTask<Integer, Void, UndoResult>() {
                        @Override
                        protected UndoResult doInBackground2(Integer... params) throws IOException {
                            try {
                                PageData pageData = undo.undo(params[0]);

                                pageStorage.savePage(pageNo, pageData.text, pageData.metadata, true);

                                boolean locked = NotepadPro.isPageLocked(pageData.metadata);

                                if (!locked || password0 != null) {
                                    String text = locked ? passwordLayout.getVisibility() == View.VISIBLE ? null :
                                            NotepadPro
                                                    .decrypt(
                                                            uiThreadProps, pageData.text, password0) :
                                            pageData.text;

                                    return new UndoResult(pageData, text, pageStorage.getPageCount());
                                } else {
                                    return new UndoResult(pageData, null, pageStorage.getPageCount());
                                }
                            } catch (IOException ex) {
                                log.error("Failed to undo", ex);
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute2(UndoResult undoResult) {
                            // The password copy is wiped on success and in onFailure.
                            if (password0 != null) {
                                Arrays.fill(password0, (byte) 0);
                            }

                            if (destroyed) {
                                return;
                            }

                            // Bumping the version counter discards any autosave still pending from
                            // before the undo, so it cannot overwrite the restored text.
                            versionCounters.put(pageNo, versionCounters.get(pageNo, 0) + 1);

                            if (undoResult != null) {
                                final EditorTag tag = getEditorTag(editText);

                                tag.setLoading(true);

                                // The page keeps the lock flag it has now rather than the one
                                // stored with the undo entry.
                                undoResult.pageData.metadata.put(NotepadPro.METADATA_LOCKED,
                                        tag.metadata.get(NotepadPro.METADATA_LOCKED));
                                tag.metadata = undoResult.pageData.metadata;

                                try {
                                    if (undoResult.pageText != null) {
                                        setTextSizeSafe(undoResult.pageText, editText);
                                    } else {
                                        editText.setText("");

                                        passwordLayout.setVisibility(View.VISIBLE);
                                        editText.setVisibility(View.GONE);
                                    }
                                } finally {
                                    tag.setLoading(false);
                                }

                                setUndoVisibility(btnUndo, View.INVISIBLE);

                                new DeleteUndoTask(undo).execute(pageNo);

                                adapter.setPageCount(undoResult.pageCount);
                            }
                        }

                        @Override
                        protected void onFailure(Exception ex) {
                            if (password0 != null) {
                                Arrays.fill(password0, (byte) 0);
                            }

                            super.onFailure(ex);
                        }
                    }.execute(pageNo);
                }
            });

            // Re-checks the undo state every second by posting itself again. It stops once the
            // button's tag no longer points to this runnable, which happens when the view is bound
            // again; destroyItem also removes it.
            Runnable undoStateRefresher = new Runnable() {
                @Override
                public void run() {
                    // stop refreshing once the view has been recycled
                    if (btnUndo.getTag() != this) {
                        return;
                    }

                    checkUndoState(pageNo, btnUndo);

                    btnUndo.postDelayed(this, 1000);
                }
            };

            btnUndo.post(undoStateRefresher);
            btnUndo.setTag(undoStateRefresher);

            ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // The password is checked off the UI thread and its bytes wiped by
                    // checkAndWipePasswordAsync; on success the editor stays invisible until
                    // loadAndRevealPageText has filled it.
                    NotepadPro.checkAndWipePasswordAsync(uiThreadProps, clickedView, Utils.getCharSequenceBytes
                            (password.getText()), MainActivity.this, passwordLayout, new NotepadPro.CorrectPasswordHandler() {
                        @Override
                        public void onPassword(byte[] passwordBytes) {
                            passwordLayout.setVisibility(View.GONE);
                            editText.setVisibility(View.INVISIBLE);
                            password.setText("");

                            loadAndRevealPageText(pageNo, editText, passwordBytes, null);
                        }
                    });
                }
            });

            final View btnMenu = v.findViewById(R.id.btn_menu);

            btnMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    onMenuButtonClicked(btnMenu);
                }
            });
        }

        /**
         * Besides removing the view, cancels its pending undo refresher, whose runnable is kept in
         * the undo button's tag, before the view is recycled.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            log.debug("Destroy item: {} {} {}", container, position, object);

            View v = (View) object;
            container.removeView(v);

            View btnUndo = v.findViewById(R.id.btn_undo);

            btnUndo.removeCallbacks((Runnable) btnUndo.getTag());

            addRecyclable(v);
        }

        /**
         * Shrinking resets the adapter on the pager, which drops views for pages that no longer
         * exist, and then restores the current item without animation. Growing updates the hint on
         * every attached page, because the total shown in each hint changed.
         */
        @Override
        public void setPageCount(int newCount) {
            if (newCount != pageCount) {
                int oldCount = pageCount;
                pageCount = newCount;

                notifyDataSetChanged();

                if (newCount < oldCount) {
                    int curItem = viewPager.getCurrentItem();

                    viewPager.setAdapter(this);
                    viewPager.setCurrentItem(curItem, false);
                } else {
                    notifyDataSetChanged();

                    for (int i = viewPager.getChildCount() - 1; i >= 0; i--) {
                        final View p = viewPager.getChildAt(i);
                        updatePageHint(p);
                    }
                }
            }
        }
    }

    /**
     * Per-editor state stored as the EditText's tag: the page metadata with its lock flag, the
     * loading flag that suppresses autosave, the last line count and the active TextWatcher.
     */
    public static class EditorTag {
        private Map<String, String> metadata;
        private boolean loading;
        private int lineCount;
        private TextWatcher textWatcher;

        EditorTag(boolean loading, Map<String, String> metadata) {
            this.loading = loading;
            this.metadata = metadata;

            lineCount = -1;
        }

        boolean isLoading() {
            return loading;
        }

        void setLoading(boolean loading) {
            this.loading = loading;
        }

        Map<String, String> getMetadata() {
            return metadata;
        }

        void setMetadata(Map<String, String> metadata) {
            this.metadata = metadata;
        }
    }

    /**
     * Result of an undo: the restored page data, its displayable text (null when the page must
     * stay behind the password form) and the page count afterwards.
     */
    private static class UndoResult {
        private final PageData pageData;
        private final String pageText;
        private final int pageCount;

        private UndoResult(PageData pageData, String pageText, int pageCount) {
            this.pageData = pageData;
            this.pageText = pageText;
            this.pageCount = pageCount;
        }
    }

    /**
     * Deletes a page's undo entry in the background; as a static class it holds no reference to
     * the activity, and a failure is only logged.
     */
    private static class DeleteUndoTask extends AsyncTask<Integer, Void, Void> {
        private final Undo undo;

        private DeleteUndoTask(Undo undo) {
            this.undo = undo;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                undo.deleteUndoEntry(params[0]);
            } catch (IOException ex) {
                log.error("Failed to delete undo page", ex);
            }

            return null;
        }
    }
}
