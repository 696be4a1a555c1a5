package org.pritador.puck;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Static helpers for big-endian byte conversion and for reading a serial stream up to a terminator
 * sequence.
 */
public class Utilities {
    static Logger _log4j = Logger.getLogger(Utilities.class);

    private static final int _INT_BIT_MASK = 0xff;
    private static final long _LONG_BIT_MASK = 0xffL;

    /** Take a byte array starting at offset and convert to integer.
     * Return resulting integer.
     */
    public static int bytesToInt(byte[] bytes, int offset) throws ArrayIndexOutOfBoundsException {
        // Big-endian: the byte at offset is most significant, e.g. {0x00,0x00,0x01,0x02} gives
        // 258. A set top bit in the first byte gives a negative int. At least 4 bytes must remain
        // from offset.
        int result = 0;
        int shifter;
        if ((bytes.length - offset) < 4)
            throw new ArrayIndexOutOfBoundsException("byte array to short for integer converison");

        for (int i= 0; i < 4; i++) {
            // Without the mask a negative byte would sign-extend and corrupt the higher bits when
            // added in.
            shifter = bytes[i+offset] & _INT_BIT_MASK;
            result += shifter << (8 * (3 - i));
        }
        return result;
    }

    /** Take a byte array and convert to integer. Since no offset is given, assume 0 offset
     * Return resulting integer.
     */
    public static int bytesToInt(byte[] bytes) throws ArrayIndexOutOfBoundsException {
        return  bytesToInt(bytes, 0);
    }

    /** Take a byte array starting at offset and convert to long.
     * Return resulting long.
     */
    public static long bytesToLong(byte[] bytes, int offset) throws ArrayIndexOutOfBoundsException {
        // Same big-endian rule over 8 bytes; at least 8 bytes must remain from offset.
        long result = 0;
        long shifter;
        if ((bytes.length - offset) < 8)
            throw new ArrayIndexOutOfBoundsException("byte array to short for long converison");

        for (int i= 0; i < 8; i++) {
            shifter = bytes[i+offset] & _LONG_BIT_MASK;
            result += shifter << (8 * (7 - i));
        }
        return result;
    }

    /** Take a byte array and convert to long. */
    public static long bytesToLong(byte[] bytes) throws ArrayIndexOutOfBoundsException {
        return bytesToLong(bytes, 0);
    }

    /** Blocking read method: read from the given input stream into the outbuf passed to the method.
     * Read until the sequence of bytes in the terminator sequence occurs. The terminating sequence is
     * part of the stream.
     * if numbers of bytes read exceeds outbuf array length, a read error is thrown.
     * If a read takes longer than timeout, an IOException is thrown.
     */
    public static int readUntil(InputStream instream, byte[] outbuf, byte[] terminator, long timeout) throws IOException, InterruptedException {
        // Returns the count of bytes before the terminator, though outbuf also holds the
        // terminator. The timeout runs from the start of the call, not from the last byte
        // received. terminator must be non-empty.
        int bytesRead = 0;
        long elapsed = 0, t0 = 0;
        int termIndex = 0;
        boolean timeoutIncreased = false;

        t0 = System.currentTimeMillis();

        while (true) {
            if (instream.available() > 0) {
                byte c = (byte) instream.read();
                outbuf[bytesRead++] = c;

                // A mismatch resets the match to zero, but a byte equal to the first terminator
                // byte starts a new match at once.
                if ( c == terminator[termIndex]) {
                    termIndex++;
                }
                else {
                    termIndex = 0;
                    if (c == terminator[0]) {
                        termIndex++;
                    }
                }

                if (termIndex == terminator.length) {
                    return (bytesRead-terminator.length);
                }
                // Checked after the terminator test, so a terminator that ends in the last slot of
                // outbuf still returns normally.
                if (bytesRead >= outbuf.length) {
                    throw new IOException("readUntil() outbuf exceeded, outbuf length is " + outbuf.length + " bytes");
                }
            }
            else {
                // Nothing available: sleep 50 ms so the poll loop does not spin.
                Thread.sleep(50);
            }

            elapsed = System.currentTimeMillis() - t0;
            if (elapsed > timeout) {
                // One extension is allowed while bytes are still waiting: timeout becomes elapsed
                // plus a tenth of the original, e.g. a 2000 ms timeout hit at 2050 gives 2250.
                if ((instream.available() > 0) && !timeoutIncreased) {
                    // try again
                    timeoutIncreased = true;
                    timeout = elapsed + (timeout / 10);
                }
                else {
                    throw new IOException("timed out");
                }
            }

        }
    }

    /** Read bytes from the given input stream until terminator sequence appears. Return
     * the number of bytes skipped (not including the terminator sequence).
     * Read until the sequence of bytes in the terminator sequence occurs. The terminating sequence is
     * part of the stream.
     */
    public static int skipUntil(InputStream instream, byte[] terminator, long timeout) throws IOException, InterruptedException {
        // Like readUntil but discards the bytes; a timeout of zero or less waits for the
        // terminator indefinitely.
        int bytesSkipped = 0;
        long elapsed = 0, t0 = 0;
        int termIndex = 0;
        boolean timeoutIncreased = false;

        t0 = System.currentTimeMillis();

        while (true) {
            if (instream.available() > 0) {
                byte c = (byte) instream.read();

                if ( c == terminator[termIndex]) {
                    termIndex++;
                }
                else {
                    termIndex = 0;
                    if (c == terminator[0]) {
                        termIndex++;
                    }
                }

                bytesSkipped++;
                if (termIndex == terminator.length) {
                    return (bytesSkipped-terminator.length);
                }
            }
            else {
                Thread.sleep(50);
            }

            if (timeout > 0) {
                elapsed = System.currentTimeMillis() - t0;
                if (elapsed > timeout) {
                    if ((instream.available() > 0) && !timeoutIncreased) {
                        // try again
                        timeoutIncreased = true;
                        timeout = elapsed + (timeout / 10);
                    }
                    else {
                        throw new IOException("SkipUntil() Timed out");
                    }
                }
            }
        }
    }

    /** Utility methods for converting int/long to 4/8 byte buffer. No overflow checks: be
     * sure that the number given is never bigger than the maximum byte buffer size...
     */
    public static byte[] intToBytes (int value) {
        // Inverse of bytesToInt, most significant byte first, e.g. 258 gives {0,0,1,2}.
        byte[] b = new byte[4];
        b[0] = (byte) ((value >> 24) & _INT_BIT_MASK);
		b[1] = (byte) ((value >> 16) & _INT_BIT_MASK);
		b[2] = (byte) ((value >> 8) & _INT_BIT_MASK);
	    b[3] = (byte) ((value >> 0) & _INT_BIT_MASK);
        return b;
	}

    public static byte[] longToBytes (long value) {
        // Inverse of bytesToLong, most significant byte first.
        byte[] b = new byte[8];
        b[0] = (byte) ((value >> 56) & _LONG_BIT_MASK);
        b[1] = (byte) ((value >> 48) & _LONG_BIT_MASK);
		b[2] = (byte) ((value >> 40) & _LONG_BIT_MASK);
		b[3] = (byte) ((value >> 32) & _LONG_BIT_MASK);
		b[4] = (byte) ((value >> 24) & _LONG_BIT_MASK);
		b[5] = (byte) ((value >> 16) & _LONG_BIT_MASK);
		b[6] = (byte) ((value >> 8) & _LONG_BIT_MASK);
	    b[7] = (byte) ((value >> 0) & _LONG_BIT_MASK);
        return b;
	}

    /**
     * Defaults used when -b or -t is absent: a 9600 baud hint and 3 tries per baud.
     */
    public static class PuckOptions {
        int _baudHint = 9600;
        int _triesPerBaud = 3;

        /** Given string array of command line arguments, process recognized standard options.
         *  Any remaining args after the standard options, and a last arg which which is the
         *  comm port.  Throw an exception if error processing any options. Also
         *  return last index of last parsed std optional arg, since it can be used by
         *  caller to find subsequent positional args.
         */
        public int processArgs(String[] args) throws Exception {
            boolean error = false;

            int i;
            // Stays -1 when no option is given, so a caller reading args[lastStdArgIndex+1] gets
            // args[0].
            int lastStdArgIndex = -1;

            // The final argument is never examined as an option, and an option value may not be
            // the final argument either, hence length-2.
            for (i = 0; i < (args.length-1); i++) {
                if (args[i].equals("-b")) {
                    if (i < (args.length-2)) {
                        _baudHint = Integer.parseInt(args[++i]);
                        lastStdArgIndex = i;
                    }
                    else {
                        error = true;
                    }
                }

                else if (args[i].equals("-t")) {
                    if (i < (args.length-2)) {
                        _triesPerBaud = Integer.parseInt(args[++i]);
                        lastStdArgIndex = i;
                    }
                    else {
                        error = true;
                    }
                }
            }

            // Unrecognized arguments are ignored; a non-numeric option value makes parseInt throw
            // NumberFormatException out of this method.
            if (error)
                throw new Exception();
            else
                return lastStdArgIndex;
        }

        static String printOptions() {
            return "[-b baudHint][-t triesPerBaud]";
        }
    }


}
