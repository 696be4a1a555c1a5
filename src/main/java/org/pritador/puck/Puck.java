package org.pritador.puck;

import java.io.InputStream;
import java.util.UUID;

/**
 * A PUCK: the memory on an instrument that holds its datasheet and payload. A subclass speaks one
 * version of the PUCK protocol.
 */
public abstract class Puck {
    /** Input from the PUCK; Payload.InputStream drains it when it moves the memory pointer. */
    protected InputStream _input;
    /** The datasheet read last. */
    protected Datasheet _datasheet;

    /** Total memory size in bytes, datasheet included. */
    public abstract int size() throws Exception;

    /** Read len bytes at the memory pointer into buf at offset; return the count read. */
    public abstract int read(byte[] buf, int offset, int len) throws Exception;

    /** Set the memory pointer. */
    public abstract void setOffset(int offset) throws Exception;

    /** Read the datasheet at address 0. */
    public Datasheet readDatasheet() throws Exception {
        byte[] bytes = new byte[Datasheet.SIZE];
        setOffset(0);
        read(bytes, 0, bytes.length);
        _datasheet = new Datasheet(bytes);
        return _datasheet;
    }

    /** Size of the datasheet read last. */
    public int dataSheetSize() {
        return _datasheet.size();
    }

    /** Set the memory pointer just past the datasheet. */
    public void skipDatasheet() throws Exception {
        setOffset(dataSheetSize());
    }

    /** The datasheet at the start of PUCK memory; integers are unsigned and big-endian. */
    public static class Datasheet {
        public static final int SIZE = 96;
        byte[] _bytes;

        public Datasheet(byte[] bytes) {
            _bytes = bytes;
        }

        /** The datasheet size field. */
        public int size() {
            return shortAt(18);
        }

        private int shortAt(int offset) {
            return ((_bytes[offset] & 0xff) << 8) | (_bytes[offset+1] & 0xff);
        }

        public String toString() {
            return "UUID=" + new UUID(Utilities.bytesToLong(_bytes, 0), Utilities.bytesToLong(_bytes, 8)) +
                "\ndatasheet version=" + shortAt(16) +
                "\ndatasheet size=" + size() +
                "\nmanufacturer ID=" + Integer.toUnsignedString(Utilities.bytesToInt(_bytes, 20)) +
                "\nmanufacturer model=" + shortAt(24) +
                "\nmanufacturer version=" + shortAt(26) +
                "\nserial number=" + Integer.toUnsignedString(Utilities.bytesToInt(_bytes, 28)) +
                "\ninstrument name=" + new String(_bytes, 32, 64).trim();
        }
    }
}
