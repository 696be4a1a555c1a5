package org.pritador.puck;

import com.Ostermiller.util.MD5InputStream;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/** A program for writing data files to a PUCK. Command line args are the filetype,
 * and path to file, in pairs after the port.
 */

public class Writer  {

    static Logger _log4j = Logger.getLogger(Writer.class);

    private final static int _PUCK_DEFAULT_BAUD = 9600;

    protected SerialPort _serialPort = null;
    private CommPortIdentifier _commPortId = null;

    // 0 = initializing, 1 = write pending, 2 = write complete
    private int _state = 0;
    private Puck.Datasheet _oldDatasheet = null;
    private Puck_1_3 _puck;
    int _originalBaud = -1;


    /**
     * The hook runs endApp on any JVM exit, including the System.exit in main, so an interrupted
     * write can be undone.
     */
    public Writer() {
        Runtime.getRuntime().addShutdownHook(
            new Thread() {
                public void run() {endApp();}
            }
        );
    }

    final void endApp() {
        _log4j.debug("running shutdown hook");

        try {
            // Only state 1 triggers a restore: the payload is erased, the old datasheet rewritten,
            // and the PUCK set back to its original baud and instrument mode.
            switch (getState()) {
            case 0:
                _log4j.debug("Terminating during init");
                break;
            case 1:
                _log4j.debug("Terminating during pending write");
                _log4j.debug("restoring original datasheet");
                initializePuck(getPuck(), getOldDatasheet());
                endWrite(getPuck());
                break;
            case 2:
                _log4j.debug("Terminating with write complete");
                break;
            default:
                _log4j.debug("Terminating normally");
            }
        }catch (IOException e) {
            System.out.println(e);
        }catch (Exception e) {
            System.out.println(e);
        }
    }

    public int  getState() {
        return _state;
    }
    public Puck.Datasheet getOldDatasheet() {
        return _oldDatasheet;
    }
    public Puck_1_3 getPuck() {
        return _puck;
    }

	public static void main (String args[]) {

        // get properties used to configure log4j
		PropertyConfigurator.configure(System.getProperties());

        // Set log4j defaults
        PatternLayout layout = new PatternLayout("%r %-5p %x %c{1} [%t]: %m%n");
        BasicConfigurator.configure(new ConsoleAppender(layout));

        boolean error = false;
        // At least 3 args are required; (port) (type1) (file1)
        if (args.length < 3)
            error = true;

        Utilities.PuckOptions options = new Utilities.PuckOptions();
        int lastStdArgIndex = -1;
        try {
            lastStdArgIndex = options.processArgs(args);
        }catch (Exception e) {
            System.err.println(e);
            error = true;
        }

        if (error) {
            String caller = System.getProperties().getProperty("caller.name", "writePuck");
            System.out.println("usage: " + caller + " " +
                Utilities.PuckOptions.printOptions()  +
                "[-erase] <port> <type1> <file1> [<type2> <file2>...]");

            return;
        }

        // The port follows the last option value; with no options lastStdArgIndex is -1 and the
        // port is args[0].
        String commPort = args[lastStdArgIndex+1];
        _log4j.debug("set gnu.io.rxtx.SerialPorts=" + commPort);
        // Limits RXTX port enumeration to just this port.
        System.setProperty("gnu.io.rxtx.SerialPorts", commPort);

        int startPairsIndex = lastStdArgIndex + 2;

        Writer app = new Writer();
        try {
            _log4j.debug("startPairsIndex=" + startPairsIndex);
            app.execute(commPort, args, startPairsIndex, options._triesPerBaud, options._baudHint);
        }catch (Exception e) {
            System.err.println("Caught exception: " + e);
            System.exit(1);
        }

        // Exiting runs the shutdown hook; after a full write the state is 2, so nothing is
        // restored.
        System.exit(0);

	}


    /** Before writing a new datasheet, go to puck mode and and erase previous datasheet. */

    public void initializePuck(Puck_1_3 puck, Puck.Datasheet datasheet) throws IOException, Exception {
        // if the datasheet is read-only, skip it before erasing
        if (!puck.writeableDatasheet()) {
            _log4j.debug("puck datasheet is read-only; skip before erase");
            puck.skipDatasheet();
        }

        _log4j.debug("erase PUCK payload...");
        puck.erase();
        _log4j.debug("Done with erase().");

        // write original datasheet back to the puck if its writeable
        if (puck.writeableDatasheet()) {
            _log4j.debug("writing PUCK datasheet...");
            puck.writeDatasheet(datasheet);
            _log4j.debug("datasheet done...");
        }
        else {
            _log4j.debug("PUCK datasheet is read-only");
            puck.skipDatasheet();
        }
    }

    /** run this to clean up and restore prior state */
    public void endWrite(Puck_1_3 puck) throws IOException, Exception {
        _log4j.debug("puck.flush()");
        // Pending writes go out before the baud is changed back and the PUCK closed.
        puck.flush();

        // Returns to the baud found when the PUCK was first contacted, undoing setFastBaud.
        puck.setBaud(_originalBaud);

        puck.setInstrumentMode();
        puck.close();
    }


	public void execute(String portName, String args[], int startPairsIndex, int triesPerBaud, int baudHint)
        throws IOException, Exception {
            _log4j.debug("execute(): portName=" + portName + ", triesPerBaud=" + triesPerBaud +
                ", baudHint=" + baudHint);

        _log4j.debug("setting state INITIALIZING");
        _state = 0;

        //find out number of puck files we want to write, and make sure params sensible...
        if ((args.length-startPairsIndex)%2 != 0) {
            System.err.println("Must specify type/filename pairs");
            return;
        }
        Vector payloadTypes = new Vector();
        boolean argError = false;


        // All pairs are checked before the port is opened, so a duplicate type or a bad file
        // leaves the PUCK untouched.
        for (int i=startPairsIndex; i < (args.length-1); i+=2) {
            if (payloadTypes.indexOf(args[i]) == -1) {
                payloadTypes.add(args[i]);
            }
            else {
                System.err.println("Payload types must be unique (" + args[i] +")");
                argError = true;
            }

            try {
                File file = new File(args[i+1]);
                if (!file.exists()) {
                    System.err.println("File does not exist (" + args[i+1] + ")");
                    argError = true;
                }
                if (file.isDirectory()) {
                    System.err.println("File is a directory (" + args[i+1] + ")");
                    argError = true;
                }
            }catch (NullPointerException e) {
                System.err.println ("Null file name (arg " + (i+1) + ")");
            }
        }
        if (argError) {
            return;
        }

        // configure the serial port params
        if (!initSerialPort(portName, _PUCK_DEFAULT_BAUD)) {
            System.err.println("Failed to initialize comm port: " + portName);
            return;
        }

        // initialize the PUCK, finding its baud
        System.out.println("Assuming PUCK v1.3 protocol\n");
        _puck = new Puck_1_3(_serialPort, triesPerBaud, baudHint);
        // Saved before setFastBaud so endWrite, including the one run from the shutdown hook, can
        // return to it.
        _originalBaud = _puck.getBaud();
        // Read before state 1 is entered, so the shutdown hook always has a datasheet to restore.
        _oldDatasheet = _puck.readDatasheet();
        System.out.println("PUCK payload capacity=" + (_puck.size()-_oldDatasheet.size()) + " bytes");

        _puck.setFastBaud();

        _log4j.debug("setting state WRITE_PENDING");
        // From here on, an interrupted run erases the payload and rewrites the old datasheet.
        _state = 1;

        // erase the payload region and restore the datasheet before writing new data files
        initializePuck(_puck, _oldDatasheet);

        byte buf[]=new byte[WRITE_INPUT_BUFFER_LEN];
        int fileSize = 0;
        int nextTagAddress;

        _log4j.debug("args.length=" + args.length + ", startPairsIndex=" + startPairsIndex);
        // Tag addresses start from the PUCK's offset as left by initializePuck.
        nextTagAddress = _puck.getOffset();
        for (int i=startPairsIndex; i < (args.length-1); i+=2) {
            String payloadType = args[i];
            String filename = args[i+1];

            System.out.println("Writing " + filename + ", type=" + payloadType);

            // not efficient: we just read the file multiple times...
            File file = new File(filename);
            MD5InputStream md5Input = new MD5InputStream(new FileInputStream(file));
            fileSize = (int) file.length();
            // The whole file is read once for its MD5, because the tag that precedes the file
            // embeds both size and hash.
            while (md5Input.available() > 0) {
                md5Input.read(buf);
            }
            String md5String = md5Input.getHashString();
            md5Input.close();

            // Built with next_addr=0 only so its length can feed the address calculation below.
            String tag = "<puck_payload type=" +  payloadType + " " +
                  "name=" + file.getName() + " " +
                  "size=" + fileSize + " " +
                  "md5=" + md5String + " " +
                  "next_addr=" + 0 + " " +
                "/>\n";

            // update next tag address to point past this tag, file and sentinel; in the tag the
            // placeholder "0" gives way to the digits of the address itself
            int withoutDigits = nextTagAddress + tag.length() - 1 + fileSize + TAG_PAD_BYTES;
            nextTagAddress = withoutDigits + 1;
            while (withoutDigits + String.valueOf(nextTagAddress).length() != nextTagAddress)
                nextTagAddress = withoutDigits + String.valueOf(nextTagAddress).length();

            // special case: if this is the last index, then set terminating next addr
            if (i == (args.length-2)) {
                // Only the final pair has i equal to args.length-2; next_addr=-1 marks the end of
                // the chain.
                _log4j.debug("NO MORE PAYLOADS");
                nextTagAddress = -1;
            }
            // next_addr is the running address plus this tag's length, the file size and the
            // 3-byte sentinel, e.g. 96 + 93 + 1000 + 3 = 1192.
            tag = "<puck_payload type=" +  payloadType + " " +
                    "name=" + file.getName() + " " +
                    "size=" + fileSize + " " +
                    "md5=" + md5String + " " +
                    "next_addr=" + nextTagAddress + " " +
                "/>\n";

            System.out.println("Write tag: " + tag);

            try {
                // write tag to puck at next offset (always appending to payload)
                _puck.write(tag.getBytes());
            }catch (IOException e) {
                System.err.println("Failed to write tag \"" + tag + "\" to PUCK");
                throw e;
            }

            System.out.println("Writing file \"" + filename + "\" to puck\n");

            try (FileInputStream input = new FileInputStream(file)) {
                // Reads in chunks of up to 1024 bytes and sends only the count actually read.
                while (input.available() > 0) {
                    int len = input.read(buf);
                    if (len > 0) {
                        _puck.write(buf, len);
                    }
                    System.out.print(".");
                    System.out.flush();
                }
                System.out.println("\n");

                // sentinel xml-ish tag at end of file
                tag = "</>";
                // Each file is followed by the 3-byte "</>" sentinel.
                _puck.write(tag.getBytes(), tag.length());
            }catch (IOException e) {
                System.err.println("Failed to write file " + filename + " to PUCK: " + e);
                throw e;
            }
        }

        // finish up writing to PUCK
        endWrite(_puck);

        _log4j.debug("setting state WRITE_COMPLETE");
        // State 2 stops the shutdown hook from restoring the old datasheet.
        _state = 2;

        System.out.println("close the serial port");
        _serialPort.close();
        System.out.println("done");

    }


    /** Initialize the serial port handle, and return boolean whether successful or not */
    protected boolean initSerialPort (String comPortName, int baud_rate) {

        try {
            _commPortId = CommPortIdentifier.getPortIdentifier(comPortName);
        } catch (NoSuchPortException e) {
            System.err.println("No such port " + comPortName + ": " + e);
            return false;
        }

        try {
            // Waits up to 1000 ms for the port before PortInUseException is thrown.
            _serialPort = (SerialPort) _commPortId.open(getClass().getName(), 1000);
        }catch (PortInUseException e) {
            System.err.println("Port " + comPortName + " is in use " + e);
            return false;
        }

        // now set baud, # data bits, # stop bits, and parity
        try {
            // Only the baud changes; the other line settings keep their current values.
            _serialPort.setSerialPortParams(baud_rate, _serialPort.getDataBits(),
                _serialPort.getStopBits(), _serialPort.getParity());

        } catch (UnsupportedCommOperationException e) {
            System.err.println("Error while setting serial port parameters: " + e);
            return false;
        }

        return true;
    }

    /** Constants. */
    // write input buffer size
    private static final int WRITE_INPUT_BUFFER_LEN = 0x400;

    /**
     * Extra bytes added to each next_addr step beyond the tag and file lengths: the "</>"
     * sentinel written after each file.
     */
    private static final int TAG_PAD_BYTES = 3;

}
