/*
 * Stand-in for a PUCK device, not the real instrument: it answers the PUCK v1.3 commands of
 * shared/puck-protocol.md on standard input and output, so that the tools can run without
 * hardware. stubs/puck-device joins it to a pseudo-terminal. The memory lives in <memory-file>.
 *
 * usage: java stubs/PuckDevice.java [-size N] [-readonly] <memory-file>
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class PuckDevice {
    static final int DATASHEET_SIZE = 96;
    static final List<Integer> BAUDS = Arrays.asList(9600, 19200, 38400, 57600, 115200);

    byte[] _memory;
    Path _file;
    boolean _readOnly;
    boolean _puckMode = false;
    boolean _writeSession = false;
    int _pointer = 0;
    DataInputStream _in = new DataInputStream(System.in);
    OutputStream _out = System.out;

    public static void main(String[] args) throws IOException {
        int size = 32768;
        boolean readOnly = false;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-size")) size = Integer.parseInt(args[++i]);
            else if (args[i].equals("-readonly")) readOnly = true;
        }
        PuckDevice device = new PuckDevice(Path.of(args[args.length - 1]), size, readOnly);
        System.err.println("PUCK device stand-in ready");
        device.run();
    }

    PuckDevice(Path file, int size, boolean readOnly) throws IOException {
        _file = file;
        _readOnly = readOnly;
        if (Files.exists(file)) {
            _memory = Files.readAllBytes(file);
        } else {
            _memory = new byte[size];
            _memory[19] = DATASHEET_SIZE;
            byte[] name = "PUCK device stand-in".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, _memory, 32, name.length);
            save();
        }
    }

    void save() throws IOException {
        Files.write(_file, _memory);
    }

    void run() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = _in.read()) != -1) {
            line.append((char) c);
            // The soft break is recognised from the characters alone. A real PUCK also needs a
            // pause between the @ group and the ! group, which this stub never times.
            if (line.toString().endsWith("@@@@@@!!!!!!")) {
                line.setLength(0);
                if (_puckMode) answer("");
                _puckMode = true;
            } else if (c == '\r') {
                String command = line.substring(0, line.length() - 1).trim();
                line.setLength(0);
                if (_puckMode) command(command.split(" "));
            } else if (line.length() > 256) {
                line.delete(0, 128);
            }
        }
    }

    void answer(String text) throws IOException {
        _out.write((text + "PUCKRDY\r").getBytes(StandardCharsets.US_ASCII));
        _out.flush();
    }

    void command(String[] words) throws IOException {
        String name = words[0];
        int arg = 0;
        try {
            if (words.length > 1) arg = Integer.parseInt(words[1]);
        } catch (NumberFormatException e) {
            answer("ERR 0004\r");
            return;
        }
        switch (name) {
        case "PUCK":
            answer("");
            break;
        case "PUCKRM":
            if (arg < 0 || arg > 1024) {
                answer("ERR 0020\r");
            } else if (_pointer + arg > _memory.length) {
                answer("ERR 0021\r");
            } else {
                _out.write('[');
                _out.write(_memory, _pointer, arg);
                _out.write(']');
                _pointer += arg;
                answer("");
            }
            break;
        case "PUCKWM":
            if (arg < 0 || arg > 32) {
                answer("ERR 0020\r");
                break;
            }
            byte[] data = new byte[arg];
            _in.readFully(data);
            if (!_writeSession) {
                answer("ERR 0023\r");
            } else if (_pointer + arg > _memory.length) {
                answer("ERR 0021\r");
            } else if (_readOnly && _pointer < DATASHEET_SIZE && arg > 0) {
                answer("ERR 0022\r");
            } else {
                System.arraycopy(data, 0, _memory, _pointer, arg);
                _pointer += arg;
                save();
                answer("");
            }
            break;
        case "PUCKFM":
            _writeSession = false;
            save();
            answer("");
            break;
        case "PUCKEM":
            Arrays.fill(_memory, _readOnly ? DATASHEET_SIZE : 0, _memory.length, (byte) 0);
            _pointer = 0;
            _writeSession = true;
            save();
            answer("");
            break;
        case "PUCKGA":
            answer(_pointer + "\r");
            break;
        case "PUCKSA":
            if (arg < 0 || arg > _memory.length) {
                answer("ERR 0021\r");
            } else {
                _pointer = arg;
                answer("");
            }
            break;
        case "PUCKSZ":
            answer(_memory.length + "\r");
            break;
        case "PUCKTY":
            answer(_readOnly ? "0001\r" : "0000\r");
            break;
        case "PUCKVR":
            answer("PUCK device stand-in 1.3\r");
            break;
        case "PUCKIM":
            answer("");
            _puckMode = false;
            break;
        case "PUCKVB":
            answer(BAUDS.contains(arg) ? "YES\r" : "NO\r");
            break;
        case "PUCKSB":
            // In this stub an accepted PUCKSB changes nothing and the device keeps answering at
            // the same rate, whereas a real PUCK switches to the new rate before it answers.
            answer(BAUDS.contains(arg) ? "" : "ERR 0010\r");
            break;
        default:
            answer("ERR 0004\r");
        }
    }
}
