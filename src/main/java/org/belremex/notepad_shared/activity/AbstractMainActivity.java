/*
 * Shared base of the main screen. It handles the request that started the activity: a data URI is
 * read off the UI thread and passed to restoreBackup, and EXTRA_TEXT is passed to appendPage. The
 * current page's text, taken from the adapter's primary view, feeds the share, mail and SMS
 * choosers. AsyncTaskChain and ChainedRepetitionsCalculatorAsyncTask run timed measurements one
 * after another and collect their rates. ParentPagerAdapter keeps the page count, adds one extra
 * last item, and keeps a stack of views for reuse.
 */
package org.belremex.notepad_shared.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.belremex.notepad_shared.R;
import org.belremex.notepad_shared.api.IoAsyncTask;
import org.belremex.notepad_shared.api.NonSerialAccessException;
import org.belremex.notepad_shared.api.Pair;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.storage.BackupRestore;
import org.belremex.notepad_shared.storage.PageStorage;
import org.belremex.notepad_shared.storage.UiThreadProps;
import org.belremex.notepad_shared.storage.Undo;

/**
 * Base of the main screen: the page pager, sharing a page, restoring a backup given by URI, and
 * the import and restore requests that other activities start it with (EXTRA_TEXT, or the backup's
 * URI as data).
 */
public abstract class AbstractMainActivity extends LifeCycleActivity {
    private static final Log log = LogFactory.getLog(AbstractMainActivity.class);

    /**
     * Date format of the backup file name.
     */
    protected static final SimpleDateFormat DT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);

    @Inject
    protected PageStorage pageStorage;
    @Inject
    protected UiThreadProps uiThreadProps;
    @Inject
    protected Undo undo;
    @Inject
    protected BackupRestore backupRestore;

    protected ViewPager viewPager;
    protected ParentPagerAdapter adapter;
    protected SparseIntArray versionCounters = new SparseIntArray();
    /**
     * Set to true by finishButDontSave just before finish(); this class only writes it.
     */
    protected boolean skipSaveOnDestroy;

    /**
     * @return true where the platform's text selection bar already offers Share
     */
    public static boolean haveShareInContextMenu() {
        // M is API level 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    protected abstract void restoreBackup(String backupData);

    protected abstract void appendPage(String text);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        // The request is handled only on first creation, so recreating the activity with the same
        // intent does not append or restore a second time.
        if (savedInstanceState == null && intent != null) {
            // A data URI takes precedence: when one is present, any EXTRA_TEXT is ignored.
            if (intent.getData() != null) {
                restoreFromUri(intent.getData());
            } else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                appendPage(intent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
    }

    protected void finishButDontSave() {
        skipSaveOnDestroy = true;
        finish();
    }

    /**
     * Reads the document's text and restores it as a backup.
     */
    protected void restoreFromUri(final Uri uri) {
        // The read runs in the background. Both callbacks check destroyed, so no restore and no
        // toast happen once the activity is gone.
        new IoAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground2(Void... params) throws IOException {
                InputStream in = getContentResolver().openInputStream(uri);
                try {
                    return Utils.readIntoString(in);
                } finally {
                    // The stream is closed on both paths, including when the read throws.
                    Utils.closeQuietly(in);
                }
            }

            @Override
            protected void onPostExecute2(String backupData) {
                if (!destroyed) {
                    restoreBackup(backupData);
                }
            }

            @Override
            protected void onFailure(Exception ex) {
                super.onFailure(ex);
                if (!destroyed) {
                    Toast.makeText(AbstractMainActivity.this, R.string.bad_backup_format, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private String getCurrentPageText() {
        View page = adapter.getPrimaryItem();
        // Before the pager has set a primary view there is no page, and the empty string is used.
        return page == null ? "" : ((EditText) page.findViewById(R.id.edit_text)).getText().toString();
    }

    protected void sharePage() {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getCurrentPageText());
        startActivity(Intent.createChooser(i, getString(R.string.menu_share)));
    }

    protected void sendPageAsEmail() {
        String text = getCurrentPageText();
        // The mail subject is the page's first line, as Utils.getFirstLine picks it, and the body
        // is the whole page.
        sendMail(Utils.getFirstLine(text), text);
    }

    protected void sendPageAsTextMessage() {
        // The smsto: URI has no number, so the user picks the recipient in the SMS app. The text
        // goes in the sms_body extra.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", getCurrentPageText());
        startActivity(Intent.createChooser(i, getString(R.string.menu_send_sms)));
    }

    private void sendMail(String subject, String text) {
        // The message/rfc822 type limits the chooser to apps that handle mail.
        Intent i = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, getString(R.string.menu_send_mail)));
    }

    /**
     * Puts the text into the editor.
     */
    protected void setTextSizeSafe(String text, EditText editText) {
        editText.setText(text);
    }

    protected void setUndoVisibility(ImageButton btnUndo, int visibility) {
        // The visibility is set only when it changes.
        if (btnUndo.getVisibility() != visibility) {
            btnUndo.setVisibility(visibility);
        }
    }

    /**
     * The contents screen moved pages: the pager loads its pages again.
     */
    protected void onPagesReordered() {
        // The index is saved first, because setting the adapter again drops the current page views
        // and makes the pager load its pages again.
        int current = viewPager.getCurrentItem();
        viewPager.setAdapter(adapter);
        // The pager returns to the same index without a scroll animation.
        viewPager.setCurrentItem(current, false);
    }

    protected void dumpAndSendDebugInfo() {
        new IoAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground2(Void... params) throws IOException {
                try {
                    // The checked exceptions are wrapped in IOException so that they take the same
                    // failure path as a failed read.
                    return pageStorage.dumpDebugInfo();
                } catch (NonSerialAccessException | NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
            }

            @Override
            protected void onPostExecute2(String report) {
                if (!destroyed) {
                    sendMail(getString(R.string.debug_info), report);
                }
            }
        }.execute();
    }

    /**
     * Holds a page count and two flags. The shown code only defines it.
     */
    protected static class PageSaveResult {
        public final int pageCount;
        public final boolean dump;
        public final boolean perfTest;

        public PageSaveResult(int pageCount, boolean dump, boolean perfTest) {
            this.pageCount = pageCount;
            this.dump = dump;
            this.perfTest = perfTest;
        }
    }

    /**
     * Runs its tasks one after another, then done().
     */
    protected abstract static class AsyncTaskChain {
        /**
         * Entries are (task name, formatted rate), added in the order the tasks finish, which is
         * the order they run.
         */
        protected final List<Pair<String, ?>> results = new ArrayList<Pair<String, ?>>();
        private final List<ChainedRepetitionsCalculatorAsyncTask> tasks = new ArrayList<ChainedRepetitionsCalculatorAsyncTask>();
        /**
         * Index of the next task to start.
         */
        private int next;

        public void run() {
            if (next < tasks.size()) {
                // Each task's onPostExecute calls run() again, so only one task runs at a time.
                // With two tasks: run starts task 0; its result calls run, which starts task 1;
                // its result calls run, which calls done(). Once every task has run, a further
                // call reaches done() again, because next stays at the size of the list.
                tasks.get(next++).execute();
            } else {
                done();
            }
        }

        protected abstract void done();
    }

    /**
     * Repeats doRep() in the background for a bounded time and adds (name, repetitions per
     * second) to the chain's results.
     */
    protected abstract static class ChainedRepetitionsCalculatorAsyncTask extends AsyncTask<Void, Void, Double> {
        private static final long DURATION_NANOS = 1000000000L;

        protected final String name;
        private final AsyncTaskChain chain;

        public ChainedRepetitionsCalculatorAsyncTask(AsyncTaskChain chain, String name) {
            this.chain = chain;
            this.name = name;
            // Constructing a task adds it to its chain, so tasks run in the order they were
            // created.
            chain.tasks.add(this);
        }

        protected abstract void doRep() throws IOException;

        @Override
        protected Double doInBackground(Void... params) {
            long start = System.nanoTime();
            int repetitions = 0;
            try {
                // Runs for one second of wall time. The last doRep can end after that second,
                // which the elapsed time in the rate takes into account.
                while (System.nanoTime() - start < DURATION_NANOS) {
                    doRep();
                    repetitions++;
                }
            } catch (IOException e) {
                // A failing repetition ends the loop early. The rate still counts the repetitions
                // done up to then.
                log.error("Repetition of {} failed", name, e);
            }
            // The rate is repetitions per elapsed second. For example, 250 repetitions in
            // 1,250,000,000 ns gives 250 * 1e9 / 1.25e9 = 200.0.
            return repetitions * 1e9 / (System.nanoTime() - start);
        }

        @Override
        protected void onPostExecute(Double rate) {
            // Stored as text with one decimal, for example "200.0/s". The next task is then
            // started, or done() is called.
            chain.results.add(Pair.create(name, String.format(Locale.US, "%.1f/s", rate)));
            chain.run();
        }
    }

    /**
     * One view per page plus the empty next page; views of destroyed items are kept for reuse.
     */
    protected abstract class ParentPagerAdapter extends PagerAdapter {
        protected final LayoutInflater inflater = getLayoutInflater();
        protected int pageCount;
        private final List<View> recyclables = new ArrayList<View>();
        private View primaryItem;

        public int getPageCount() {
            return pageCount;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The pager shows one item more than pageCount; that extra item is the last one.
            return pageCount + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each pager item object is its view itself.
            return view == object;
        }

        /**
         * The count goes into the pager's saved state, so that a recreated pager can go back to
         * its page before the count is loaded again.
         */
        @Override
        public Parcelable saveState() {
            Bundle state = new Bundle();
            state.putInt("pageCount", pageCount);
            return state;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state instanceof Bundle) {
                // Any other type of state is ignored, and the count stays unchanged.
                pageCount = ((Bundle) state).getInt("pageCount");
                notifyDataSetChanged();
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the view the pager currently treats as primary; getCurrentPageText reads its
            // edit_text.
            primaryItem = (View) object;
        }

        public View getPrimaryItem() {
            return primaryItem;
        }

        protected View getRecyclable() {
            // Returns the most recently added view, or null when none is stored, in which case the
            // caller has to inflate a new one.
            return recyclables.isEmpty() ? null : recyclables.remove(recyclables.size() - 1);
        }

        protected void addRecyclable(View view) {
            recyclables.add(view);
        }

        public abstract void initViewPagerItem(int position, View v);
    }
}
