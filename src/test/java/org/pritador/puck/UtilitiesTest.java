/*
 * Tests Utilities.readUntil and skipUntil on in-memory streams, covering a terminator found after
 * a partial match, a full buffer and a time-out, and tests how PuckOptions reads -b and -t.
 */
package org.pritador.puck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class UtilitiesTest {
    static final byte[] PUCKRDY = "PUCKRDY\r".getBytes();

    static InputStream input(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void readUntilAndSkipUntilFindTheTerminatorAfterAPartialMatch() throws Exception {
        byte[] buf = new byte[32];
        // "PUCK" starts to match the terminator and then fails at the next "P", so matching must
        // restart there. The 8 bytes before "PUCKRDY\r" are returned without the terminator, and
        // "more" stays unread.
        assertEquals(8, Utilities.readUntil(input("YES\rPUCKPUCKRDY\rmore"), buf, PUCKRDY, 1000));
        assertEquals("YES\rPUCK", new String(buf, 0, 8));
        // skipUntil reports the 6 bytes of "[PUCK]" it skipped before the terminator.
        assertEquals(6, Utilities.skipUntil(input("[PUCK]PUCKRDY\r"), PUCKRDY, 1000));
    }

    @Test
    public void readUntilAndSkipUntilFailOnAFullBufferAndOnATimeOut() throws Exception {
        try {
            // The ten digits fill the 10-byte buffer before the terminator arrives.
            Utilities.readUntil(input("0123456789PUCKRDY\r"), new byte[10], PUCKRDY, 1000);
            fail();
        } catch (IOException e) {
            assertEquals("readUntil() outbuf exceeded, outbuf length is 10 bytes", e.getMessage());
        }
        try {
            // The stream ends partway through the terminator, and the test expects this to surface
            // as a time-out after 100 ms.
            Utilities.readUntil(input("PUCKRD"), new byte[10], PUCKRDY, 100);
            fail();
        } catch (IOException e) {
            assertEquals("timed out", e.getMessage());
        }
        try {
            Utilities.skipUntil(input("PUCKRD"), PUCKRDY, 100);
            fail();
        } catch (IOException e) {
            assertEquals("SkipUntil() Timed out", e.getMessage());
        }
    }

    @Test
    public void puckOptionsReadBaudAndTriesAndRefuseAnOptionWithoutItsValue() throws Exception {
        Utilities.PuckOptions options = new Utilities.PuckOptions();
        // The four option words come before three remaining arguments, and the test expects 3
        // back.
        assertEquals(3, options.processArgs(new String[] {"-b", "19200", "-t", "5", "/dev/ttyS0", "type", "file"}));
        assertEquals(19200, options._baudHint);
        assertEquals(5, options._triesPerBaud);
        try {
            // -b is followed only by the port path, and processArgs must throw.
            new Utilities.PuckOptions().processArgs(new String[] {"-b", "/dev/ttyS0"});
            fail();
        } catch (Exception expected) {
        }
    }
}
