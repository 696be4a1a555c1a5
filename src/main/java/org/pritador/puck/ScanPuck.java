/*
 * Command-line tool that opens the serial port named in its single argument at 9600 baud, puts the
 * attached device into PUCK mode with the v1.3 protocol, prints its datasheet, the datasheet size
 * and the remaining payload capacity, then returns the device to instrument mode and closes it.
 * main sets up log4j and calls execute, which first has initSerialPort fill the shared _serialPort
 * field; the Puck_1_3 object is built on that port, so execute stops when port setup fails.
 */
package org.pritador.puck;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/** Reading test program - gets datasheet... */
public class ScanPuck  {

    private final int _PUCK_DEFAULT_BAUD = 9600;

    private SerialPort _serialPort = null;
    private InputStream _serialPuckIn = null;
    private OutputStream _serialPuckOut = null;

	public static void main (String args[]) {
        if (args.length < 1) {
            System.out.println("usage: java ReadPuck [comm_port]");
            System.exit(1);
        }

        // get properties used to configure log4j
		PropertyConfigurator.configure(System.getProperties());

        // Set log4j defaults
        PatternLayout layout = new PatternLayout("%r %-5p %x %c{1} [%t]: %m%n");
        // log4j first takes settings from the system properties, then a console appender with this
        // pattern is added.
        BasicConfigurator.configure(new ConsoleAppender(layout));

        ScanPuck app = new ScanPuck();
        try {
            // Only args[0] is used and any extra arguments are ignored; any exception from execute
            // ends the process with status 1.
            app.execute(args[0]);
        }catch (Exception e) {
            System.err.println(e);
            System.err.println("OK, return");
            System.exit(1);
        }
	}



	public void execute(String portName) throws Exception {

        // initSerialPort reports failure by returning false rather than throwing, so the failure
        // is turned into an exception here for main to report.
        if (!initSerialPort(portName, _PUCK_DEFAULT_BAUD)) {
            throw new Exception("Failed to initialize " + portName);
        }

        // we will just try with PUCK v1.3 for now
        Puck_1_3 puck = null;

        try {
            System.out.println("Assuming PUCK v1.3 protocol\n");
            puck = new Puck_1_3(_serialPort);
            // If entering PUCK mode fails, the port is closed here and execute returns normally,
            // so main sees no exception.
            puck.setPuckMode(3);
        }catch (Exception e) {
            System.err.println("Caught exception while trying to go to PUCK mode");
            System.err.println(e);
            _serialPort.close();
            return;
        }

        try {
            Puck.Datasheet datasheet = puck.readDatasheet();
            System.out.println("Datasheet:\n" + datasheet);

            System.out.println("PUCK datasheet size=" + datasheet.size() + " bytes");
            // Capacity is the total PUCK size minus the datasheet size; for example, a 4096-byte
            // PUCK with a 96-byte datasheet leaves 4000 bytes.
            System.out.println("PUCK payload capacity =" + (puck.size()-datasheet.size())  + " bytes");

            puck.setInstrumentMode();
        } finally {
            // The puck is closed even if reading the datasheet or switching modes throws, and the
            // exception still reaches main.
            puck.close();
        }

	}

    /** Initialize the serial port handle. Return boolean whether successful or not */
    private boolean initSerialPort (String portName, int baud_rate) {
        CommPortIdentifier commPortId = null;

        try {
            commPortId = CommPortIdentifier.getPortIdentifier(portName);
        } catch (NoSuchPortException e) {
            System.out.println("No such port " + portName + " " + e);
            e.printStackTrace();
            return false;
        }

        try {
            // open waits up to 1000 ms to take ownership of the port and registers this class's
            // name as the owner.
            _serialPort = (SerialPort) commPortId.open(getClass().getName(), 1000);
        }catch (PortInUseException e) {
            System.out.println("Port " + portName + " is in use " + e);
            e.printStackTrace();
            return false;
        }

        // now set baud, # data bits, # stop bits, and parity
        try {
            // Only the baud rate changes; data bits, stop bits and parity keep the port's current
            // values.
            _serialPort.setSerialPortParams(baud_rate, _serialPort.getDataBits(),
                _serialPort.getStopBits(), _serialPort.getParity());
        } catch (UnsupportedCommOperationException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // Convert a byte buffer to a string of hex digits, for dumping message buffers.
    private String bytesToHexString(byte[] b) {
        String hexChars = "0123456789abcdef";
        StringBuffer byteString = new StringBuffer();
        for ( int i = 0; i < b.length; i++ ){
            int hex = b[ i ] & 0xFF;
            byteString.append( hexChars.charAt( hex >> 4 ) );
            byteString.append( hexChars.charAt( hex & 0x0f ) );
        }
        return byteString.toString();
    }

}
