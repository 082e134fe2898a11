/*
 * The test checks where log lines go. It points the log paths at a temporary folder and leaves a
 * rvm.log from an earlier day there. It then logs at four levels with a transaction id set only
 * around the middle two. It expects the old file to move to the archive, every line in today's log
 * and only the middle lines, with the exception text, in the transaction's own file.
 */
package eu.smartrecycling.base.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RvmLoggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The metrics object is shared, so the transaction id is reset here to keep later tests
        // from writing into this test's transaction log.
        SystemMetrics.getInstance().setTransactionId("");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void linesOfAnOpenTransactionAlsoGoToItsLogAndOldDaysAreArchived() throws Exception {
        LogPaths.install(tmp.getRoot().getPath());
        File log = new File(LogPaths.logDir(), "rvm.log");
        Files.write(log.toPath(), "yesterday\n".getBytes(StandardCharsets.UTF_8));
        // Going back 36 hours always lands on an earlier calendar day, whatever the time of day,
        // so the first log call below must archive this file.
        log.setLastModified(System.currentTimeMillis() - 36L * 60 * 60 * 1000);

        RvmLogger.i("before");
        SystemMetrics.getInstance().setTransactionId("20261217101500");
        RvmLogger.w("during");
        RvmLogger.e("failed", new IllegalStateException("jam"));
        SystemMetrics.getInstance().setTransactionId(null);
        RvmLogger.d("after");

        File[] archived = new File(LogPaths.logDir(), "archive").listFiles();
        assertEquals(1, archived.length);
        assertEquals("yesterday\n", read(archived[0]));
        String today = read(log);
        assertTrue(today.contains(" I before") && today.contains(" W during") && today.contains(" D after"));
        String transaction = read(new File(LogPaths.transactionDir(), "20261217101500.log"));
        assertTrue(transaction.contains(" W during"));
        assertTrue(transaction.contains("IllegalStateException: jam"));
        assertFalse(transaction.contains("before"));
        assertFalse(transaction.contains("after"));
    }
}
