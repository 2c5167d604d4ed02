/*
 * Unit tests for small helpers, each built directly, fed hand-made input and checked for exact
 * output, with the main looper idled by hand wherever a helper posts work. The apply helper
 * replays list operations on ten ids, so the order OpTransformer produces can be compared with the
 * original order, both in the resulting list and in the ids marked updated.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void multimapKeepsSetsPerKey() {
        // removeValue drops the value from the first key that holds it only, and a key whose set
        // becomes empty is removed.
        KeyValueStore<String, Integer> m = new SetMultimap<>();
        assertTrue(m.addValue("a", 1));
        assertFalse(m.addValue("a", 1));
        m.addValue("a", 2);
        m.addValue("b", 2);
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), m.get("a"));
        assertTrue(m.removeValue(2));                       // first key in order only
        assertEquals(Set.of(2), m.get("b"));
        assertTrue(m.removeValue(1));
        assertFalse(m.containsKey("a"));                    // emptied key is dropped
        m.put("b", new HashSet<Integer>());
        assertTrue(m.isEmpty());
    }

    @Test
    public void iniFileParsedIntoSections() throws Exception {
        IniParser p = new IniParser();
        // "host=a=b" splits at the first '=' and the "noise" line parses without error. The
        // reopened [net] section merges its keys, while sectionNames keeps each section once in
        // first-seen order.
        p.parse(new ByteArrayInputStream("# c\n[net]\nhost=a=b\nnoise\n[ui]\nx=1\n[net]\nport=5900\n".getBytes()));
        assertEquals("a=b", p.getValue("net", "host"));
        assertEquals("5900", p.getValue("net", "port"));
        assertEquals("1", p.getValue("ui", "x"));
        assertEquals(Arrays.asList("net", "ui"), p.sectionNames);
        try {
            // A key before any section header is a syntax error.
            new IniParser().parse(new ByteArrayInputStream("k=v\n".getBytes()));
            fail();
        } catch (IniParser.SyntaxException expected) {
        }
    }

    @Test
    public void logFileAppendedBelowSizeAndTruncatedAbove() throws Exception {
        File small = File.createTempFile("log", ".txt");
        Files.write(small.toPath(), "old\n".getBytes());
        FileLogging.open(small.getPath(), false);
        Logger.getLogger("t").info("hello");
        FileLogging.close();
        String text = new String(Files.readAllBytes(small.toPath()));
        assertTrue(text.startsWith("old\n"));
        // Each record is a millisecond timestamp, the level, the logger name and the message,
        // appended after the text already in the file.
        assertTrue(text.matches("(?s)old\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO t: hello\n"));

        File big = File.createTempFile("log", ".txt");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // 512 KiB plus one byte of zeros.
            out.write(new byte[512 * 1024 + 1]);
        }
        FileLogging.open(big.getPath(), true);
        Logger.getLogger("t").info("fresh");
        FileLogging.close();
        // Under 100 bytes means the old contents were dropped and only the new record written.
        assertTrue(big.length() < 100);
    }

    @Test
    public void progressionsStopAtLastReachedElement() {
        List<Integer> seen = new ArrayList<>();
        // Stepping by -4 from 10 gives 10, 6, 2; the next value, -2, passes the end of 1, so
        // iteration stops and getLast is 2 rather than 1.
        for (int i : new IntProgression(10, 1, -4)) seen.add(i);
        assertEquals(Arrays.asList(10, 6, 2), seen);
        assertEquals(2, new IntProgression(10, 1, -4).getLast());
        // A start above the end makes an empty range, equal to EMPTY with hashCode -1.
        assertEquals(new IntRange(5, 2), IntRange.EMPTY);
        assertEquals(-1, new IntRange(5, 2).hashCode());
        assertEquals("1..3", new IntRange(1, 3).toString());
        assertFalse(new IntRange(1, 0).iterator().hasNext());
    }

    /** Applies ops to a list of ids; adds insert fresh ids, updates are collected. */
    private static List<Integer> apply(List<OpHelper.Operation> ops, Set<Integer> updated) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < 10; i++) l.add(i);
        int fresh = 100;
        for (OpHelper.Operation op : ops) {
            // Type 1 inserts count fresh ids at start, 2 removes count items at start, 4 records
            // the ids at count positions, and 8 moves the item at start to index count. Fresh ids
            // restart at 100 on every call, so both runs number inserts alike.
            switch (op.type) {
                case 1: for (int i = 0; i < op.count; i++) l.add(op.start + i, fresh++); break;
                case 2: for (int i = 0; i < op.count; i++) l.remove(op.start); break;
                case 4: for (int i = 0; i < op.count; i++) updated.add(l.get(op.start + i)); break;
                case 8: l.add(op.count, l.remove(op.start)); break;
            }
        }
        return l;
    }

    @Test
    public void reorderedOpsGiveTheSameListWithMovesLast() {
        OpTransformer t = new OpTransformer(new OpTransformer.OpFactory() {
            public OpHelper.Operation obtainUpdateOp(int type, int start, int count, Object data) {
                return new OpHelper.Operation(type, start, count, data);
            }
            public void recycleUpdateOp(OpHelper.Operation op) {
            }
        });
        // Rows are {type, start, count}, and every case has a move before another operation. In
        // the first case, moving index 2 to 5 gives 0,1,3,4,5,2,6..., and inserting two at 1 then
        // gives 0,100,101,1,3,4,5,2,6,7,8,9.
        int[][][] cases = {
                {{8, 2, 5}, {1, 1, 2}},
                {{8, 6, 1}, {2, 0, 3}},
                {{8, 1, 4}, {4, 0, 6}},
                {{8, 5, 2}, {2, 2, 4}, {1, 0, 1}},
        };
        for (int[][] c : cases) {
            List<OpHelper.Operation> ops = new ArrayList<>();
            for (int[] o : c) ops.add(new OpHelper.Operation(o[0], o[1], o[2], null));
            Set<Integer> upd1 = new HashSet<>(), upd2 = new HashSet<>();
            List<Integer> expected = apply(ops, upd1);
            ops.clear();
            // Fresh objects are made because reorderOps rewrites the list it is given.
            for (int[] o : c) ops.add(new OpHelper.Operation(o[0], o[1], o[2], null));
            // Afterwards getLastMoveOutOfOrder must return -1, and the list and the set of updated
            // ids must match the original order.
            t.reorderOps(ops);
            assertEquals(-1, t.getLastMoveOutOfOrder(ops));
            assertEquals(expected, apply(ops, upd2));
            assertEquals(upd1, upd2);
        }
    }

    @Test
    public void pausedTimeoutDismissesOnlyAfterResume() {
        TimeoutManager m = new TimeoutManager();
        List<Integer> reasons = new ArrayList<>();
        // The record keeps the listener only through a WeakReference, and the local l keeps it
        // reachable for the whole test.
        TimeoutManager.DismissListener l = reasons::add;
        TimeoutManager.TimeoutRecord r = new TimeoutManager.TimeoutRecord();
        r.listener = new WeakReference<>(l);
        // current is set before scheduling, and the record's duration is -1.
        r.durationMs = -1;
        m.current = r;
        m.scheduleTimeout(r);
        m.pause(l);
        // Three seconds pass while paused with no dismissal. After resume nothing fires within
        // 1400 ms, but reason 2 arrives by 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(reasons.isEmpty());
        m.resume(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(reasons.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList(2), reasons);
    }

    @Test
    public void cancelAllReachesListenersThatRemoveThemselves() {
        CancelableGroup g = new CancelableGroup(true) {
            public void execute() {
            }
        };
        int[] calls = new int[1];
        // Removes itself while cancelAll is running, yet the other listener is still called: 1 +
        // 10 = 11, and one listener remains.
        Cancelable self = new Cancelable() {
            public void cancel() {
                calls[0]++;
                g.removeListener(this);
            }
        };
        g.addListener(self);
        g.addListener(() -> calls[0] += 10);
        g.cancelAll();
        assertEquals(11, calls[0]);
        assertEquals(1, g.listeners.size());
    }

    @Test
    public void stateAnimatorStartsFirstMatchingEntryOnce() {
        StateAnimator s = new StateAnimator();
        ValueAnimator pressed = ValueAnimator.ofFloat(0, 1), other = ValueAnimator.ofFloat(0, 1);
        // Entries are matched in the order they were added; the empty spec matches any state, so
        // it acts after pressed as the fallback.
        s.addAnimator(new int[] {android.R.attr.state_pressed}, pressed);
        s.addAnimator(new int[0], other);
        s.updateState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled});
        assertSame(pressed, s.runningAnimator);
        // Leaving the pressed state stops that animator and starts the fallback.
        s.updateState(new int[] {android.R.attr.state_enabled});
        assertFalse(pressed.isStarted());
        assertSame(other, s.runningAnimator);
    }

    @Test
    public void keyAgreementRightAlignsToRemoteLength() {
        KeyAgreement k = new KeyAgreement() {
        };
        // compute raises the remote value to the first argument mod the modulus and pads on the
        // left to the remote length: 7^1 = 7 becomes {0,0,7}.
        k.modulus = BigInteger.valueOf(65521);
        byte[] out = k.compute(BigInteger.ONE, new byte[] {0, 0, 7});
        assertArrayEquals(new byte[] {0, 0, 7}, out);
        out = k.compute(BigInteger.valueOf(2), new byte[] {0, (byte) 0xc8});   // 200^2 = 40000 = 0x9c40
        assertArrayEquals(new byte[] {(byte) 0x9c, 0x40}, out);
    }

    @Test
    public void latin1ReplacesWhatItCannotEncode() {
        Latin1Converter c = new Latin1Converter();
        // The euro sign has no Latin-1 byte and becomes '?', while é keeps its single byte.
        assertArrayEquals("a?\u00e9".getBytes(StandardCharsets.ISO_8859_1), c.encode("a\u20ac\u00e9"));
        // Output is capped at 16384 bytes; the high surrogate at the last kept index loses its
        // pair and is written as '?'.
        char[] text = new char[16385];
        Arrays.fill(text, 'x');
        text[16383] = '\ud83d';
        text[16384] = '\ude00';                             // pair split by the cap
        byte[] out = c.encode(new String(text));
        assertEquals(16384, out.length);
        assertEquals('?', out[16383]);
        // Decoding maps byte 0xff to U+00FF.
        assertEquals("\u00ff", c.decode(new byte[] {(byte) 0xff}));
    }

    @Test
    public void base64StreamDecodesAndRejectsBadPadding() throws Exception {
        // Four characters decode to two bytes, so read returns 2.
        Base64InputStream in = new Base64InputStream(new ByteArrayInputStream("aGk=".getBytes()));
        byte[] buf = new byte[8];
        assertEquals(2, in.read(buf, 0, 8));
        assertEquals("hi", new String(buf, 0, 2));
        try {
            // Padding before a data character fails the read with IOException.
            new Base64InputStream(new ByteArrayInputStream("aG=k".getBytes())).read(buf, 0, 8);
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void idMapGivesEqualObjectsOneId() {
        IdMap<String> ids = new IdMap<>();
        // Ids start at 1 in order of first sight, and an equal but distinct string gets the
        // existing id.
        assertEquals(1, ids.getOrAddId("a"));
        assertEquals(2, ids.getOrAddId("b"));
        assertEquals(1, ids.getOrAddId(new String("a")));
        assertEquals("b", ids.getObject(2));
    }

    @Test
    public void codedExceptionMessageCarriesTheCode() {
        // With a message the text is "message (Code n)", without one it is "Code n", and a cause
        // supplies its own message.
        assertEquals("Timeout (Code 5)", new CodedException(5, "Timeout").getMessage());
        assertEquals("Code 5", new CodedException(5).getMessage());
        assertEquals("boom (Code 3)", new CodedException(3, new Exception("boom")).getMessage());
    }

    /**
     * The parcel holds SSID, password and a null string; rewinding to 0 lets the constructor read
     * them from the start.
     */
    private static WifiNetworkInfo fromParcel(String ssid, String pass) {
        Parcel p = Parcel.obtain();
        p.writeString(ssid);
        p.writeString(pass);
        p.writeString(null);
        p.setDataPosition(0);
        return new WifiNetworkInfo(p);
    }

    @Test
    public void wifiJoinerReportsJoinLossAndInvalidDetails() {
        Context ctx = RuntimeEnvironment.getApplication();
        // An empty SSID with no password counts as empty.
        assertTrue(fromParcel("", null).isEmpty());
        List<String> events = new ArrayList<>();
        WifiNetworkJoiner.JoinListener listener = new WifiNetworkJoiner.JoinListener() {
            public void onJoined() { events.add("joined"); }
            public void onUnavailable() { events.add("unavailable"); }
            public void onLost() { events.add("lost"); }
            public void onFailed() { events.add("failed"); }
        };
        WifiNetworkJoiner bad = new WifiNetworkJoiner(ctx);
        // The "short" password is reported through onFailed once the main looper has run.
        bad.join(fromParcel("net", "short"), listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed"), events);

        WifiNetworkJoiner joiner = new WifiNetworkJoiner(ctx);
        WifiNetworkInfo info = WifiNetworkInfo.createResult("net",
                Optional.of("password1"), Optional.<String>empty()).network.get();
        joiner.join(info, listener);
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // join registers one network callback, which the test then calls directly.
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network n = cm.getActiveNetwork();
        cb.onAvailable(n);
        // A second onAvailable is not reported again, so the events show one join and then the
        // loss.
        cb.onAvailable(n);
        cb.onLost(n);
        assertEquals(Arrays.asList("failed", "joined", "lost"), events);
        // release unregisters the callback, leaving none with ConnectivityManager.
        joiner.release();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
