/*
 * Runs the APDU tool in a child JVM against a card simulator process on local ports and compares
 * its output, errors and exit status with expected text. startSimulator finds free ports and waits
 * for the simulator's first line; each test then writes a script to a temporary file and runs it
 * with host, port and options.
 */
package com.sun.javacard.apdutool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;
import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClientInterface;
import com.sun.javacard.apduio.CadDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the APDU tool against the card simulator stand-in (stubs/CardSimulator.java) on free ports.
 */
public class ApduToolTest {

    private static Process simulator;
    private static int port;

    /**
     * The comment line and delay print nothing, echo prints its text, each output toggle prints
     * itself in upper case, and the APDU between OUTPUT OFF and output on prints no line.
     */
    private static final String SCRIPT = "// a comment\npowerup;\necho \"hello\";\n"
            + "0x80 0xCA 0x00 0x00 0x02 0x01 0x02 0x02;\ndelay 10;\nOUTPUT OFF;\n0x80 0x12 0 0 0 2;\n"
            + "output on;\n0x80 0x10 0 0 0 1;\npowerdown;\n";
    /**
     * In 0x80 0xCA 0x00 0x00 0x02 0x01 0x02 0x02 the fifth byte is Lc 2, the next two are data and
     * the last is Le 2, printed as Lc: 02, 01, 02, Le: 02, 01, 02.
     */
    private static final String RESPONSES = "hello\n"
            + "CLA: 80, INS: ca, P1: 00, P2: 00, Lc: 02, 01, 02, Le: 02, 01, 02, SW1: 90, SW2: 00\n"
            + "OUTPUT OFF;\nOUTPUT ON;\n"
            + "CLA: 80, INS: 10, P1: 00, P2: 00, Lc: 00, Le: 01, 01, SW1: 90, SW2: 00\n";

    @BeforeClass
    public static void startSimulator() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // The contactless test expects a second card at port + 1, so a port is kept only when the
        // one above it can also be bound; otherwise another random pair is tried.
        while (port == 0) {
            ServerSocket a = new ServerSocket(0, 1, lo);
            try {
                new ServerSocket(a.getLocalPort() + 1, 1, lo).close();
                port = a.getLocalPort();
            } catch (IOException e) {
                // the next port is taken: try another pair
            }
            a.close();
        }
        File java = new File(System.getProperty("java.home"), "bin/java");
        // The simulator source runs straight from the java launcher in jc.home, with error output
        // merged so a startup failure reaches the line read below.
        simulator = new ProcessBuilder(java.getPath(), "stubs/CardSimulator.java", "" + port)
                .directory(new File(System.getProperty("jc.home", "."))).redirectErrorStream(true).start();
        // Blocks until the simulator prints its first line; the tests run only after that line
        // begins with Card simulator.
        String line = new BufferedReader(new InputStreamReader(simulator.getInputStream())).readLine();
        assertTrue(line, line.startsWith("Card simulator"));
    }

    @AfterClass
    public static void stopSimulator() {
        simulator.destroy();
    }

    private static ChildJvm run(String script, String... options) throws Exception {
        File f = File.createTempFile("apdu", ".scr");
        f.deleteOnExit();
        Files.write(f.toPath(), script.getBytes("UTF-8"));
        Vector<String> args = new Vector<String>();
        // -nobanner keeps the banner out of the compared output; extra options go between the port
        // and the script path, which is always last.
        args.add("-nobanner");
        args.add("-h");
        args.add("127.0.0.1");
        args.add("-p");
        args.add("" + port);
        for (String o : options) {
            args.add(o);
        }
        args.add(f.getPath());
        return ChildJvm.run("com.sun.javacard.apdutool.Main", args.toArray(new String[0]));
    }

    @Test
    public void scriptOverT1() throws Exception {
        ChildJvm r = run(SCRIPT);
        assertEquals(r.err, 0, r.status);
        // Over T=1 the ATR is 3b 80 01 81; the same script with -t0 gives 3b 02 14 50 and
        // otherwise identical output.
        assertEquals("ATR: 3b 80 01 81 \n" + RESPONSES, r.out);
    }

    @Test
    public void scriptOverT0() throws Exception {
        ChildJvm r = run(SCRIPT, "-t0");
        assertEquals(r.err, 0, r.status);
        assertEquals("ATR: 3b 02 14 50 \n" + RESPONSES, r.out);
    }

    @Test
    public void contactlessChannelsAndSendOnChannel() throws Exception {
        // -mi: a new connection at each powerup; the contactless card (port + 1) holds no data yet
        ChildJvm r = run("powerup;\n0x80 0x10 0 0 1 0x55 1;\npowerdown;\ncontactless;\npowerup;\n"
                + "0x80 0x10 0 0 0 1;\nopen channel;\nsend 0x80 0xCA 0 0 1 7 1 to //aid/A000000062/0301 on 1;\n"
                + "send 0x80 0xCA 0 0 0 1 on 2;\nclose channel 1;\npowerdown;\n", "-mi", "-noatr");
        assertEquals(r.err, 0, r.status);
        // open channel shows as INS 70 answering 01; send on 1 selects the AID with CLA 01 and INS
        // a4, then sends with CLA 81; channel 2 was never opened and gets 68 81; close channel 1
        // is INS 70, P1 80, P2 01.
        assertEquals("CLA: 80, INS: 10, P1: 00, P2: 00, Lc: 01, 55, Le: 01, 55, SW1: 90, SW2: 00\n"
                + "CLA: 80, INS: 10, P1: 00, P2: 00, Lc: 00, Le: 00, SW1: 90, SW2: 00\n"
                + "CLA: 00, INS: 70, P1: 00, P2: 00, Lc: 00, Le: 01, 01, SW1: 90, SW2: 00\n"
                + "CLA: 01, INS: a4, P1: 04, P2: 00, Lc: 07, a0, 00, 00, 00, 62, 03, 01, Le: 00, SW1: 90, SW2: 00\n"
                + "CLA: 81, INS: ca, P1: 00, P2: 00, Lc: 01, 07, Le: 01, 07, SW1: 90, SW2: 00\n"
                + "CLA: 82, INS: ca, P1: 00, P2: 00, Lc: 00, Le: 00, SW1: 68, SW2: 81\n"
                + "CLA: 00, INS: 70, P1: 80, P2: 01, Lc: 00, Le: 00, SW1: 90, SW2: 00\n", r.out);
    }

    @Test
    public void extendedApduChainedInT1AndEnvelopedInT0() throws Exception {
        StringBuffer data = new StringBuffer();
        StringBuffer hex = new StringBuffer();
        // Bytes wrap at 256, so the 300 data values run 0 to 255 then 0 to 43; 0x01 0x2C is Lc
        // 300, printed as 012c.
        for (int i = 0; i < 300; i++) {
            data.append(' ').append(i % 256);
            hex.append(", ").append(String.format("%02x", i % 256));
        }
        String script = "powerup;\nextended_mode_on;\n0x80 0x20 0 0 0x01 0x2C" + data + " 0x01 0x2C;\n";
        String expected = "Extended APDU mode on.\nCLA: 80, INS: 20, P1: 00, P2: 00, Lc: 012c" + hex
                + ", Le: 012c" + hex + ", SW1: 90, SW2: 00\n";
        assertEquals(expected, run(script, "-noatr").out);
        assertEquals(expected, run(script, "-noatr", "-t0").out);
    }

    @Test
    public void secondSessionWithEnvelopedLc211() throws Exception {
        // Lc 211 with no Le: the second ENVELOPE over T=0 carries only the low byte of Le
        StringBuffer data = new StringBuffer();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < 211; i++) {
            data.append(' ').append(i);
            hex.append(", ").append(String.format("%02x", i));
        }
        // The first session sends a short APDU without extended mode; in the second, 211 prints as
        // 00d3 and the trailing 0 0 as Le 0000.
        String script = "powerup;\n0x80 0x10 0 0 2 0x11 0x22 2;\npowerdown;\npowerup;\nextended_mode_on;\n"
                + "0x80 0x20 0 0 0 211" + data + " 0 0;\npowerdown;\n";
        String expected = "CLA: 80, INS: 10, P1: 00, P2: 00, Lc: 02, 11, 22, Le: 02, 11, 22, SW1: 90, SW2: 00\n"
                + "Extended APDU mode on.\nCLA: 80, INS: 20, P1: 00, P2: 00, Lc: 00d3" + hex
                + ", Le: 0000, SW1: 90, SW2: 00\n";
        ChildJvm r = run(script, "-noatr");
        assertEquals(r.err, expected, r.out);
        r = run(script, "-noatr", "-t0");
        assertEquals(r.err, expected, r.out);
    }

    @Test
    public void envelopedLc430FromDataOfExactlyLcBytes() throws Exception {
        // Lc 430: the last ENVELOPE carries only the low byte of Le
        Socket s = new Socket("127.0.0.1", port);
        // Uses the client library over T=0 directly instead of a script, so the data array holds
        // exactly Lc bytes.
        CadClientInterface cad = CadDevice.getCadClientInstance(CadDevice.PROTOCOL_T0, s.getInputStream(),
                s.getOutputStream());
        cad.powerUp();
        byte[] data = new byte[430];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Apdu apdu = new Apdu();
        apdu.command[0] = (byte) 0x80;
        apdu.command[1] = 0x20;
        apdu.isExtended = true;
        apdu.setDataIn(data, data.length);
        // Le equals Lc, so the card is expected to return the same 430 bytes; only the first Le
        // bytes of dataOut are compared.
        apdu.setLe(data.length);
        cad.exchangeApdu(apdu);
        cad.powerDown(true);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, apdu.sw1sw2);
        assertArrayEquals(data, Arrays.copyOf(apdu.dataOut, apdu.Le));
    }

    @Test
    public void definesAndLogFile() throws Exception {
        File log = File.createTempFile("apdu", ".log");
        log.deleteOnExit();
        ChildJvm r = run("#define A 1\n#define INS 0xA0\npowerup;\n0x80 INS 0 0 1 A A;\n", "-noatr",
                "-o", log.getPath());
        // With -o the responses go to the log file and nothing reaches standard output.
        assertEquals("", r.out);
        // A is replaced as a word only, not inside 0xA0
        assertEquals("CLA: 80, INS: a0, P1: 00, P2: 00, Lc: 01, 01, Le: 01, 01, SW1: 90, SW2: 00\n",
                new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void scriptErrors() throws Exception {
        ChildJvm r = run("powerup;\n0x80 0xCA 0 0 0 2\npowerdown;\n", "-noatr");
        // A parse error still ends the run with status 0; only the message on standard error shows
        // it.
        assertEquals(0, r.status);
        assertTrue(r.err, r.err.startsWith("Invalid Token after \"2\", was expecting one of:"));
        // over T=1 a card not yet powered up gets no power-down block
        r = run("0x80 0x10 0 0 0 1\npowerup;\n");
        assertEquals(0, r.status);
        assertTrue(r.err, r.err.startsWith("Invalid Token after \"1\", was expecting one of:"));
        // The last number is read as Le, leaving one data byte for Lc 2, so the count check fails.
        r = run("powerup;\n0x80 0xCA 0 0 2 1 2;\n", "-noatr");
        assertEquals("Line 2: the number of data bytes does not match Lc.\n", r.err);
        r = run("powerup;\n\n0x80 0xCA 0 0 2 1 256 0;\n", "-noatr");
        assertEquals("Line 3, column 19: the number is not in the range 0 to 255.\n", r.err);
        // with -mi no card is connected yet: the error is reported, no client is powered down
        r = run("nonsense;\n", "-mi");
        assertTrue(r.err, r.err.startsWith("Lexical error at line 1, column 1."));
        assertFalse(r.err, r.err.contains("Exception"));
    }

    @Test
    public void noSimulatorListening() throws Exception {
        // Binding and then closing a port yields one with no listener, so the tool cannot connect
        // and exits with status 1.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String free = "" + s.getLocalPort();
        s.close();
        ChildJvm r = run(SCRIPT, "-p", free);
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("Connection refused"));
    }

    @Test
    public void cardClosesTheConnection() throws Exception {
        final ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    // The server accepts one connection and closes it at once, so the tool finds
                    // the card side gone.
                    s.accept().close();
                } catch (IOException e) {
                    // the test ends
                }
            }
        }.start();
        ChildJvm r = run(SCRIPT, "-p", "" + s.getLocalPort());
        s.close();
        assertEquals("The connection to the card was closed.\n", r.err);
    }
}
