/*
 * Builds armored licence texts in the byte layout License parses. It checks that each malformed
 * text fails with its own KeyedException key, and that a well-formed licence answers feature,
 * provide and expiry queries. It also checks that the server's loading path refuses a licence it
 * cannot verify. content lays out a licence body; block wraps a slice of it in a 256-byte block
 * headed by a magic, a 1, a serial and the block index; armor joins the blocks in base64 between
 * the markers and their version numbers. Parsing goes through TestLicense, which reads blocks as
 * they were written; the server test goes through the real verification.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.renvetro.mmlink.service.VncServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Licence texts are built here in the format License reads. Parsing tests begin behind the
 * verification: TestLicense reads plain test blocks, whose first byte says where the block's
 * content starts. The markers are taken from License at run time.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * The feature id that the built licences both list and provide.
     */
    private static final int FEATURE = 0x1234;
    /**
     * OTHER_SERIAL differs from SERIAL in every byte, so two blocks carrying them disagree.
     */
    private static final byte[] SERIAL = new byte[16];
    private static final byte[] OTHER_SERIAL = new byte[16];

    static {
        Arrays.fill(OTHER_SERIAL, (byte) 7);
    }

    /** Test-only block reader: no verification. */
    public static class TestLicense extends License {
        @Override
        public int decryptBlock(byte[] enc, byte[] dec) {
            System.arraycopy(enc, 0, dec, 0, enc.length);
            return enc[0] & 0xff;
        }
    }

    @Before
    public void fillCatalogue() {
        // The vendor catalogue is unset in the program; tests use a stand-in key.
        Arrays.fill(License.builtinFeatures, new Feature(0x7fff0000, new byte[16]));
    }

    @After
    public void clearCatalogue() {
        Arrays.fill(License.builtinFeatures, null);
    }

    /** Expiry, one feature, no requirements, the given provides, no properties. */
    private static byte[] content(int year, int month, int provide) {
        // The layout is a short year, a month byte, a 1 byte, a feature count of 1 with FEATURE
        // and 16 zero bytes, a requirement count of 0, a provide count of 1 with provide, and a
        // property count of 0. Together these fill exactly 36 bytes, so copying up to position
        // keeps them all.
        ByteBuffer b = ByteBuffer.allocate(36);
        b.putShort((short) year).put((byte) month).put((byte) 1);
        b.putShort((short) 1).putInt(FEATURE).put(new byte[16]);
        b.putShort((short) 0);
        b.putShort((short) 1).putInt(provide);
        b.putShort((short) 0);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] block(int index, int magic, byte[] serial, byte[] content, int from, int to) {
        ByteBuffer b = ByteBuffer.allocate(256);
        // The header takes 25 bytes: magic 4, the int 1 as 4, serial 16 and index 1. Together with
        // the content slice it ends exactly at byte 256. Example: the full 36-byte content starts
        // at 256-25-36 = 195, and a 6-byte slice at 225.
        int start = 256 - 25 - (to - from);
        b.put((byte) start).position(start);
        b.putInt(magic).putInt(1).put(serial).put((byte) index).put(content, from, to - from);
        return b.array();
    }

    private static byte[] block(byte[] content) {
        return block(0, 0x564E4324, SERIAL, content, 0, content.length);
    }

    private static String armor(int startVersion, int endVersion, byte[]... blocks) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            all.write(block, 0, block.length);
        }
        // The MIME encoder breaks the base64 into 76-character lines; each version number follows
        // its marker directly.
        return new String(License.startMarker) + startVersion + "\n"
                + Base64.getMimeEncoder().encodeToString(all.toByteArray()) + "\n"
                + new String(License.endMarker) + endVersion + "\n";
    }

    private static License parse(License license, String text) throws KeyedException {
        license.parse(new ByteArrayInputStream(text.getBytes()));
        return license;
    }

    @Test
    public void eachParseFaultIsItsKeyedException() {
        byte[] good = content(2030, 1, FEATURE);
        byte[] trailing = Arrays.copyOf(good, good.length + 1);
        // Cases in order: 300 characters cut into the base64, since one 256-byte block alone
        // encodes to 344 characters; versions that differ, or are both 0; a block cut to 100
        // bytes; a magic one higher; a content split across blocks with different serials; one
        // extra byte after the content; month 13; and a provide of 0x99, an id that neither the
        // licence nor the catalogue lists.
        String[][] cases = {
            {"no licence here\n", KeyedException.MISSING_START_MARKER},
            {armor(1, 1, block(good)).substring(0, 300), KeyedException.MISSING_END_MARKER},
            {armor(1, 2, block(good)), KeyedException.INVALID_VERSION},
            {armor(0, 0, block(good)), KeyedException.INVALID_VERSION},
            {armor(1, 1, Arrays.copyOf(block(good), 100)), KeyedException.TRUNCATED_BLOCK},
            {armor(1, 1, block(0, 0x564E4325, SERIAL, good, 0, good.length)), KeyedException.INVALID_BLOCK},
            {armor(1, 1, block(0, 0x564E4324, SERIAL, good, 0, 6),
                    block(1, 0x564E4324, OTHER_SERIAL, good, 6, good.length)), KeyedException.INVALID_BLOCK},
            {armor(1, 1, block(trailing)), KeyedException.TRAILING_DATA},
            {armor(1, 1, block(content(2030, 13, FEATURE))), KeyedException.INVALID_DATE},
            {armor(1, 1, block(content(2030, 1, 0x99))), KeyedException.UNKNOWN_FEATURE},
        };
        // Each case gets a new TestLicense and must throw, with its key as the exception message.
        for (String[] c : cases) {
            try {
                parse(new TestLicense(), c[0]);
                fail("accepted: " + c[1]);
            } catch (KeyedException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void parsedLicenceAnswersAndReadsAsExpired() throws Exception {
        byte[] expired = content(2000, 1, FEATURE);
        // The 36-byte content is split 6 + 30 across blocks 0 and 1 with the same serial, and is
        // read back as one licence.
        License license = parse(new TestLicense(), armor(1, 1,
                block(0, 0x564E4324, SERIAL, expired, 0, 6),
                block(1, 0x564E4324, SERIAL, expired, 6, expired.length)));
        assertTrue(license.isExpired());
        assertTrue(license.hasFeature(FEATURE));
        assertFalse(license.hasFeature(0x99));
        assertArrayEquals(new int[] {FEATURE}, license.getProvides());
        // Year 9999 does not read as expired.
        assertFalse(parse(new TestLicense(), armor(1, 1, block(content(9999, 1, FEATURE)))).isExpired());
    }

    @Test
    public void serverRefusesLicenceItCannotVerify() throws Exception {
        // The server's loading path uses License itself, not TestLicense, so this unsigned block
        // fails verification.
        VncServerImpl server = Robolectric.buildService(VncServerService.class).create().get().server;
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Collects the logger's messages; the handler is removed in finally so it does not stay on
        // the shared static logger.
        VncServerImpl.LOGGER.addHandler(handler);
        try {
            server.loadResource(armor(1, 1, block(content(2030, 1, FEATURE))));
            fail("licence accepted");
        } catch (SerialException e) {
            // The refusal carries code 60, and the last log line gives the reason.
            assertEquals(60, e.code);
        } finally {
            VncServerImpl.LOGGER.removeHandler(handler);
        }
        assertTrue(log.get(log.size() - 1).endsWith("could not be added because it is not valid."));
    }
}
