package org.pritador.puck;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The PUCK device stand-in of stubs/ on a pseudo-terminal in a test folder, and its memory. */
class StandIn {
    final File link;
    final File memory;
    Process _process;

    StandIn(File dir) {
        link = new File(dir, "puck");
        memory = new File(dir, "memory");
    }

    /** Lay out memory: a 96-byte datasheet named "test", then the payload section. */
    void write(int size, String payload) throws IOException {
        byte[] bytes = new byte[size];
        // The datasheet size field is the big-endian short at bytes 18 and 19, so 96 goes in the
        // low byte.
        bytes[19] = 96;
        System.arraycopy("test".getBytes(), 0, bytes, 32, 4);
        // The char count serves as the byte count because ISO-8859-1 encodes each char as one
        // byte. A payload longer than size − 96 makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(bytes(payload), 0, bytes, 96, payload.length());
        Files.write(memory.toPath(), bytes);
    }

    /** The memory as text, one char a byte. */
    String read() throws IOException {
        return new String(Files.readAllBytes(memory.toPath()), StandardCharsets.ISO_8859_1);
    }

    void start(String... options) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("stubs/puck-device", link.getPath(), memory.getPath()));
        command.addAll(Arrays.asList(options));
        _process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Error output is merged into the stream read here, so the first line the device prints is
        // what arrives. Anything but a line containing "ready", or end of stream, counts as a
        // failed start.
        String line = new BufferedReader(new InputStreamReader(_process.getInputStream())).readLine();
        if (line == null || !line.contains("ready")) {
            throw new IOException("PUCK device stand-in did not start: " + line);
        }
    }

    void stop() throws InterruptedException {
        // The script's child processes are destroyed first, because destroying only the script
        // could leave them holding the pseudo-terminal.
        _process.descendants().forEach(ProcessHandle::destroy);
        _process.destroy();
        _process.waitFor();
    }

    /** A payload component as Writer lays it out. */
    static String component(String type, String name, String content, int nextAddress) throws Exception {
        return "<puck_payload type=" + type + " name=" + name + " size=" + content.length() + " md5=" + md5(content) +
            " next_addr=" + nextAddress + " />\n" + content + "</>";
    }

    static String md5(String content) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(bytes(content));
        // %032x pads the digest to 32 hex digits, keeping the leading zeros that BigInteger would
        // otherwise drop. Signum 1 keeps a digest with its top bit set positive.
        return String.format("%032x", new BigInteger(1, hash));
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
