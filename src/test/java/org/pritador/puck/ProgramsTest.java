package org.pritador.puck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each program, started as its own process as the README starts it, against the device stand-in. */
public class ProgramsTest {
    /**
     * A holds a NUL, CR LF, 0xff and '>', which checks that payload bytes pass through unaltered.
     * Every char is at most 0xff, so StandIn.bytes makes one byte of each, and A.length() is the
     * byte count written into the size attribute.
     */
    static final String A = "binary \0\r\n\u00ff> data";
    static final String B = "text file\n";

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    StandIn _puck;
    File _dir;

    @Before
    public void setUp() {
        _dir = _folder.getRoot();
        _puck = new StandIn(_dir);
    }

    @After
    public void tearDown() throws Exception {
        _puck.stop();
    }

    String run(File dir, String program, String... args) throws Exception {
        // RXTX does not discover the pseudo-terminal link on its own, so its path is passed in the
        // gnu.io.rxtx.SerialPorts property.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Dgnu.io.rxtx.SerialPorts=" + _puck.link,
            "org.pritador.puck." + program));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Reading the output to its end before waitFor keeps the child from blocking on a full
        // pipe. Standard error is merged into standard output, so error messages are captured too.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    String file(String name, String content) throws Exception {
        File file = new File(_dir, name);
        // Written as ISO-8859-1, so the file holds exactly the bytes that StandIn.component and
        // md5 assume.
        Files.write(file.toPath(), StandIn.bytes(content));
        return file.getPath();
    }

    @Test
    public void scanPuckPrintsTheDatasheetAndCapacity() throws Exception {
        _puck.start();
        String output = run(_dir, "ScanPuck", _puck.link.getPath());
        assertTrue(output, output.contains("datasheet size=96\n"));
        assertTrue(output, output.contains("PUCK payload capacity =32672 bytes"));
    }

    @Test
    public void writerWritesEachFileBehindItsTag() throws Exception {
        _puck.write(32768, "");
        // Keeps the first 96 bytes so the test can show that Writer rewrote the datasheet
        // unchanged.
        String datasheet = _puck.read().substring(0, 96);
        _puck.start();
        // -b sets the baud hint and -t the soft-break tries per rate, as UtilitiesTest shows for
        // PuckOptions.
        String output = run(_dir, "Writer", "-b", "19200", "-t", "2", _puck.link.getPath(),
            "SWE-SensorML", file("a.bin", A), "PRITADOR-SIAM", file("b.txt", B));
        assertTrue(output, output.contains("\ndone\n"));
        String tag = "<puck_payload type=%s name=%s size=%d md5=%s next_addr=%s />\n";
        // The first tag's next_addr is captured rather than fixed, and the last tag's must be -1.
        // Each content ends with "</>", and only zero bytes may follow up to the end of memory.
        Pattern payload = Pattern.compile(
            String.format(tag, "SWE-SensorML", "a.bin", A.length(), StandIn.md5(A), "(\\d+)") + Pattern.quote(A + "</>") +
            String.format(tag, "PRITADOR-SIAM", "b.txt", B.length(), StandIn.md5(B), "-1") + Pattern.quote(B + "</>") + "\0+");
        String memory = _puck.read();
        assertEquals(datasheet, memory.substring(0, 96));
        Matcher matcher = payload.matcher(memory.substring(96));
        assertTrue(matcher.matches());
        // Searching from 97 skips the first tag at 96, so this finds where the second tag starts,
        // and next_addr must point exactly there.
        assertEquals(memory.indexOf("<puck_payload", 97), Integer.parseInt(matcher.group(1)));
    }

    @Test
    public void listerPrintsTheDatasheetAndEachTag() throws Exception {
        String first = StandIn.component("SWE-SensorML", "a.bin", A, 200);
        String last = StandIn.component("PRITADOR-SIAM", "b.txt", B, -1);
        // The third component comes after a component whose next_addr is -1, so Lister must not
        // show it, which is checked by the absence of c.xml.
        _puck.write(32768, first + last + StandIn.component("IEEE-1451-xml-TEDS", "c.xml", B, -1));
        _puck.start();
        String output = run(_dir, "Lister", _puck.link.getPath());
        assertTrue(output, output.contains("instrument name=test\n"));
        // Only the tag line, up to its newline, is compared, since the contents themselves are not
        // expected in the listing.
        assertTrue(output, output.contains(first.substring(0, first.indexOf('\n'))));
        assertTrue(output, output.contains(last.substring(0, last.indexOf('\n'))));
        assertFalse(output, output.contains("c.xml"));
    }

    @Test
    public void extractorCopiesEachPayloadFile() throws Exception {
        _puck.write(32768, StandIn.component("SWE-SensorML", "a.bin", A, 0) + StandIn.component("PRITADOR-SIAM", "b.txt", B, -1));
        _puck.start();
        File out = _folder.newFolder("out");
        // Run with the out folder as working directory, so the extracted files land there under
        // their tag names.
        String output = run(out, "Extractor", "-b", "9600", _puck.link.getPath());
        assertTrue(output, output.contains("Retrieved all payloads"));
        // Decoded as ISO-8859-1 so the comparison is byte for byte, including 0xff and NUL.
        assertEquals(A, new String(Files.readAllBytes(new File(out, "a.bin").toPath()), "ISO-8859-1"));
        assertEquals(B, new String(Files.readAllBytes(new File(out, "b.txt").toPath()), "ISO-8859-1"));
    }

    @Test
    public void eraserLeavesNoPayload() throws Exception {
        _puck.write(32768, StandIn.component("SWE-SensorML", "a.bin", A, -1));
        _puck.start();
        run(_dir, "Eraser", _puck.link.getPath());
        assertTrue(_puck.read().matches("\0+"));
        String output = run(_dir, "Lister", _puck.link.getPath());
        assertTrue(output, output.contains("This PUCK has no payload"));
    }

    @Test
    public void writerArgumentErrorsLeaveThePuckUntouched() throws Exception {
        _puck.write(32768, "");
        _puck.start();
        String port = _puck.link.getPath();
        String a = file("a.bin", A);
        // Four bad command lines: a repeated type, a missing file, a directory, and a type without
        // its file. The last one also passes -erase, and the blank payload area must still be all
        // zeros afterwards.
        String output = run(_dir, "Writer", port, "SWE-SensorML", a, "SWE-SensorML", a)
            + run(_dir, "Writer", port, "SWE-SensorML", new File(_dir, "missing").getPath())
            + run(_dir, "Writer", port, "SWE-SensorML", _dir.getPath())
            + run(_dir, "Writer", "-erase", "-b", "9600", port, "SWE-SensorML", a, "PRITADOR-SIAM");
        assertTrue(output, output.contains("Payload types must be unique (SWE-SensorML)"));
        assertTrue(output, output.contains("File does not exist"));
        assertTrue(output, output.contains("File is a directory"));
        assertTrue(output, output.contains("Must specify type/filename pairs"));
        assertFalse(output, output.contains("Assuming PUCK"));
        assertTrue(_puck.read().substring(96).matches("\0+"));
    }

    @Test
    public void writerWhoseFileDoesNotFitFailsOnTheErrAndRestoresTheOldDatasheet() throws Exception {
        _puck.write(1024, "");
        String before = _puck.read();
        _puck.start();
        String output = run(_dir, "Writer", _puck.link.getPath(), "SWE-SensorML", file("big", new String(new char[1000])));
        assertTrue(output, output.contains("Caught exception: java.io.IOException: PUCKWM 32: ERR 0021"));
        // The whole memory, not only the datasheet, must match what was there before Writer ran.
        assertEquals(before, _puck.read());
    }

    @Test
    public void aReadOnlyDatasheetSurvivesWriterAndEraser() throws Exception {
        _puck.write(32768, "");
        String datasheet = _puck.read().substring(0, 96);
        _puck.start("-readonly");
        run(_dir, "Writer", _puck.link.getPath(), "SWE-SensorML", file("b.txt", B));
        String memory = _puck.read();
        assertEquals(datasheet, memory.substring(0, 96));
        // The payload still has to start right at address 96, just past the untouched datasheet.
        assertTrue(memory.startsWith("<puck_payload type=SWE-SensorML name=b.txt", 96));
        run(_dir, "Eraser", _puck.link.getPath());
        memory = _puck.read();
        assertEquals(datasheet, memory.substring(0, 96));
        assertTrue(memory.substring(96).matches("\0+"));
    }

    @Test
    public void extractorRefusesANameOutsideTheWorkingDirectory() throws Exception {
        // The name climbs one level out of the working folder. The test runs in out, so a refused
        // escape leaves no escaped file in its parent _dir.
        _puck.write(32768, StandIn.component("SWE-SensorML", "../escaped", A, -1));
        _puck.start();
        File out = _folder.newFolder("out");
        String output = run(out, "Extractor", _puck.link.getPath());
        assertTrue(output, output.contains("Payload file name \"../escaped\" is outside"));
        assertFalse(new File(_dir, "escaped").exists());
    }

    @Test
    public void listerRefusesATagThatIsTooLong() throws Exception {
        // 300 name characters make a tag far longer than 256 bytes, and the test expects Lister to
        // stop reading at 256.
        _puck.write(32768, "<puck_payload type=SWE-SensorML name=" + new String(new char[300]).replace('\0', 'a') + " />\n");
        _puck.start();
        String output = run(_dir, "Lister", _puck.link.getPath());
        assertTrue(output, output.contains("Too many bytes (256) in tag (max=256)"));
    }
}
