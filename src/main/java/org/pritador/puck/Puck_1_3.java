package org.pritador.puck;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/** A PUCK that speaks the PUCK v1.3 protocol on a serial port. */
public class Puck_1_3 extends Puck {
    static Logger _log4j = Logger.getLogger(Puck_1_3.class);

    /** The rates that PUCKVB can name, slowest first. */
    static final int[] BAUDS = {9600, 19200, 38400, 57600, 115200};
    static final byte[] PUCKRDY = "PUCKRDY\r".getBytes();
    /** From a command's CR to the first byte of its answer. */
    static final long TIMEOUT = 500;
    /** For PUCKEM and PUCKFM. */
    static final long LONG_TIMEOUT = 30000;
    static final int MAX_READ = 1024;
    static final int MAX_WRITE = 32;

    SerialPort _serialPort;
    OutputStream _output;
    int _baud;

    /** Use the port at the baud it has. */
    public Puck_1_3(SerialPort serialPort) throws IOException {
        _serialPort = serialPort;
        _input = serialPort.getInputStream();
        _output = serialPort.getOutputStream();
        _baud = serialPort.getBaudRate();
    }

    /** Find the PUCK's baud: baudHint first, then the other rates, each with triesPerBaud soft breaks. */
    public Puck_1_3(SerialPort serialPort, int triesPerBaud, int baudHint) throws Exception {
        this(serialPort);
        for (int i = -1; i < BAUDS.length; i++) {
            int baud = (i < 0) ? baudHint : BAUDS[i];
            if (i >= 0 && baud == baudHint) {
                continue;
            }
            try {
                setPortBaud(baud);
                setPuckMode(triesPerBaud);
                return;
            } catch (Exception e) {
                _log4j.debug("No PUCK at " + baud + " baud: " + e);
            }
        }
        throw new IOException("No PUCK answers on " + serialPort.getName());
    }

    public int getBaud() {
        return _baud;
    }

    /** Send soft breaks, each confirmed by the null command, until the PUCK answers. */
    public void setPuckMode(int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            _output.write("@@@@@@".getBytes());
            _output.flush();
            Thread.sleep(750);
            _output.write("!!!!!!".getBytes());
            _output.flush();
            Thread.sleep(500);
            try {
                command("PUCK");
                return;
            } catch (IOException e) {
                _log4j.debug("soft break " + (i+1) + ": " + e.getMessage());
            }
        }
        throw new IOException("PUCK mode not entered at " + _baud + " baud");
    }

    /** Move PUCK and port to the fastest rate that the PUCK supports. */
    public void setFastBaud() throws Exception {
        for (int i = BAUDS.length-1; i >= 0; i--) {
            if (text("PUCKVB " + BAUDS[i]).equals("YES")) {
                setBaud(BAUDS[i]);
                return;
            }
        }
    }

    /** Move PUCK and port to the given rate; the PUCK answers at the new rate. */
    public void setBaud(int baud) throws Exception {
        String command = "PUCKSB " + baud;
        send(command, new byte[0]);
        setPortBaud(baud);
        answer(command, TIMEOUT);
    }

    private void setPortBaud(int baud) throws Exception {
        _serialPort.setSerialPortParams(baud, _serialPort.getDataBits(),
            _serialPort.getStopBits(), _serialPort.getParity());
        _baud = baud;
    }

    public int size() throws Exception {
        return Integer.parseInt(text("PUCKSZ"));
    }

    /** Whether PUCKTY reports the datasheet read-write. */
    public boolean writeableDatasheet() throws Exception {
        return (Integer.parseInt(text("PUCKTY"), 16) & 1) == 0;
    }

    /** Whether a payload tag starts right after the datasheet. */
    public boolean hasPayload() throws Exception {
        byte[] tag = ("<" + Payload.PAYLOAD_TAG).getBytes();
        byte[] buf = new byte[tag.length];
        skipDatasheet();
        read(buf, 0, buf.length);
        return Arrays.equals(buf, tag);
    }

    /** Erase all but a read-only datasheet and start a write session. */
    public void erase() throws Exception {
        command("PUCKEM", new byte[0], LONG_TIMEOUT);
    }

    public void writeDatasheet(Datasheet datasheet) throws Exception {
        setOffset(0);
        write(datasheet._bytes);
    }

    public int getOffset() throws Exception {
        return Integer.parseInt(text("PUCKGA"));
    }

    public void setOffset(int offset) throws Exception {
        command("PUCKSA " + offset);
    }

    public void write(byte[] data) throws Exception {
        write(data, data.length);
    }

    /** Write len bytes at the memory pointer, MAX_WRITE at a time. */
    public void write(byte[] data, int len) throws Exception {
        for (int done = 0; done < len; done += MAX_WRITE) {
            int n = Math.min(MAX_WRITE, len - done);
            command("PUCKWM " + n, Arrays.copyOfRange(data, done, done + n), TIMEOUT);
        }
    }

    /** Read len bytes at the memory pointer, MAX_READ at a time; each answer is "[" + bytes + "]". */
    public int read(byte[] buf, int offset, int len) throws Exception {
        for (int done = 0; done < len; done += MAX_READ) {
            int n = Math.min(MAX_READ, len - done);
            System.arraycopy(command("PUCKRM " + n), 1, buf, offset + done, n);
        }
        return len;
    }

    /** Flush to persistent memory, ending the write session. */
    public void flush() throws Exception {
        command("PUCKFM", new byte[0], LONG_TIMEOUT);
    }

    public void setInstrumentMode() throws Exception {
        command("PUCKIM");
    }

    public void close() throws IOException {
        _input.close();
        _output.close();
        _serialPort.close();
    }

    private String text(String command) throws Exception {
        return new String(command(command)).trim();
    }

    private byte[] command(String command) throws Exception {
        return command(command, new byte[0], TIMEOUT);
    }

    private byte[] command(String command, byte[] data, long timeout) throws Exception {
        send(command, data);
        return answer(command, timeout);
    }

    /** Drop stale input, then send the command, its CR and its data. */
    private void send(String command, byte[] data) throws IOException {
        _input.skip(_input.available());
        _output.write((command + "\r").getBytes());
        _output.write(data);
        _output.flush();
    }

    /** The answer up to PUCKRDY; an ERR answer or a time-out throws an IOException naming the command. */
    private byte[] answer(String command, long timeout) throws Exception {
        byte[] buf = new byte[MAX_READ + 32];
        int n;
        try {
            // The time-out also covers sending the longest answer at this baud.
            n = Utilities.readUntil(_input, buf, PUCKRDY, timeout + buf.length * 10000L / _baud);
        } catch (IOException e) {
            throw new IOException(command + ": " + e.getMessage());
        }
        String answer = new String(buf, 0, n);
        if (answer.startsWith("ERR ")) {
            throw new IOException(command + ": " + answer.trim());
        }
        return Arrays.copyOf(buf, n);
    }
}
