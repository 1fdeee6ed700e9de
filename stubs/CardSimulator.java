/*
 * Stand-in for the card simulator that the APDU tool (com.sun.javacard.apdutool.Main) talks to.
 * Listens on 127.0.0.1:<port> (contacted, default 9025) and <port>+1 (contactless). Each
 * connection is one card; its first byte picks the protocol: TLP224 (T=0) frames start with the
 * hex digits "60", T=1 frames with the power-up opcode 0xF0.
 *
 * The card answers SELECT by DF name, MANAGE CHANNEL (open and close; other channels must be open
 * first, else 6881), GET RESPONSE for pending data and ENVELOPE (the gathered extended APDU is run
 * once complete); any other command echoes its data, or without data returns the data of the last
 * command that had some, with 9000.
 *
 * Run: java stubs/CardSimulator.java [port]
 */
import java.io.*;
import java.net.*;
import java.util.Arrays;

public class CardSimulator implements Runnable {

    static final byte[] ATR_T0 = {0x3B, 0x02, 0x14, 0x50};
    static final byte[] ATR_T1 = {0x3B, (byte) 0x80, 0x01, (byte) 0x81};

    final Socket socket;
    InputStream in;
    OutputStream out;
    byte[] stored = new byte[0];
    byte[] pending = new byte[0];
    ByteArrayOutputStream envelope = new ByteArrayOutputStream();
    boolean[] open = new boolean[20];
    int sw;

    CardSimulator(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9025;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket[] servers = {new ServerSocket(port, 50, local), new ServerSocket(port + 1, 50, local)};
        System.out.println("Card simulator on 127.0.0.1 ports " + port + " (contacted) and " + (port + 1) + " (contactless)");
        for (final ServerSocket server : servers) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        s.setTcpNoDelay(true);
                        new Thread(new CardSimulator(s)).start();
                    }
                } catch (IOException e) {
                    System.err.println(e);
                }
            }).start();
        }
    }

    public void run() {
        try (Socket s = socket) {
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
            in.mark(1);
            int first = in.read();
            in.reset();
            while (first == '6' ? tlp224() : t1()) {
                out.flush();
            }
        } catch (IOException e) {
            // the tool closed the connection
        }
    }

    void powerUp() {
        stored = new byte[0];
        pending = new byte[0];
        envelope.reset();
        open = new boolean[20];
    }

    // ---- the card ----

    /** Runs one command and returns its whole response data; sets sw. */
    byte[] execute(byte[] h, byte[] data) {
        sw = 0x9000;
        int ins = h[1] & 0xFF, p1 = h[2] & 0xFF, p2 = h[3] & 0xFF;
        int channel = (h[0] & 0x40) == 0 ? h[0] & 3 : 4 + (h[0] & 15);
        byte[] none = new byte[0];
        if (channel != 0 && !open[channel]) {
            sw = 0x6881;
        } else if (ins == 0x70 && p1 == 0x00) {
            int c = p2;
            for (int i = 1; c == 0 && i < open.length; i++) {
                c = open[i] ? 0 : i;
            }
            if (c == 0 || c >= open.length || (p2 != 0 && open[c])) {
                sw = 0x6A81;
                return none;
            }
            open[c] = true;
            return p2 == 0 ? new byte[] {(byte) c} : none;
        } else if (ins == 0x70 && p1 == 0x80) {
            if (p2 == 0 || p2 >= open.length || !open[p2]) {
                sw = 0x6A88;
            } else {
                open[p2] = false;
            }
        } else if (ins == 0xA4 && p1 == 0x04) {
            // Any DF name is accepted with no data and 9000, since no applets are held here. The
            // Java Card runtime that this imitates instead selects the applet whose AID matches
            // and runs its select() method.
            return none;
        } else if (ins == 0xC0) {
            byte[] r = pending;
            pending = none;
            return r;
        } else if (ins == 0xC2) {
            envelope.write(data, 0, data.length);
            byte[] e = envelope.toByteArray();
            int lc = e.length < 7 ? 0 : (e[5] & 0xFF) << 8 | (e[6] & 0xFF);
            if (e.length < 7 || e.length < 9 + lc) {
                return none;
            }
            envelope.reset();
            int ne = (e[7 + lc] & 0xFF) << 8 | (e[8 + lc] & 0xFF);
            byte[] r = execute(Arrays.copyOf(e, 4), Arrays.copyOfRange(e, 7, 7 + lc));
            return Arrays.copyOf(r, Math.min(ne, r.length));
        } else {
            // Any other instruction never reaches an applet here: INS, P1 and P2 are ignored, and
            // the data is echoed or the last stored data is returned, always with 9000. In the
            // Java Card runtime, such a command goes to the process() method of the applet
            // selected on that channel, which decides the response and status word.
            if (data.length > 0) {
                stored = data;
            }
            return stored;
        }
        return none;
    }

    /** Up to ne bytes of r, then SW; with keepRest the rest waits for GET RESPONSE (61xx). */
    byte[] respond(byte[] r, int ne, boolean keepRest) {
        int n = Math.min(ne, r.length);
        if (keepRest && n < r.length && sw == 0x9000) {
            pending = Arrays.copyOfRange(r, n, r.length);
            sw = 0x6100 | Math.min(pending.length, 250);
        }
        byte[] reply = Arrays.copyOf(r, n + 2);
        reply[n] = (byte) (sw >> 8);
        reply[n + 1] = (byte) sw;
        return reply;
    }

    // ---- T=0: TLP224 ----

    boolean tlp224() throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != 0x03) {
            if (c < 0) {
                return false;
            }
            f.write(Character.digit(c, 16) << 4 | Character.digit(in.read(), 16));
        }
        byte[] b = f.toByteArray();
        byte[] d = Arrays.copyOfRange(b, 3, b.length - 1);
        int code = b[2] & 0xFF;
        byte[] reply = new byte[0];
        int status = 0;
        if (code == 0x6E) {
            powerUp();
            reply = ATR_T0;
        } else if (code == 0xDB || code == 0xDA) {
            int p3 = d[4] & 0xFF;
            if (code == 0xDB) {
                // P3 0 leaves Le unknown (case 1 or an extended Le): all data waits for GET RESPONSE
                reply = respond(execute(d, new byte[0]), p3, p3 == 0 || (d[1] & 0xFF) == 0xC0);
            } else {
                reply = respond(execute(d, Arrays.copyOfRange(d, 5, 5 + p3)), 0, true);
            }
            status = sw == 0x9000 ? 0 : 0xE7;
        } else if (code != 0x4D) {
            status = 0x01; // unknown command
        }
        byte[] frame = new byte[reply.length + 4];
        frame[0] = 0x60;
        frame[1] = (byte) (reply.length + 1);
        frame[2] = (byte) status;
        System.arraycopy(reply, 0, frame, 3, reply.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < frame.length; i++) {
            if (i < frame.length - 1) {
                frame[frame.length - 1] ^= frame[i];
            }
            sb.append(String.format("%02X", frame[i]));
        }
        out.write(sb.toString().getBytes("US-ASCII"));
        out.write(0x03);
        return true;
    }

    // ---- T=1 ----

    int sendSequence;

    byte[] readFrame() throws IOException {
        byte[] head = in.readNBytes(3);
        if (head.length < 3) {
            return null;
        }
        byte[] rest = in.readNBytes(((head[1] & 0xFF) << 8 | (head[2] & 0xFF)) + 1);
        byte[] f = Arrays.copyOf(head, 3 + rest.length);
        System.arraycopy(rest, 0, f, 3, rest.length);
        return f;
    }

    void writeFrame(int opcode, byte[] message) throws IOException {
        byte[] f = new byte[message.length + 4];
        f[0] = (byte) opcode;
        f[1] = (byte) (message.length >> 8);
        f[2] = (byte) message.length;
        System.arraycopy(message, 0, f, 3, message.length);
        for (int i = 0; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        out.write(f);
        out.flush();
    }

    void writeBlock(int pcb, byte[] data, int off, int len) throws IOException {
        byte[] block = new byte[len + 4];
        block[1] = (byte) pcb;
        block[2] = (byte) len;
        System.arraycopy(data, off, block, 3, len);
        for (int i = 0; i < len + 3; i++) {
            block[len + 3] ^= block[i];
        }
        writeFrame(0x00, block);
    }

    boolean t1() throws IOException {
        byte[] f = readFrame();
        if (f == null) {
            return false;
        }
        int opcode = f[0] & 0xFF;
        if (opcode == 0xF0) {
            powerUp();
            sendSequence = 0;
            writeFrame(0xF0, ATR_T1);
            return true;
        }
        if (opcode == 0xF1) {
            writeFrame(0xF1, new byte[0]);
            return true;
        }
        // I-blocks of the command, each chained one acknowledged with an R-block
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        while (true) {
            int pcb = f[4] & 0xFF;
            apdu.write(f, 6, f[5] & 0xFF);
            if ((pcb & 0x20) == 0) {
                break;
            }
            writeBlock(0x80 | ((pcb >> 6 & 1) ^ 1) << 4, f, 0, 0);
            f = readFrame();
            if (f == null) {
                return false;
            }
        }
        byte[] r = runApdu(apdu.toByteArray());
        for (int off = 0; ; off += 32) {
            int n = Math.min(32, r.length - off);
            boolean more = off + n < r.length;
            writeBlock(sendSequence << 6 | (more ? 0x20 : 0), r, off, n);
            sendSequence ^= 1;
            if (!more) {
                return true;
            }
            if (readFrame() == null) {
                return false;
            }
        }
    }

    /** Parses an ISO 7816-4 command APDU (short or extended) and runs it. */
    byte[] runApdu(byte[] a) {
        byte[] data = new byte[0];
        int ne = 0;
        if (a.length == 5) {
            ne = a[4] == 0 ? 256 : a[4] & 0xFF;
        } else if (a.length > 5 && a[4] != 0) {
            int lc = a[4] & 0xFF;
            data = Arrays.copyOfRange(a, 5, 5 + lc);
            if (a.length > 5 + lc) {
                ne = a[5 + lc] == 0 ? 256 : a[5 + lc] & 0xFF;
            }
        } else if (a.length == 7) {
            ne = (a[5] & 0xFF) << 8 | (a[6] & 0xFF);
        } else if (a.length > 7) {
            int lc = (a[5] & 0xFF) << 8 | (a[6] & 0xFF);
            data = Arrays.copyOfRange(a, 7, 7 + lc);
            if (a.length > 7 + lc) {
                ne = (a[7 + lc] & 0xFF) << 8 | (a[8 + lc] & 0xFF);
            }
        }
        return respond(execute(a, data), ne, false);
    }
}
