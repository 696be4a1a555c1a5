/*
 * Prints a PUCK's datasheet and the descriptor of each payload file without copying any file data.
 * main reads options and the trailing port name. execute opens the port at 9600 baud, builds a
 * Puck_1_3, records its baud and switches it to the fast rate, then prints the datasheet and
 * capacity. It lists descriptors only when hasPayload is true, then restores the baud, returns the
 * puck to instrument mode and closes it. listPayloadDescriptors moves through a
 * Payload.InputStream by skipping over each file's bytes.
 */
package org.pritador.puck;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class Lister {
    static Logger _log4j = Logger.getLogger(Lister.class);
    SerialPort _serialPort = null;
    public final static int     _PUCK_DEFAULT_BAUD = 9600;
    /**
     * Holds -1 until execute reads the puck's baud; setBaud writes it back at the end of execute.
     */
    int _originalBaud = -1;
    //----------------------------------------------------------------------
    public static void main (String args[]) {
        // Setup _log4j logging
        PropertyConfigurator.configure(System.getProperties());
        PatternLayout layout = new PatternLayout("%r %-5p %x %c{1} [%t]: %m%n");
        BasicConfigurator.configure(new ConsoleAppender(layout));
        boolean error = false;
        // Without any argument there is no port name to take from the end of args, so usage is
        // printed instead.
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
            String callerName = System.getProperties().getProperty("caller.name", "listPuck");
            System.out.println("usage: " + callerName + " " +
                               Utilities.PuckOptions.printOptions() + 
                               "<port>");
            return;
        }
        // The port is always the final argument, after the options processArgs accepted.
        String port = args[args.length-1];
        _log4j.debug("set gnu.io.rxtx.SerialPorts=" + port);
        // RXTX reads this property to limit port enumeration to the one named port.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);

        Lister app = new Lister();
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
            // Read before setFastBaud so that the starting rate, not the fast one, is restored at
            // the end.
            _originalBaud = puck.getBaud();
            puck.setFastBaud();
        } catch (Exception e) {
            _log4j.error("Caught exception while trying to go to PUCK mode", e);
            throw e;
        }

        // read and display the datasheet info
        Puck.Datasheet sheet = puck.readDatasheet();
        System.out.println("\nDatasheet:\n" + sheet);
        // Total size minus datasheet size; for example, 8192 minus a 96-byte datasheet prints
        // 8096.
        System.out.println("\nPayload capacity = " + (puck.size()-sheet.size()) + " bytes\n");
        System.out.flush();

        if (puck.hasPayload()) {
            listPayloadDescriptors(puck);
        } else {
            System.out.println("This PUCK has no payload");
        }
        // The original baud is set back before instrument mode and close, on the normal path only.
        puck.setBaud(_originalBaud);
        puck.setInstrumentMode();
        puck.close();
    }

    /**
     * Each descriptor is followed by getSize() bytes of file data, so skipping that many puts the
     * stream at the next descriptor. The loop ends when getNextTagAddress returns -1. A null
     * descriptor returns early, so the count is logged only on the -1 path.
     */
    protected void listPayloadDescriptors(Puck puck) throws Exception {
        Payload.InputStream pis = new Payload.InputStream(puck);
        Payload.Descriptor descr = null;
        int nDescriptors = 0;
        valid_descriptors:
        while (true) {
            descr = Payload.getNextDescriptor(pis);
            if (descr == null) return;
            System.out.println(descr);
            nDescriptors++;
            pis.skip(descr.getSize());  // leapfrog through file data.
            if (descr.getNextTagAddress() == -1) break valid_descriptors;
        }
        _log4j.debug("Got " + nDescriptors + " descriptors - done");
    }
    
    /**
     * Opens the named port and changes only its baud, keeping the data bits, stop bits and parity.
     * Any failure prints a stack trace and returns false, which execute turns into an exception.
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
