package org.pritador.puck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Payload over a Puck_1_3 on the device stand-in's port, and Payload.Descriptor's rules. */
public class PayloadTest {
    static final String SENSORML = "<sensorML/>\r\n";
    /** Nothing can be written at this name, so a broken check leaves no file behind. */
    static final String OUTSIDE = "/proc/escaped";
    static String _payload;

    @ClassRule
    public static TemporaryFolder _folder = new TemporaryFolder();
    static StandIn _device;
    static Puck_1_3 _puck;

    @BeforeClass
    public static void setUp() throws Exception {
        _device = new StandIn(_folder.getRoot());
        // The SensorML component names a relative file, a.xml, and the PRITADOR-SIAM component
        // carries OUTSIDE as its name with next_addr -1, so the second extract call in the refusal
        // test reaches a name that must be refused.
        _payload = StandIn.component("SWE-SensorML", "a.xml", SENSORML, 0) + StandIn.component("PRITADOR-SIAM", OUTSIDE, "x", -1);
        // A 4096-byte memory holds the 96-byte datasheet, then the payload, and zeros to the end.
        // The dump test counts on that total.
        _device.write(4096, _payload);
        _device.start();
        // RXTX finds only the ports named here before its first look-up.
        System.setProperty("gnu.io.rxtx.SerialPorts", _device.link.getPath());
        SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(_device.link.getPath()).open("PayloadTest", 1000);
        // Tries 9600 baud first, with up to three soft breaks at each rate, before it moves on to
        // the other rates.
        _puck = new Puck_1_3(port, 3, 9600);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        _puck.close();
        _device.stop();
    }

    @Test
    public void extractCopiesThePayloadOfThatType() throws Exception {
        File out = new File(_folder.getRoot(), "out.xml");
        // The output path is passed in explicitly, so the name in the tag, a.xml, only shows up in
        // the returned descriptor and not as a file.
        Payload.Descriptor descriptor = Payload.extract(_puck, "SWE-SensorML", out.getPath());
        assertEquals("a.xml", descriptor.getName());
        assertEquals(SENSORML, new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void extractRefusesAMissingTypeAndANameOutsideTheWorkingDirectory() throws Exception {
        try {
            Payload.extract(_puck, "IEEE-1451-xml-TEDS");
            fail();
        } catch (Exception e) {
            assertEquals("Couldn't find IEEE-1451-xml-TEDS payload", e.getMessage());
        }
        try {
            Payload.extract(_puck, "PRITADOR-SIAM");
            fail();
        } catch (Exception e) {
            assertEquals("Payload name \"" + OUTSIDE + "\" is outside the working directory", e.getMessage());
        }
    }

    @Test
    public void dumpPrintsThePayloadSection() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Payload.dump(new Payload.InputStream(_puck), new PrintStream(out, true, "ISO-8859-1"), 0);
        // Dump is expected to print every byte after the datasheet: 4096 − 96 = 4000. ISO-8859-1
        // keeps one char per byte, so the payload text is followed directly by the first zero of
        // the blank rest.
        assertEquals(4096 - 96, out.size());
        assertTrue(out.toString("ISO-8859-1").startsWith(_payload + "\0"));
    }

    @Test
    public void puckThrowsOnAnErrAnswer() throws Exception {
        try {
            _puck.write(new byte[1]);
            fail();
        } catch (IOException e) {
            assertEquals("PUCKWM 1: ERR 0023", e.getMessage());
        }
    }

    @Test
    public void descriptorNamesEveryMissingAttributeAndRejectsABadSize() throws Exception {
        try {
            // The tag carries only name, so all four other attributes must be reported, in this
            // order.
            new Payload.Descriptor("<puck_payload name=a.xml />\n", 0);
            fail();
        } catch (Exception e) {
            assertEquals("Missing tag attributes: type size MD5 nextAddress", e.getMessage());
        }
        try {
            // Every attribute is present here, so the only failure left is size, which is not a
            // number.
            new Payload.Descriptor("<puck_payload type=x name=a size=big md5=0 next_addr=-1 />\n", 0);
            fail();
        } catch (Exception e) {
            assertEquals("Invalid payload size: size=big", e.getMessage());
        }
    }
}
