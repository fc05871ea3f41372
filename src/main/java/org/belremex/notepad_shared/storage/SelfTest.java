/*
 * Runs the check on a background task that the constructor starts. The task writes a random UUID
 * string to a fixed file under the files root and compares it with what is read back. The task and
 * getSelfTestResult share an AsyncInit and an AtomicBoolean. Callers block on the AsyncInit until
 * the task signals completion, then read the stored outcome.
 */
package org.belremex.notepad_shared.storage;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belremex.notepad_shared.api.AsyncInit;
import org.belremex.notepad_shared.api.AsyncRunner;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

/**
 * Checks by writing a temp file to files root and attempting reading it.
 */
@Singleton
public class SelfTest {

    private static final String FILE_SELF_TEST = "self_test.txt";

    private static final Log log = LogFactory.getLog(SelfTest.class);

    /**
     * The task marks this done in a finally block, so waiters are released even if the check
     * throws.
     */
    private AsyncInit asyncInit = new AsyncInit();

    /**
     * Holds false until the background task stores its outcome.
     */
    private final AtomicBoolean selfTestResult = new AtomicBoolean();

    @Inject
    public SelfTest(AppData appData, AsyncRunner asyncRunner) {
        asyncRunner.runInBackground(new SelfTestAsyncTask(appData.filesRoot, asyncInit, selfTestResult));
    }

    /**
     * @return true if the self-test was successful.
     */
    boolean getSelfTestResult() throws IOException {
        // Blocks until the background task completes; reading before then would see the initial
        // false.
        asyncInit.await();
        return selfTestResult.get();
    }

    private static class SelfTestAsyncTask implements Runnable {

        private final File filesRoot;
        private final AsyncInit asyncInit;
        private final AtomicBoolean selfTestResult;

        private SelfTestAsyncTask(File filesRoot, AsyncInit asyncInit, AtomicBoolean selfTestResult) {
            this.filesRoot = filesRoot;
            this.asyncInit = asyncInit;
            this.selfTestResult = selfTestResult;
        }

        @Override
        public void run() {
            try {
                selfTestResult.set(doSelfTest());
            } finally {
                // done runs after the result has been set, so a caller released from await reads
                // the final value.
                asyncInit.done();
            }
        }

        private boolean doSelfTest() {
            try {
                File selfTestFile = new File(filesRoot, FILE_SELF_TEST);
                // A fresh random value on each run, so a leftover file from an earlier run cannot
                // produce a false match.
                String testText = UUID.randomUUID().toString();
                Utils.writeFromString(selfTestFile, testText);
                String readTestText = Utils.readIntoString(selfTestFile);
                boolean res = testText.equals(readTestText);
                if (!res) {
                    log.error("Self test failed: written '{}', read '{}'", testText, readTestText);
                }
                return res;
            } catch (Exception e) {
                log.error("Self test failed", e);
                return false;
            }
        }
    }
}
