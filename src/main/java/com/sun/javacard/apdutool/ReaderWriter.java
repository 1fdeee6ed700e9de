/*
 * Runs a command script read from an input stream against a card client, carrying out one parsed
 * command at a time in run(). Commands power the card up or down, exchange APDUs, pause, echo
 * text, turn logging on or off, and switch between a contacted and a contactless client. The
 * commMode field picks which client each exchange uses. A client is created on power-up, if none
 * exists, by opening a socket to Main.hostName. The helper methods build SELECT and MANAGE CHANNEL
 * APDUs and encode a logical channel into the CLA byte. On a parse, transport, I/O or index error,
 * run powers down the active client, waits, and rethrows as ReaderWriterError.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClientInterface;
import com.sun.javacard.apduio.CadDevice;
import com.sun.javacard.apduio.CadTransportException;
import com.sun.javacard.apduio.T1Exception;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

public class ReaderWriter implements Runnable {

    /**
     * When null, run writes nothing to the log, including ATR, echo and APDU lines.
     */
    protected PrintWriter log;
    protected ScriptParser parser;
    /**
     * Contacted client. It may be null until the first contacted power-up, and it is reset to null
     * after a power-down when Main.multipleInterfaces is set.
     */
    protected CadClientInterface cad;
    /**
     * Contactless client. It starts null and is only created by a power-up while commMode is
     * CONTACTLESS.
     */
    protected CadClientInterface contactless_cad;
    /**
     * Answer-to-reset bytes from the latest power-up on either interface; each power-up overwrites
     * them.
     */
    public byte[] ATR;
    protected boolean printATR = true;

    static final int CONTACTED = 100;
    static final int CONTACTLESS = 101;

    /**
     * Selects cad or contactless_cad for every power and APDU command; only script commands 10 and
     * 11 change it.
     */
    int commMode;

    /**
     * Copied into each APDU's formatOP just before that APDU is exchanged, so a change affects
     * later APDUs only.
     */
    boolean formatOutput = false;

    /**
     * A null cad is allowed: the first contacted power-up then opens its own socket. Mode starts
     * as CONTACTED.
     */
    public ReaderWriter(InputStream is, CadClientInterface cad, PrintWriter logr) throws IOException {
        parser = new ScriptParser(is);
        this.cad = cad;
        this.log = logr;
        this.commMode = CONTACTED;
        this.contactless_cad = null;
    }

    public void setPrintATR(boolean printATR) {
        this.printATR = printATR;
    }

    public void setFormatOutput(boolean formatOutput) {
        this.formatOutput = formatOutput;
    }

    ///////////////////////////////////////////////////////////////
    public byte[] strToByte(String inLine) {

        int len;
        byte[] bytes;

        // Null input gives null rather than an empty array.
        if (inLine == null) {
            return null;
        }

        // Each pair of hex characters becomes one byte, high nibble first; e.g. "a0000000" gives
        // {0xA0, 0x00, 0x00, 0x00}. With an odd length the last charAt(j + 1) runs past the end
        // and throws an IndexOutOfBoundsException.
        len = inLine.length();
        bytes = new byte[len / 2];

        for (int i = 0, j = 0; j < len; i++, j += 2) {
            bytes[i] = (byte) ((Character.digit(inLine.charAt(j), 16) << 4) + Character.digit(inLine.charAt(j + 1), 16));
        }
        return bytes;
    }

    /**
     * Loops until the parser returns null, dispatching on the command's type number. Each catch
     * below shares the same cleanup: power down the client of the current mode, sleep 500 ms, then
     * throw ReaderWriterError.
     */
    public void run() {
        ScriptCommand cmd;
        Apdu apdu;
        // Local flag, so OUTPUT OFF lasts only for this run; it gates every log line, including
        // the ATR.
        boolean print = true;

        try {
            while ((cmd = parser.getScriptCommand()) != null) {
                switch (cmd.getType()) {
                    case 1: // power up
                        if (log != null && print == true) {
                            if (Main.verbose) {
                                log.println(Msg.getMessage("readerwriter.2"));
                            }
                        }
                        try {
                            if (commMode == CONTACTED) {
                                if (cad == null) {
                                    Socket sock = null;
                                    try {
                                        // Any connection failure becomes an IOException with a
                                        // fixed message, which the IOException handler below turns
                                        // into ReaderWriterError.
                                        sock = new Socket(Main.hostName, Main.port);
                                    } catch (Exception ex) {
                                        throw new IOException(Msg.getMessage("cl.4"));
                                    }
                                    // Disables Nagle's algorithm so each small frame is sent
                                    // without waiting for more data.
                                    sock.setTcpNoDelay(true);
                                    BufferedInputStream bis = new BufferedInputStream(sock.getInputStream());
                                    BufferedOutputStream bos = new BufferedOutputStream(sock.getOutputStream());

                                    // Stored in cad so later commands reuse this connection until
                                    // a power-down with multiple interfaces drops it.
                                    cad = CadDevice.getCadClientInstance(Main.protocolType, bis, bos);
                                }
                                ATR = cad.powerUp();
                            } else {
                                if (contactless_cad == null) {
                                    // Contactless is refused when a serial port name is set, as it
                                    // is for protocol type -85 just below.
                                    if (Main.serialPortName != null) {
                                        throw new IOException(Msg.getMessage("cl.3"));
                                    }
                                    if (Main.protocolType == -85) {
                                        throw new IOException(Msg.getMessage("cl.3"));
                                    }
                                    Socket sock = null;
                                    try {
                                        // Contactless uses the next port up; e.g. with Main.port
                                        // 9025 it connects to 9026.
                                        sock = new Socket(Main.hostName, Main.port + 1);
                                    } catch (Exception ex) {
                                        throw new IOException(Msg.getMessage("cl.4"));
                                    }
                                    sock.setTcpNoDelay(true);
                                    BufferedInputStream bis = new BufferedInputStream(sock.getInputStream());
                                    BufferedOutputStream bos = new BufferedOutputStream(sock.getOutputStream());
                                    contactless_cad = CadDevice.getCadClientInstance(Main.protocolType, bis, bos);
                                }
                                ATR = contactless_cad.powerUp();
                            }
                        } catch (EOFException ee) {
                            // An EOF while powering up becomes ReaderWriterError straight away
                            // with a fixed message, not through the IOException handler.
                            throw new com.sun.javacard.apdutool.ReaderWriterError(Msg.getMessage("readerwriter.4"));
                        }
                        if (log != null && printATR && print) {
                            // The capacity of four chars per byte is only a sizing hint for the
                            // buffer; the text comes from Msg.toHexString.
                            StringBuffer bfResponse = new StringBuffer(4 * ATR.length);
                            for (byte b : ATR) {
                                bfResponse.append(Msg.toHexString(b)).append(" ");
                            }

                            Msg.info("readerwriter.1", new Object[]{bfResponse.toString()});
                        }
                        break;

                    case 2: // power down
                        if (log != null && print == true) {
                            if (Main.verbose) {
                                log.println(Msg.getMessage("readerwriter.3"));
                            }
                        }
                        try {
                            if (commMode == CONTACTED) {
                                // With multiple interfaces, the client is dropped so that the next
                                // power-up on this interface opens a fresh connection.
                                cad.powerDown(Main.multipleInterfaces);
                                if (Main.multipleInterfaces) {
                                    cad = null;
                                }
                            } else {
                                contactless_cad.powerDown(Main.multipleInterfaces);
                                if (Main.multipleInterfaces) {
                                    contactless_cad = null;
                                }
                            }
                            // Waits 500 ms after the power-down before the next script command
                            // runs.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ire1) {
                                if (log != null && print && Main.verbose) {
                                    ire1.printStackTrace();
                                }
                            }
                        } catch (IOException ee) {
                            // A failed power-down is only printed in verbose mode; the script
                            // carries on.
                            if (log != null && print && Main.verbose) {
                                ee.printStackTrace();
                            }
                        }
                        break;

                    case 3: { // delay
                        try {
                            // The command data is an Integer count of milliseconds; an interrupt
                            // is swallowed and the script continues.
                            Thread.sleep(((Integer) cmd.getData()).intValue());
                        } catch (InterruptedException ire1) {
                            if (log != null && print && Main.verbose) {
                                ire1.printStackTrace();
                            }
                        }
                    }
                    break;

                    case 4: // plain APDU
                        apdu = (Apdu) cmd.getData();
                        apdu.formatOP = formatOutput;
                        // An INS byte of 0x60 only raises a warning; the APDU is still sent.
                        if (apdu.getCommand()[1] == (byte) 0x60) {
                            Msg.warn("special.1", null);

                        }
                        if (commMode == CONTACTED) {
                            // The APDU goes to the client of the current mode, and the same object
                            // is then printed to the log.
                            cad.exchangeApdu(apdu);
                        } else {
                            contactless_cad.exchangeApdu(apdu);
                        }
                        if (log != null && print == true) {
                            log.println(apdu);
                        }
                        break;

                    case 5: // echo
                        if (log != null && print == true) {
                            log.println(cmd.getData());
                        }
                        break;

                    case 6: // output on
                        // Set before the check so the "OUTPUT ON;" marker itself is logged.
                        print = true;
                        if (log != null && print == true) {
                            log.println("OUTPUT ON;");
                        }
                        break;

                    case 7: // output off
                        if (log != null && print == true) {
                            log.println("OUTPUT OFF;");
                        }
                        // Cleared after the marker is logged, so "OUTPUT OFF;" still appears.
                        print = false;
                        break;

                    // Types 8 and 9 only log a fixed message; nothing is sent to the card.
                    case 8:
                        if (log != null && print == true) {
                            log.println(Msg.getMessage("ext.1"));
                        }
                        break;

                    case 9:
                        if (log != null && print == true) {
                            log.println(Msg.getMessage("ext.2"));
                        }
                        break;

                    case 10: // switch to contacted interface
                        if (log != null && print && Main.verbose) {
                            log.println(Msg.getMessage("cl.1"));
                        }
                        // Switching modes opens and closes nothing; the next power-up on the
                        // chosen interface does that.
                        commMode = CONTACTED;
                        break;

                    case 11: // switch to contactless interface
                        if (log != null && print && Main.verbose) {
                            log.println(Msg.getMessage("cl.2"));
                        }
                        commMode = CONTACTLESS;
                        break;

                    case 12: { // select
                        // A null origin channel puts the SELECT on the basic channel with CLA
                        // 0x00.
                        apdu = select((String) cmd.getData(), null);
                        apdu.formatOP = formatOutput;
                        if (commMode == CONTACTED) {
                            cad.exchangeApdu(apdu);
                        } else {
                            contactless_cad.exchangeApdu(apdu);
                        }
                        if (log != null && print == true) {
                            log.println(apdu);
                        }
                        break;
                    }

                    case 13: { // open channel
                        // The first datum is the channel number to open (may be null) and the
                        // second is the origin channel.
                        apdu = openChannel((String) cmd.getData(), (String) cmd.getSecondData());
                        apdu.formatOP = formatOutput;
                        if (commMode == CONTACTED) {
                            cad.exchangeApdu(apdu);
                        } else {
                            contactless_cad.exchangeApdu(apdu);
                        }
                        if (log != null && print == true) {
                            log.println(apdu);
                        }
                        break;
                    }

                    case 14: { // close channel
                        // The first datum is the channel number to close and the second is the
                        // origin channel.
                        apdu = closeChannel((String) cmd.getData(), (String) cmd.getSecondData());
                        apdu.formatOP = formatOutput;
                        if (commMode == CONTACTED) {
                            cad.exchangeApdu(apdu);
                        } else {
                            contactless_cad.exchangeApdu(apdu);
                        }
                        if (log != null && print == true) {
                            log.println(apdu);
                        }
                        break;
                    }

                    case 15: { // APDU on a logical channel
                        // The command data wraps a nested ScriptCommand holding the APDU; the
                        // second datum is an optional AID and the third the origin channel.
                        apdu = ((Apdu) ((ScriptCommand) cmd.getData()).getData());
                        String aid = (String) cmd.getSecondData();
                        String pChannel = (String) cmd.getThirdData();

                        Apdu selectAPDU = null;
                        if (aid != null) {
                            // Select the applet on the origin channel first
                            selectAPDU = select(aid, pChannel);
                            selectAPDU.formatOP = formatOutput;
                        }
                        // Encode the origin channel into CLA
                        apdu.command[0] |= originChannelToByte(pChannel);
                        // OR keeps the class bits already in CLA; e.g. CLA 0x80 on channel 2
                        // becomes 0x82, and on channel 5 becomes 0x80 | 0x41 = 0xC1.
                        apdu.formatOP = formatOutput;
                        if (commMode == CONTACTED) {
                            // The SELECT, when present, is exchanged before the APDU on the same
                            // client, and both are logged only after both exchanges.
                            if (selectAPDU != null) cad.exchangeApdu(selectAPDU);
                            cad.exchangeApdu(apdu);
                        } else {
                            if (selectAPDU != null) contactless_cad.exchangeApdu(selectAPDU);
                            contactless_cad.exchangeApdu(apdu);
                        }
                        if (log != null && print) {
                            if (selectAPDU != null) log.println(selectAPDU);
                            log.println(apdu);
                        }
                        break;
                    }

                    default:
                        // An unknown command type raises ParseException, which the first handler
                        // below catches to power down and report it.
                        throw new ParseException(Msg.getMessage("parser.4"));
                }
            }

        } catch (ParseException ee) {
            // The contacted client is always powered down with true, while the contactless one
            // passes Main.multipleInterfaces.
            try {
                if (commMode == CONTACTED) {
                    if (cad != null) cad.powerDown(true);
                    if (Main.multipleInterfaces) {
                        cad = null;
                    }
                } else {
                    if (contactless_cad != null) contactless_cad.powerDown(Main.multipleInterfaces);
                    if (Main.multipleInterfaces) {
                        contactless_cad = null;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ire1) {
                    if (log != null && print && Main.verbose) {
                        ire1.printStackTrace();
                    }
                }
            } catch (CadTransportException e1) {
                if (log != null && print && Main.verbose) {
                    e1.printStackTrace();
                }
            } catch (IOException ioe1) {
                if (log != null && print && Main.verbose) {
                    ioe1.printStackTrace();
                }
            }
            // The message comes from the parser's syntax description rather than getMessage.
            throw new com.sun.javacard.apdutool.ReaderWriterError(ee.getSyntaxMessage());
        } catch (TokenMgrError ee1) {
            // A lexer error gets the same cleanup; an IOException from that cleanup is dropped
            // without printing.
            try {
                if (commMode == CONTACTED) {
                    if (cad != null) cad.powerDown(true);
                    if (Main.multipleInterfaces) {
                        cad = null;
                    }
                } else {
                    if (contactless_cad != null) contactless_cad.powerDown(Main.multipleInterfaces);
                    if (Main.multipleInterfaces) {
                        contactless_cad = null;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ire1) {
                    if (log != null && print && Main.verbose) {
                        ire1.printStackTrace();
                    }
                }
            } catch (CadTransportException e1) {
                if (log != null && print && Main.verbose) {
                    e1.printStackTrace();
                }
            } catch (IOException ioe1) {
            }
            throw new com.sun.javacard.apdutool.ReaderWriterError(ee1.getMessage());
        } catch (T1Exception ae) {
            // A T1Exception from an exchange gets the same cleanup as the other errors.
            try {
                if (commMode == CONTACTED) {
                    if (cad != null) cad.powerDown(true);
                    if (Main.multipleInterfaces) {
                        cad = null;
                    }
                } else {
                    if (contactless_cad != null) contactless_cad.powerDown(Main.multipleInterfaces);
                    if (Main.multipleInterfaces) {
                        contactless_cad = null;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ire1) {
                    if (log != null && print && Main.verbose) {
                        ire1.printStackTrace();
                    }
                }
            } catch (CadTransportException e1) {
                if (log != null && print && Main.verbose) {
                    e1.printStackTrace();
                }
            } catch (IOException ioe1) {
                if (log != null && print && Main.verbose) {
                    ioe1.printStackTrace();
                }
            }
            throw new com.sun.javacard.apdutool.ReaderWriterError(ae.getMessage());
        } catch (CadTransportException ae1) {
            // A transport failure gets the same cleanup; a second transport failure during
            // power-down is only printed.
            try {
                if (commMode == CONTACTED) {
                    if (cad != null) cad.powerDown(true);
                    if (Main.multipleInterfaces) {
                        cad = null;
                    }
                } else {
                    if (contactless_cad != null) contactless_cad.powerDown(Main.multipleInterfaces);
                    if (Main.multipleInterfaces) {
                        contactless_cad = null;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ire1) {
                    if (log != null && print && Main.verbose) {
                        ire1.printStackTrace();
                    }
                }
            } catch (CadTransportException e1) {
                if (log != null && print && Main.verbose) {
                    e1.printStackTrace();
                }
            } catch (IOException ioe1) {
                if (log != null && print && Main.verbose) {
                    ioe1.printStackTrace();
                }
            }
            throw new com.sun.javacard.apdutool.ReaderWriterError(ae1.getMessage());
        } catch (IOException ae2) {
            // Covers both I/O failures during exchanges and connection failures from power-up.
            try {
                if (commMode == CONTACTED) {
                    // The IOException may come from a connection that was never made.
                    if (cad != null) {
                        cad.powerDown(true);
                    }
                    if (Main.multipleInterfaces) {
                        cad = null;
                    }
                } else {
                    if (contactless_cad != null) {
                        contactless_cad.powerDown(Main.multipleInterfaces);
                    }
                    if (Main.multipleInterfaces) {
                        contactless_cad = null;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ire1) {
                    if (log != null && print && Main.verbose) {
                        ire1.printStackTrace();
                    }
                }
            } catch (CadTransportException e1) {
                if (log != null && print && Main.verbose) {
                    e1.printStackTrace();
                }
            } catch (EOFException eofe) {
                // Only with logging on, output enabled and verbose mode does an EOF during cleanup
                // replace the error with a fixed message; otherwise the original message is thrown
                // below.
                if (log != null && print && Main.verbose) {
                    throw new com.sun.javacard.apdutool.ReaderWriterError(Msg.getMessage("readerwriter.4"));
                }
            } catch (IOException ioe1) {
                if (log != null && print && Main.verbose) {
                    ioe1.printStackTrace();
                }
            }
            throw new com.sun.javacard.apdutool.ReaderWriterError(ae2.getMessage());
        } catch (IndexOutOfBoundsException ar1) {
            // Cleanup after an out-of-range index, such as an odd-length AID in strToByte.
            try {
                if (commMode == CONTACTED) {
                    if (cad != null) cad.powerDown(true);
                    if (Main.multipleInterfaces) {
                        cad = null;
                    }
                } else {
                    if (contactless_cad != null) contactless_cad.powerDown(Main.multipleInterfaces);
                    if (Main.multipleInterfaces) {
                        contactless_cad = null;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ire1) {
                    if (log != null && print && Main.verbose) {
                        ire1.printStackTrace();
                    }
                }
            } catch (CadTransportException e1) {
                if (log != null && print && Main.verbose) {
                    e1.printStackTrace();
                }
            } catch (IOException ioe1) {
            }
            // An out-of-range index from the script, such as an APDU too short to hold an INS byte
            // or an AID with an odd number of hex digits, is reported with a fixed message.
            throw new com.sun.javacard.apdutool.ReaderWriterError(Msg.getMessage("special.2"));
        }
    }

    /**
     * Builds a SELECT by name: CLA from the origin channel, INS 0xA4, P1 0x04, P2 0x00, the AID as
     * data and Le 0x7F.
     */
    public Apdu select(String aidPath, String pChannel) {
        // Tokens "aid" and "-" are dropped case-insensitively and the rest are joined; e.g.
        // "aid/A000000062/03" gives "a00000006203", a 6-byte AID.
        StringTokenizer st = new StringTokenizer(aidPath, "/");
        String aid = new String();
        String token;

        while (st.hasMoreTokens()) {
            token = st.nextToken().toLowerCase();
            if (!(token.equals("aid") || token.equals("-"))) {
                aid += token;
            }
        }

        byte[] aidVal = strToByte(aid);
        Apdu newApdu = new Apdu();
        newApdu.command[0] = originChannelToByte(pChannel);
        newApdu.command[1] = (byte) 0xA4;
        newApdu.command[2] = (byte) 0x04;
        newApdu.command[3] = (byte) 0x00;
        // Data length equals the AID byte count; an empty path gives zero-length data.
        newApdu.setDataIn(aidVal, aidVal.length);
        newApdu.setLe(0x7F);
        return newApdu;
    }

    /**
     * Builds a MANAGE CHANNEL open (INS 0x70, P1 0x00). With no channel, P2 stays 0x00 and Le 1
     * asks the card to choose and return the channel number in one byte.
     */
    public Apdu openChannel(String channel, String pChannel) {
        Apdu newApdu = new Apdu();
        newApdu.command[0] = originChannelToByte(pChannel);
        newApdu.command[1] = (byte) 0x70;
        newApdu.command[2] = (byte) 0x00;
        newApdu.command[3] = (byte) 0x00;
        newApdu.setLe(1);

        if (channel != null) {
            // Integer.decode takes decimal, "0x" hex or leading-zero octal; e.g. "0x13" gives 19.
            Integer openP2 = Integer.decode(channel);
            if (openP2 < 0 || openP2 > 255) {
                throw new com.sun.javacard.apdutool.ReaderWriterError(Msg.getMessage("readerwriter.6"));
            }
            newApdu.command[3] = openP2.byteValue();
            // An explicit nonzero channel switches Le to 0x7F; channel "0" keeps Le 1.
            if (openP2 != 0) newApdu.setLe(0x7F);
        }
        return newApdu;
    }

    /**
     * Builds a MANAGE CHANNEL close: INS 0x70, P1 0x80, P2 the channel to close. Unlike
     * openChannel, a channel number is needed.
     */
    public Apdu closeChannel(String channel, String pChannel) {
        Apdu newApdu = new Apdu();
        newApdu.command[0] = originChannelToByte(pChannel);
        newApdu.command[1] = (byte) 0x70;
        newApdu.command[2] = (byte) 0x80;
        newApdu.setLe(0x7F);

        Integer closeP2 = Integer.decode(channel);
        // Values outside 0 to 255 cannot fit the one-byte P2 and are rejected with a fixed
        // message.
        if (closeP2 < 0 || closeP2 > 255) {
            throw new com.sun.javacard.apdutool.ReaderWriterError(Msg.getMessage("readerwriter.6"));
        }
        newApdu.command[3] = closeP2.byteValue();
        return newApdu;
    }

    public byte originChannelToByte(String pChannel) {
        // A null origin means the basic channel. Otherwise the value is range-checked to 0 to 19
        // and encoded; e.g. 3 gives 0x03, 4 gives 0x40, 19 gives 0x4F.
        if (pChannel != null) {
            Integer originChannelInteger = Integer.decode(pChannel);
            if (originChannelInteger < 0 || originChannelInteger > 19) {
                throw new com.sun.javacard.apdutool.ReaderWriterError(Msg.getMessage("readerwriter.5"));
            }
            // Channels 0-3 go straight into CLA, higher ones use the 0x40 encoding
            if (originChannelInteger < 4) return originChannelInteger.byteValue();
            else return ((Integer) ((originChannelInteger - 4) | 0x40)).byteValue();
        } else {
            return (byte) 0x00;
        }
    }
}
