/*
 * Plays the phone side of an adb mirror on loopback for the tests. A background thread serves the
 * adb port one connection at a time: it answers the handshake, records each shell command it is
 * asked to open and ends it at once, and reassembles sync records to capture a pushed file's path
 * and bytes. The test thread uses the second port through acceptScreen to feed length-prefixed
 * packets to the TV and read back the events the TV sends. close() shuts both listening sockets
 * and the current screen connection.
 */
package com.garnelor.dlna.videorender;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The phone of an adb mirror, played by the tests on 127.0.0.1: its adbd on 5555 (no auth; push
 * over sync, shell v2) records what was pushed and run; its server on 7007 sends the stream and
 * records the touches and keys it gets.
 */
class FakePhone implements AutoCloseable {
    /**
     * Command words matched against the first little-endian int of each 24-byte adb header and
     * written back in replies.
     */
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    /**
     * Both sockets are bound in field initializers, so constructing a FakePhone throws if either
     * port is already taken, and the TV can connect as soon as the constructor returns.
     */
    final ServerSocket adbd = new ServerSocket(5555, 5, InetAddress.getByName("127.0.0.1"));
    final ServerSocket server = new ServerSocket(7007, 5, InetAddress.getByName("127.0.0.1"));
    /**
     * One entry per non-sync OPEN: the service text after its first colon, trimmed; tests poll it
     * with a timeout.
     */
    final LinkedBlockingQueue<String> shell = new LinkedBlockingQueue<>();
    /**
     * Payloads of every DATA record, concatenated across all sync sessions and never reset.
     */
    final ByteArrayOutputStream pushed = new ByteArrayOutputStream();
    /**
     * Path part of the most recent SEND record; stays null until something is pushed.
     */
    String pushPath;
    /**
     * The latest connection accepted on the screen port; it is replaced on each acceptScreen call
     * and closed by close().
     */
    volatile Socket screen;

    FakePhone() throws IOException {
        new Thread(this::adb).start();
    }

    /** Accepts Dpsadb's connection and sends it packets (4-byte length, type, flag, time, data). */
    DataInputStream acceptScreen(byte[]... packets) throws IOException {
        // Blocks until the TV connects; each call takes a new connection.
        screen = server.accept();
        screen.setSoTimeout(10000); // a lost event fails the test instead of hanging it
        DataOutputStream out = new DataOutputStream(screen.getOutputStream());
        for (byte[] p : packets) {
            // DataOutputStream writes the length big-endian, so a 17-byte packet goes out as
            // 0,0,0,17 and then its bytes.
            out.writeInt(p.length);
            out.write(p);
        }
        out.flush();
        return new DataInputStream(screen.getInputStream());
    }

    /**
     * Builds the packet body with a 10-byte header (byte 1, the flag byte, an 8-byte zero time)
     * before the data, so 7 data bytes give a 17-byte array.
     */
    static byte[] packet(int flag, byte[] data) {
        return ByteBuffer.allocate(10 + data.length).put((byte) 1).put((byte) flag).putLong(0).put(data).array();
    }

    /**
     * Serves connections one after another; a session only ends by an IOException (such as EOF
     * once the TV hangs up), and the loop stops once close() has shut adbd and accept throws.
     */
    private void adb() {
        while (!adbd.isClosed()) {
            try (Socket s = adbd.accept()) {
                session(s);
            } catch (IOException e) {
                // the TV hung up
            }
        }
    }

    /**
     * The sync buffer lives for the whole connection, so a record split across WRTE packets is
     * completed by the next one.
     */
    private void session(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        ByteArrayOutputStream sync = new ByteArrayOutputStream();
        while (true) {
            ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            in.readFully(h.array());
            // Only command, both args and payload length are used; the checksum and magic words
            // are read with the header and ignored.
            int cmd = h.getInt(), a0 = h.getInt(), a1 = h.getInt(), len = h.getInt();
            byte[] data = new byte[len];
            in.readFully(data);
            String text = new String(data, StandardCharsets.UTF_8);
            if (cmd == CNXN) {
                // Replies to the handshake with a 256 KiB max payload and a banner that advertises
                // shell_v2.
                send(out, CNXN, 0x01000001, 256 * 1024, "device::features=shell_v2\0".getBytes());
            } else if (cmd == OPEN && text.startsWith("sync:")) {
                // Sync streams get local id 1 and shell streams local id 2; the TV's own stream id
                // comes back as a0.
                send(out, OKAY, 1, a0, new byte[0]);
            } else if (cmd == OPEN) {
                send(out, OKAY, 2, a0, new byte[0]);
                // The NUL that ends the service name is removed by trim(), so "shell:ls\0" is
                // recorded as "ls".
                shell.add(text.substring(text.indexOf(':') + 1).trim());
                // The command gets a fixed six-byte reply and is closed straight away, so the TV's
                // shell call returns without waiting.
                send(out, WRTE, 2, a0, new byte[] {3, 1, 0, 0, 0, 0});
                send(out, CLSE, 2, a0, new byte[0]);
            } else if (cmd == WRTE) {
                // Every WRTE is acknowledged with the ids swapped back, before its bytes are
                // parsed.
                send(out, OKAY, a1, a0, new byte[0]);
                sync.write(data);
                ByteBuffer b = ByteBuffer.wrap(sync.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                // Each sync record is a 4-byte id and a 4-byte little-endian length; at least
                // these 8 bytes must be present before a record is looked at.
                while (b.remaining() >= 8) {
                    String id = new String(b.array(), b.position(), 4);
                    int n = b.getInt(b.position() + 4);
                    // DONE is consumed as just its 8 header bytes and answered with an OKAY
                    // record; its second word is not used as a length.
                    if (id.equals("DONE")) {
                        send(out, WRTE, 1, a0, "OKAY\0\0\0\0".getBytes());
                        b.position(b.position() + 8);
                    } else if (b.remaining() >= 8 + n) {
                        b.position(b.position() + 8);
                        // SEND carries "path,mode"; only the part before the first comma is kept.
                        if (id.equals("SEND")) pushPath = new String(b.array(), b.position(), n).split(",")[0];
                        if (id.equals("DATA")) pushed.write(b.array(), b.position(), n);
                        b.position(b.position() + n);
                    } else {
                        break;
                    }
                }
                // Keeps just the unparsed tail: a DATA header announcing 100 bytes with only 50 of
                // them received leaves all 58 bytes here for the next WRTE.
                sync.reset();
                sync.write(b.array(), b.position(), b.remaining());
            }
        }
    }

    /**
     * The checksum is the unsigned sum of the payload bytes and the magic is the bitwise
     * complement of the command, all written little-endian.
     */
    private static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws IOException {
        int sum = 0;
        for (byte d : data) sum += d & 0xFF;
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(cmd).putInt(a0).putInt(a1).putInt(data.length).putInt(sum).putInt(~cmd).put(data).array());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        adbd.close();
        server.close();
        if (screen != null) screen.close();
    }
}
