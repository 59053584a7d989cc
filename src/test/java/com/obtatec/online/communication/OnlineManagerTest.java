/*
 * Checks OnlineManager against the stub ring server. Each test builds a manager whose listener
 * turns every callback into one text line in mEvents. The test then polls with Phone.waitFor until
 * the lines it expects are there, and asserts on which lines appear, how many, or in what order.
 * The tests cover byte and file results with progress, cancelling, the FIFO and LIFO order of
 * queued requests while all pool threads are busy, failure statuses, GET and POST requests, and
 * the lines the test task logs.
 */
package com.obtatec.online.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtatec.stubs.phone.Phone;
import com.obtatec.stubs.ringserver.RingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineManagerTest {

    private static final String SERVER = "http://res.ringhost.example/ors/";
    private static final String RING = SERVER + "file/r01.wav?id=11&name=r01.wav";
    /**
     * The length of the file on the server's data folder that RING names. It is passed to
     * requestData as the expected size, and the file result must report exactly this length.
     */
    private static final long RING_SIZE = new File(RingServer.DATA, "files/r01.wav").length();

    /** What the manager reported, in order, as "event:task:detail". */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private File mDir;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
        mDir = Phone.app().getCacheDir();
    }

    @After
    public void tearDown() throws Exception {
        // Restarts the server on its default data after every test, because some tests start it
        // with an extra 1024 argument, stop it, or point it at other data, and the next test must
        // not inherit that.
        RingServer.start(RingServer.DATA);
    }

    /**
     * Files are recorded by their length, not their path, and byte results are turned into text
     * with the platform charset, so assertions can match JSON directly. Callbacks may arrive from
     * pool threads, which is why the list is synchronized.
     */
    private OnlineManager manager(int policy) {
        OnlineManager manager = new OnlineManager(policy);
        manager.setTransferListener(new ITransferListener() {
            public void onReceive(int taskId, File file) {
                mEvents.add("file:" + taskId + ":" + file.length());
            }

            public void onReceive(int taskId, byte[] data) {
                mEvents.add("bytes:" + taskId + ":" + new String(data));
            }

            public void onProgressUpdate(int taskId, int process) {
                mEvents.add("progress:" + taskId + ":" + process);
            }

            public void onTaskCanceled(int taskId) {
                mEvents.add("canceled:" + taskId);
            }

            public void onTaskFailed(int taskId, int errorStatus) {
                mEvents.add("failed:" + taskId + ":" + errorStatus);
            }
        });
        return manager;
    }

    private int count(String prefix) {
        int n = 0;
        // A synchronized list must be locked by hand while it is iterated, since pool threads can
        // add events during the loop.
        synchronized (mEvents) {
            for (String e : mEvents) {
                n += e.startsWith(prefix) ? 1 : 0;
            }
        }
        return n;
    }

    private int download(OnlineManager manager, String name) {
        return manager.requestData(RING, null, null, new File(mDir, name).getPath(), RING_SIZE);
    }

    @Test
    public void requestDataReturnsBytesOrAFileWithProgress() {
        OnlineManager manager = manager(Constant.FIFO);
        // With no save path and a size of 0, the answer comes back as bytes (onReceive with
        // byte[]), not as a file.
        int list = manager.requestData(SERVER + "ringcls?spos=0&count=1", null, null, null, 0L);
        int file = download(manager, "r01.part");

        // The two requests may finish in either order, so the test waits for both and asserts no
        // order between them.
        Phone.waitFor(() -> count("bytes:" + list + ":") == 1 && count("file:" + file + ":") == 1);
        assertTrue(mEvents.contains("bytes:" + list + ":{\"ringcls\":[{\"id\":12,\"name\":\"Nature\",\"ord\":2}]}"));
        assertTrue(mEvents.contains("file:" + file + ":" + RING_SIZE));
        // The 100 percent progress line must come before the file result.
        assertTrue(mEvents.indexOf("progress:" + file + ":100") < mEvents.indexOf("file:" + file + ":" + RING_SIZE));
        assertTrue(mEvents.contains("progress:" + file + ":50"));
    }

    @Test
    public void cancelEndsARunningTaskReportingItOnce() throws Exception {
        // This test needs the server started with the extra 1024 argument; tearDown puts the
        // default back.
        RingServer.start(RingServer.DATA, 1024);
        OnlineManager manager = manager(Constant.FIFO);
        int task = download(manager, "r01.part");
        Phone.waitFor(() -> count("progress:" + task + ":") > 0);

        // The second cancel of the same task must not produce a second canceled event.
        manager.cancelTask(task);
        manager.cancelTask(task);
        // Gives any late callback, from a pool thread or the main looper, time to arrive, so a
        // duplicate cancel or a finished file would be counted.
        Thread.sleep(1500);
        Phone.idle();

        assertEquals(1, count("canceled:" + task));
        assertEquals(0, count("file:" + task + ":"));
    }

    /**
     * Keeps the pool's four threads on test tasks (two seconds each), queues three requests and
     * cancels the second, then cancels one test task, which frees its thread after a second: the
     * other two requests run on it one after the other.
     */
    private List<String> queuedOrder(int policy) throws Exception {
        OnlineManager manager = manager(policy);
        String[] busy = new String[4];
        for (int i = 0; i < busy.length; i++) {
            // Each test task gets its own priority (100 to 103). The returned string is the task's
            // key in ThreadPool's task list.
            busy[i] = manager.sendTestData(null, 100 + i);
        }
        // Waits until all four test tasks have logged their first line, so every pool thread is
        // busy before the requests are queued.
        Phone.waitFor(() -> printed("Prio is : 100---1") && printed("Prio is : 101---1")
                && printed("Prio is : 102---1") && printed("Prio is : 103---1"));
        int[] queued = new int[3];
        for (int i = 0; i < queued.length; i++) {
            queued[i] = manager.requestData(SERVER + "ringcls?spos=" + i + "&count=1", null, null, null, 0L);
            // A short pause between submissions, so the three requests are queued one after
            // another in loop order.
            Thread.sleep(5);
        }
        // The cancelled task never started, yet it must be reported as canceled exactly once by
        // the time the main looper is idle.
        manager.cancelTask(queued[1]);
        Phone.idle();
        assertEquals(1, count("canceled:" + queued[1]));

        ((Future) ThreadPool.getInstance().getTaskList().get(busy[0])).cancel();
        Phone.waitFor(() -> count("bytes:") == 2);
        assertEquals(0, count("bytes:" + queued[1] + ":"));
        List<String> order = new ArrayList<String>();
        synchronized (mEvents) {
            for (String e : mEvents) {
                if (e.startsWith("bytes:")) {
                    // The request with spos=0 answers with Nature and the one with spos=2 with
                    // Funny, as the other tests show. Any other line is kept as it is, so a failed
                    // assertion prints it.
                    order.add(e.contains("Nature") ? "first" : e.contains("Funny") ? "third" : e);
                }
            }
        }
        return order;
    }

    @Test
    public void queuedTasksRunFirstInFirstOut() throws Exception {
        // FIFO: the earlier queued request (spos=0) runs before the later one (spos=2).
        assertEquals("[first, third]", queuedOrder(Constant.FIFO).toString());
    }

    @Test
    public void queuedTasksRunLastInFirstOut() throws Exception {
        assertEquals("[third, first]", queuedOrder(Constant.LIFO).toString());
    }

    @Test
    public void aBadUrlAnErrorStatusAndAnHtmlPageFail() {
        OnlineManager manager = manager(Constant.FIFO);
        // The three requests map to three statuses: an unknown scheme gives URL_ERROR, a path the
        // server lacks gives NETWORK_EXCEPTION, and an HTML page where data was expected gives
        // CMCC_EXCEPTION.
        int badUrl = manager.requestData("nosuchscheme://res.ringhost.example/ring?a=1&b=2", null, null, null, 0L);
        int notFound = manager.requestData("http://res.ringhost.example/missing?a=1&b=2", null, null, null, 0L);
        int html = manager.requestData(SERVER + "file/portal.html?a=1&b=2", null, null, null, 0L);

        Phone.waitFor(() -> count("failed:") == 3);
        assertTrue(mEvents.contains("failed:" + badUrl + ":" + Constant.URL_ERROR));
        assertTrue(mEvents.contains("failed:" + notFound + ":" + Constant.NETWORK_EXCEPTION));
        assertTrue(mEvents.contains("failed:" + html + ":" + Constant.CMCC_EXCEPTION));
    }

    @Test
    public void aUrlWithOneOrNoParameterAndAPostBodyAreAnswered() {
        OnlineManager manager = manager(Constant.FIFO);
        int one = manager.requestData(SERVER + "ring/msg?ver=0", null, null, null, 0L);
        // A POST request with its parameters in the body instead of the URL. Here spos=2 must give
        // the Funny category, as in the GET requests.
        int post = manager.requestData(SERVER + "ringcls", "spos=2&count=1", "POST", null, 0L);

        // Failures also count toward the wait, so a failing request ends it at once and the
        // assertions below show what went wrong.
        Phone.waitFor(() -> count("bytes:") + count("failed:") == 2);
        assertEquals(1, count("bytes:" + one + ":{\"ver\""));
        assertEquals(1, count("bytes:" + post + ":{\"ringcls\":[{\"id\":13,\"name\":\"Funny\""));
    }

    private boolean printed(String line) {
        // A line matches only if it equals a log message under the Online_HttpTask tag exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Online_HttpTask")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theTestTaskPrintsTwiceUnlessCancelled() throws Exception {
        OnlineManager manager = manager(Constant.FIFO);
        manager.sendTestData(null, 7);
        Phone.waitFor(() -> printed("Prio is : 7---2"));
        assertTrue(printed("Prio is : 7---1"));

        String uuid = manager.sendTestData(null, 8);
        Phone.waitFor(() -> printed("Prio is : 8---1"));
        ((Future) ThreadPool.getInstance().getTaskList().get(uuid)).cancel();
        // Waits longer than the gap between the two lines, so a second line would have been logged
        // if cancelling had not stopped the task.
        Thread.sleep(1500);
        Phone.idle();
        assertFalse(printed("Prio is : 8---2"));
    }
}
