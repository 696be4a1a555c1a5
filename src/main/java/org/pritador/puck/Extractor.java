/*
 * Copies every payload file stored in a PUCK into the current working directory. main reads
 * options and the trailing port name. execute opens the port at 9600 baud, builds a Puck_1_3,
 * records its baud and switches it to the fast rate, then prints the datasheet and capacity.
 * extract runs only when hasPayload is true and walks a Payload.InputStream one descriptor at a
 * time, writing each file under a name checked by outputFile. The recorded baud is restored before
 * the puck is returned to instrument mode and closed.
 */
package org.pritador.puck;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class Extractor {
    static Logger _log4j = Logger.getLogger(Extractor.class);
    SerialPort _serialPort = null;
    public final static int     _PUCK_DEFAULT_BAUD = 9600;
    /**
     * Holds -1 until execute records the puck's baud, which happens before setFastBaud changes it.
     */
    int _originalBaud = -1;
    //----------------------------------------------------------------------
    public static void main (String args[]) {
        // Setup _log4j logging
        PropertyConfigurator.configure(System.getProperties());
        PatternLayout layout = new PatternLayout("%r %-5p %x %c{1} [%t]: %m%n");
        BasicConfigurator.configure(new ConsoleAppender(layout));
        boolean error = false;
        if (args.length < 1) {
            error = true;
        }
        Utilities.PuckOptions opts = new Utilities.PuckOptions();
        try {
            opts.processArgs(args);
        } catch (Exception e) {
            System.err.println(e);
            error = true;
        }
        if (error) {
            String callerName = System.getProperties().getProperty("caller.name", "extractPuck");
            System.out.println("usage: " + callerName + " " +
                               Utilities.PuckOptions.printOptions() +
                               " <port>");
            return;
        }
        String port = args[args.length-1];
        _log4j.debug("set gnu.io.rxtx.SerialPorts=" + port);
        // RXTX reads this property to limit port enumeration to the one named port.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);

        Extractor app = new Extractor();
        try {
            app.execute(port, opts._triesPerBaud, opts._baudHint);
        } catch (Exception e) {
            System.err.println("Caught exception: " + e);
            System.exit(1);
        }
        // The exit status is 1 if execute threw, else 0.
        System.exit(0);
    }

    public void execute(String port, int triesPerBaud, int baudHint) throws Exception {
        _log4j.debug("execute(): portName=" + port + ", triesPerBaud=" + triesPerBaud + ", baudHint=" + baudHint);

        // initialize PUCK IO port, default baud
        if (!initSerialPort(port, _PUCK_DEFAULT_BAUD)) {
            throw new Exception("Failed to initialize " + port);
        }

        Puck_1_3 puck = null;
        try {
            System.out.println("Assuming PUCK v1.3 protocol\n");
            puck = new Puck_1_3(_serialPort, triesPerBaud, baudHint);
            // The baud must be read before setFastBaud; otherwise the value restored at the end
            // would be the fast rate.
            _originalBaud = puck.getBaud();
            puck.setFastBaud();
        } catch (Exception e) {
            _log4j.error("Caught exception while trying to go to PUCK mode", e);
            throw e;
        }

        // read and display the datasheet info
        Puck.Datasheet sheet = puck.readDatasheet();
        System.out.println("\nDatasheet:\n" + sheet);
        System.out.println("\nPayload capacity = " + (puck.size()-sheet.size()) + " bytes\n");

        if (puck.hasPayload()) {
            extract(puck);
        } else {
            System.out.println("This PUCK has no payload");
        }
        // Restoring the baud before setInstrumentMode and close leaves the puck at the rate it had
        // when found; this runs only if no earlier step threw.
        puck.setBaud(_originalBaud);
        puck.setInstrumentMode();
        puck.close();
    }

    /**
     * Reads a descriptor, then exactly descr._size bytes of file data that follow it, and repeats
     * until getNextTagAddress returns -1. A null descriptor ends the method at once, without
     * printing the closing message.
     */
    protected void extract(Puck puck) throws Exception {
        Payload.InputStream pis = new Payload.InputStream(puck);
        Payload.Descriptor descr = null;
        valid_descriptors:
        while (true) {
            descr = Payload.getNextDescriptor(pis);
            if (descr == null) return;
            System.out.println(descr);
            FileOutputStream out = new FileOutputStream(outputFile(descr._name));
            System.out.print("Writing file \"" + descr._name + "\"...");
            for(int i=0; i < descr._size; i++) {
                int ic = pis.read();
                // A short stream closes the partial file and reports how far it got; for example,
                // a 100-byte file whose data ends after 40 reads gives "after 40 bytes".
                if (ic == -1) {
                    out.close();
                    throw new Exception("Premature end of payload section, after " + i + " bytes");
                }
                out.write(ic);
            }
            out.close();
            System.out.println("done.");
            // A value of -1 marks the last descriptor, so no further descriptor is read from the
            // stream.
            if (descr.getNextTagAddress() == -1) break valid_descriptors;
        }
        System.out.println("Retrieved all payloads");
    }

    /**
     * Resolves a payload name against the canonical working directory and throws for any result
     * outside it, such as ../x or an absolute path elsewhere. Canonical forms remove . and ..
     * segments and symbolic links before the prefix test.
     */
    private File outputFile(String name) throws Exception {
        File baseDir = new File(".").getCanonicalFile();
        File file = new File(baseDir, name).getCanonicalFile();
        String basePath = baseDir.getPath();
        // Without the trailing separator, a base of /data/out would accept /data/outside/f. With
        // it, the name "." is also rejected, because /data/out does not start with /data/out/.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getPath().startsWith(basePath)) {
            throw new Exception("Payload file name \"" + name + "\" is outside " + baseDir);
        }
        return file;
    }
    
    /**
     * Opens the port and changes only its baud, keeping the data bits, stop bits and parity; any
     * failure prints a stack trace and returns false, which execute turns into an exception.
     */
    private boolean initSerialPort(String portName, int baud_rate) {
        // open _serialPort
        CommPortIdentifier portId = null;
        try {
            portId  = CommPortIdentifier.getPortIdentifier(portName);
        } catch (NoSuchPortException e) {
            System.out.println("No such port " + portName + " " + e);
            e.printStackTrace();
            return false;
        }
        try {
            // Registers this class name as the owner and waits up to 1000 ms for the port to be
            // released.
            _serialPort = (SerialPort) portId.open(this.getClass().getName(), 1000);
        } catch (PortInUseException e) {
            System.out.println("Port " + portName + " is in use " + e);
            e.printStackTrace();
            return false;
        }
        
        try {
            _serialPort.setSerialPortParams(baud_rate,
                                           _serialPort.getDataBits(),
                                           _serialPort.getStopBits(),
                                           _serialPort.getParity());
        } catch (UnsupportedCommOperationException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
