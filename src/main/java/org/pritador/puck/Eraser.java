/*
 * Erases a PUCK from the command line over a serial port. main reads options with
 * Utilities.PuckOptions, takes the last argument as the port name and passes both to execute.
 * execute opens the port at 9600 baud through initSerialPort and builds a Puck_1_3 on it. It then
 * prints the datasheet and the remaining payload capacity, and calls erase, flush,
 * setInstrumentMode and close in that order. The opened SerialPort is kept in a field so that
 * initSerialPort can hand it to execute.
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

public class Eraser {
    static Logger _log4j = Logger.getLogger(Eraser.class);
    /**
     * Null until initSerialPort opens the port; execute passes it to Puck_1_3 only after that call
     * has returned true.
     */
    SerialPort _serialPort = null;
    public final static int     _PUCK_DEFAULT_BAUD = 9600;
    //----------------------------------------------------------------------
    public static void main (String args[]) {
        // Setup _log4j logging
        PropertyConfigurator.configure(System.getProperties());
        PatternLayout layout = new PatternLayout("%r %-5p %x %c{1} [%t]: %m%n");
        BasicConfigurator.configure(new ConsoleAppender(layout));
        boolean error = false;
        // With no arguments there is no port name, so args[args.length-1] below would fail; the
        // usage text is printed instead.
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
        // The port is always the final argument, placed after any options that processArgs
        // accepted.
        String port = args[args.length-1];
        _log4j.debug("set gnu.io.rxtx.SerialPorts=" + port);
        // RXTX reads this property to limit the ports it enumerates, so the lookup in
        // initSerialPort only considers the named port.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        
        
        Eraser app = new Eraser();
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
        } catch (Exception e) {
            _log4j.error("Caught exception while trying to go to PUCK mode", e);
            throw e;
        }

        // read and display the datasheet info
        Puck.Datasheet sheet = puck.readDatasheet();
        System.out.println("\nDatasheet:\n" + sheet);
        // Capacity is total memory less the datasheet; for example, a size() of 8192 with a
        // 96-byte datasheet leaves 8096 bytes.
        System.out.println("\nPayload capacity = " + (puck.size()-sheet.size()) + " bytes\n");
        System.out.flush();

        // A read-only datasheet gets skipDatasheet called before erase, while a writeable one goes
        // straight to erase.
        if (!puck.writeableDatasheet()) {
            _log4j.debug("Skip read-only datasheet");
            puck.skipDatasheet();
        }

        // erase
        _log4j.debug("erase PUCK");
        // The calls run in a fixed order: erase, then flush, then the switch back to instrument
        // mode, and close last, after the puck is no longer needed.
        puck.erase();
        puck.flush();
        puck.setInstrumentMode();
        puck.close();
    }
    
    /**
     * Opens the named port and changes only its baud rate, keeping the port's current data bits,
     * stop bits and parity. Each failure (unknown name, port held by another owner, rejected
     * parameters) prints a stack trace and returns false, which execute turns into an exception.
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
            // Registers this class name as the port owner and waits up to 1000 ms for a current
            // owner to release it.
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
