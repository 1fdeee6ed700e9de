/*
 * Reads APDU script commands from files, list files or standard input, and sends them through a
 * ReaderWriter to a card reader connection, logging results to standard output or a file. main
 * parses options into the static fields, then gathers input names. It runs each named file through
 * preprocess, which expands #define symbols, and joins the results into one MultiInputStream. It
 * then builds the device client in this order: PC/SC, a TCP socket, none when several interfaces
 * are in use, or a serial port reached by reflection on javax.comm. The static fields are shared
 * by main, banner, preprocess and connectToSerialPort, so options must be parsed before those run.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.apduio.CadDevice;
import com.sun.javacard.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;

public class Main {

    /**
     * When set, suppresses the banner and the connection status messages that main and
     * connectToSerialPort print.
     */
    public static boolean               noBanner        = false;
    /**
     * Passed to ReaderWriter.setPrintATR before run; -noatr clears it.
     */
    public static boolean               printATR        = true;

    public static boolean               verbose         = false;
    /**
     * Set by -d or --descriptiveoutput and passed to ReaderWriter.setFormatOutput.
     */
    private static boolean              formatOutput    = false;

    // -85 selects PC/SC, 0 is T=0, 1 is T=1.
    public static byte                  protocolType    = CadDevice.PROTOCOL_T1;
    private static Vector<String>       inputList       = new Vector<String>();
    /**
     * "-" means the log goes to standard output; any other value is a file path. It also decides
     * whether logWriter is closed at exit.
     */
    private static String               logSpec         = "-";
    /**
     * Auto-flushes only when writing to standard output; a file writer relies on the flush at the
     * end of main.
     */
    private static PrintWriter          logWriter;

    /**
     * hostName and port are used only when not in PC/SC mode, no serial port is named and -mi is
     * absent.
     */
    static        String                hostName        = "localhost";
    /**
     * When set, no socket is opened and ReaderWriter is built with a null device client.
     */
    static        boolean               multipleInterfaces;
    static        int                   port            = 9025;

    private static int                  timeout         = 0;

    static        String                serialPortName  = null;
    /**
     * Set by any option starting with "-k"; each preprocessed file is then also written next to
     * its source with ".preprocessed" appended.
     */
    static        boolean               keepPreprocessedFiles = false;

    /**
     * No option changes this, so PC/SC always uses reader 0.
     */
    private static int                  readerNumber    = 0;


    public static void main(String[] args) {
        int nArgs;
        // Exact option names are tested before their prefix forms, and "-help" before the "-h"
        // prefix, so "-help" is never read as host "elp". Parsing stops at the first argument not
        // starting with "-", or at a lone "-"; that argument and the rest are input names.
        for (nArgs = 0; nArgs < args.length; ++nArgs) {
            // A lone "-" ends option parsing, so "-" can name standard input as the first input.
            if (!args[nArgs].startsWith("-") || args[nArgs].equals("-")) {
                break;
            } else if (args[nArgs].equals("-help")) {
                usage(false);
                System.exit(0);
            } else if (args[nArgs].equals("-h")) {
                // Options that take a separate value call usage(true) when it is missing, which
                // exits with status 1.
                if (++nArgs < args.length) {
                    hostName = args[nArgs];
                } else {
                    usage(true);
                }
            } else if (args[nArgs].startsWith("-h")) {
                hostName = args[nArgs].substring(2);
            } else if (args[nArgs].equals("-nobanner")) {
                noBanner = true;
            } else if (args[nArgs].equals("-verbose")) {
                verbose = true;
            } else if (args[nArgs].equals("-noatr")) {
				printATR = false;
			} else if (args[nArgs].equals("-d")
					|| args[nArgs].equals("--descriptiveoutput")) {
				formatOutput = true;
			} else if (args[nArgs].equals("-t0")) {
				// -t0 only replaces the protocol when not in PC/SC mode; otherwise it just warns.
				if (protocolType == -85) {
					Msg.warn("pcsc.2", null);
				} else {
					protocolType = CadDevice.PROTOCOL_T0;
				}
			} else if (args[nArgs].equals("-mi")) {
				multipleInterfaces = true;
			} else if (args[nArgs].equals("-p")) {
                if (++nArgs < args.length) {
                    try {
                        // A non-numeric port exits through usage(true). The range is checked
                        // later, when the socket is created.
                        port = Integer.parseInt(args[nArgs]);
                    } catch (NumberFormatException e) {
                        usage(true);
                    }
                } else {
                    usage(true);
                }
            } else if (args[nArgs].startsWith("-p")) {
                try {
                    port = Integer.parseInt(args[nArgs].substring(2));
                } catch (NumberFormatException e) {
                    usage(true);
                }
            } else if (args[nArgs].equals("-o")) {
                if (++nArgs < args.length) {
                    logSpec = args[nArgs];
                } else {
                    usage(true);
                }
            } else if (args[nArgs].startsWith("-o")) {
                logSpec = args[nArgs].substring(2);
            } else if (args[nArgs].equals("-s")) {
                if (++nArgs < args.length) {
                    serialPortName = args[nArgs];
                } else {
                    usage(true);
                }
            } else if (args[nArgs].startsWith("-s")) {
                serialPortName = args[nArgs].substring(2);
            } else if (args[nArgs].startsWith("-k")) {
                keepPreprocessedFiles = true;
            } else if (args[nArgs].equals("-version")) {
                banner();
                System.exit(0);
            } else if (args[nArgs].equals("--")) {
                // No more options follow.
                nArgs++;
                // The increment skips the "--" itself, so the next argument is taken as an input
                // name even if it starts with "-".
                break;
            } else {
                //invalid option
                Msg.error("main.6", new Object[]{args[nArgs]});
                usage(true);
            }
        }

        // The banner is printed only after all options are parsed, so -nobanner and the protocol
        // choice are already known.
        if (!noBanner) {
            banner();
        }

        // Process the command-line arguments.
        try {
            // Example: "a.scr @list.txt" adds the canonical path of a.scr, then each non-blank,
            // trimmed line of list.txt. Names inside a list are not expanded again for "@".
            while (nArgs < args.length) {
                String arg = args[nArgs++];
                if (arg.equals("-")) {
                    inputList.addElement(arg);
                } else if (arg.startsWith("@")) {
                    readListFromFile(inputList, arg.substring(1));
                } else {
                    inputList.addElement(new File(arg).getCanonicalPath());
                }
            }
            //If no commands are specified in the command line
            //read the commands from standard input
            if (inputList.isEmpty()) {
                // With no inputs named, commands come from standard input.
                inputList.addElement("-");
            }
            if (logSpec.equals("-")) {
                logWriter = new PrintWriter(System.out, true);
            } else {
                logWriter = new PrintWriter(new FileWriter(
                        new File(logSpec).getCanonicalPath()));
            }
        } catch (IOException e) {
            System.err.println(e);
            System.exit(1);
        }

        // Open the input file

		InputStream in = null;

        // Standard input is never preprocessed, so #define lines typed there are not expanded.
        if (inputList.size() == 1 && "-".equals(inputList.elementAt(0))) {
            in = System.in;
        } else {
            // Add streams corresponding to each command file specified.
            MultiInputStream mis = new MultiInputStream();

            // Every file is preprocessed fully into memory, in list order, before any command is
            // sent.
            for (String fileName : inputList) {

                InputStream is;
                try {
                    if (fileName.equals("-")) {
                        is = new BufferedInputStream(System.in);
                    } else {
                        is = new BufferedInputStream(new ByteArrayInputStream(
								preprocess(fileName)));
                    }
                    mis.addStream(is);
                } catch (FileNotFoundException e) {
                    System.err.println("Input file \"" + fileName
                            + "\" not found");
                    usage(true);
                    System.exit(1);
                } catch (Exception e) {
                    System.err.println(e);
                    System.exit(1);
                }
            }
            in = mis;
        }

        // Initialization Done -- Enter the read-loop
        try {
            ReaderWriter rw = null;
            // PC/SC takes precedence over both the serial port and the TCP settings.
            if (protocolType == -85) {
                rw = new ReaderWriter(in, CadDevice
                        .getPCSCClientInstance(readerNumber), logWriter);

            } else if (serialPortName == null) {
                if (!noBanner) {
                    Msg.info("main.0", new Object[]{hostName, port + ""});
                }
                if (!noBanner) {
                    Msg.info("main.2", null);
                }
                if (multipleInterfaces) {
                    rw = new ReaderWriter(in, null, logWriter);
                } else {
                    Socket s = Main.openSocket(hostName, port);
                    // Disables Nagle's algorithm, so each small command frame is sent at once
                    // instead of being held for coalescing.
                    s.setTcpNoDelay(true);

                    InputStream is = new BufferedInputStream(s.getInputStream());
                    OutputStream os = new BufferedOutputStream(s
                            .getOutputStream());
                    rw = new ReaderWriter(in, CadDevice.getCadClientInstance(
                            protocolType, is, os), logWriter);
                }
            } else {
                if (!noBanner) {
                    Msg.info("main.1", new Object[]{serialPortName});

                }
                rw = connectToSerialPort(in, serialPortName, logWriter);
            }
            // Read and process the input.
            rw.setPrintATR(printATR);
            rw.setFormatOutput(formatOutput);
            rw.run();
        } catch (ReaderWriterError rwe) {
            System.err.println(rwe.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe);
        }

        logWriter.flush();
        // Standard output is only flushed, never closed.
        if (!logSpec.equals("-")) {
            logWriter.close();
        }
        System.exit(0);
    }

    /**
     * Returns the file's text with defines expanded. Each input line yields exactly one output
     * line ending in "\n", and directive lines become empty, so line positions in the output match
     * the source.
     */
    private static byte[] preprocess(String fileName) throws Exception {
        String line;
		int i = 0, lineNum = 0;
        Hashtable pp = new Hashtable();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedReader r = new BufferedReader(new InputStreamReader(
				new FileInputStream(fileName)));
		while ((line = r.readLine()) != null) {
			lineNum++;
			line = line.trim();
			if (line.length() <= 0) {
				baos.write("\n".getBytes());
				continue;
			}
			// Because the line is trimmed first, a bare "#define" or "#define" followed by a tab
			// does not match and is passed through as a normal line.
			if (line.startsWith("#define ")) {

				String str = line.substring("#define ".length()).trim();

				if (str.length() <= 0) {
					throw new Exception("Empty #define statement at "
							+ fileName + "#" + lineNum);
				}

				// The name ends at the first space, or at the first tab if there is no space.
				// Example: "FOO\t0x01" gives symbol FOO and value 0x01.
				i = str.indexOf(" ");
				if (i == -1) {
					i = str.indexOf("\t");
				}

				String symbol, value;
				// A symbol with no value is replaced by blanks wherever it appears.
				if (i == -1) {
					symbol = str;
					value = "";
				} else {
					symbol = str.substring(0, i).trim();
					value = str.substring(i + 1).trim();
				}

				if (!StringUtils.isValidAPDUScriptDefine(symbol)) {
					throw new Exception("Invalid/Illegal define symbol '"
							+ symbol + "' at " + fileName + "#" + lineNum);
				}

				// The value is expanded with the symbols defined so far. Example: after "#define A
				// 0x01", "#define B A" stores B as " 0x01 ". Redefining a name overwrites it for
				// later lines only.
				pp.put(symbol, replaceDefines(value, pp));
				baos.write("\n".getBytes());
				continue;
			}

			// Normal line.
			line = replaceDefines(line, pp);
			// Bytes use the platform default charset, and line endings are normalized to "\n".
			baos.write(line.getBytes());
			baos.write("\n".getBytes());
		}
		r.close();
		byte[] buf = baos.toByteArray();
		if (keepPreprocessedFiles) {

			OutputStream os = new FileOutputStream(fileName + ".preprocessed");
			os.write(buf);
			os.close();
		}
		return buf;
	}

    /**
     * Also warns when PC/SC mode is selected.
     */
    private static void banner() {
        Msg.info(ToolsVersion.getToolName(6) +
				ToolsVersion.getVersion(6));
        Msg.info(ToolsVersion.getCopyrightBanner());
        if (protocolType == -85) {
            Msg.warn("pcsc.1", null);
        }
        // Ensure that the whole thing is flushed here.
        System.out.flush();
    }

    /**
     * usage(true) reports as an error and exits with status 1; usage(false) returns, and its
     * caller exits with status 0.
     */
    private static void usage(boolean err) {
        if (err) {
            Msg.error("main.5", null);
            System.exit(1);
        } else {
            Msg.info("main.5", null);
        }
    }

    /**
     * Returns only a connected socket; every failure ends the process.
     */
    private static Socket openSocket(String hostName, int port) {
        Socket s = null;
        try {
            s = new Socket(hostName, port);
        } catch (UnknownHostException e) {
            Msg.error("main.4", new Object[]{hostName});
            System.exit(1);
        } catch (IOException e) {
            System.err.println(e);
            System.exit(1);
        } catch (IllegalArgumentException e) {// Thrown if port is not in
            // range.
            Msg.error("main.8", new Object[]{e.getLocalizedMessage()});
            System.exit(1);
        }
        return s;
    }

    // Open the specified list file and read the filenames from it.
    // Add each filename read to the specified list.
    static void readListFromFile(Vector<String> list, String listFileName) {
        try {
            BufferedReader in;
            in = new BufferedReader(new FileReader(listFileName));
            String name;
            while ((name = in.readLine()) != null) {
                name = name.trim();
                if (name.length() > 0) {
                    list.addElement(name);
                }
            }
            in.close();
        } catch (FileNotFoundException e) {
            System.err.println(e);
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    // Open the specified serial port and connect the CadClientInterface to
    // it. Exits on error.
    private static ReaderWriter connectToSerialPort(InputStream is, String port,
            PrintWriter eventLog) {
        try {
            Class comm_port = Class.forName("javax.comm.CommPort");
            Class comm_port_identifier = Class
                    .forName("javax.comm.CommPortIdentifier");
            Method get_port_identifier = comm_port_identifier.getMethod(
                    "getPortIdentifier", new Class[]{String.class});
            Object portID = get_port_identifier.invoke(null, new Object[]{port});
            Method open = comm_port_identifier.getMethod("open",
                    new Class[]{String.class, int.class});
            Object jcommPort = open.invoke(portID, new Object[]{
                    "apdutool", new Integer(30000)});
            Method getInputStream = comm_port.getMethod("getInputStream", null);
            Method getOutputStream = comm_port
                    .getMethod("getOutputStream", null);
            InputStream jin = (InputStream) getInputStream.invoke(jcommPort,
                    null);
            OutputStream jout = (OutputStream) getOutputStream.invoke(jcommPort,
                    null);
            BufferedInputStream cin = new BufferedInputStream(jin);
            BufferedOutputStream cout = new BufferedOutputStream(jout);
            if (!noBanner) {
                Msg.info("main.2", null);
            }
            return new ReaderWriter(is, CadDevice.getCadClientInstance(
                    protocolType, cin, cout), eventLog);
        } catch (ClassNotFoundException e) {
            Msg.info("main.9", null);
            System.exit(1);
        } catch (Exception e) {
            // Any other failure lists the names of the available ports on standard output, and the
            // finally block exits with status 1.
            Msg.info("main.10", null);
            try {
                Class comm_port_identifier = Class
                        .forName("javax.comm.CommPortIdentifier");
                Method port_ids = comm_port_identifier.getMethod(
                        "getPortIdentifiers", null);
                Method port_name = comm_port_identifier.getMethod("getName",
                        null);
                Enumeration portEnum = (Enumeration) port_ids.invoke(null, null);
                Msg.info("main.11", null);
                if (portEnum == null || !portEnum.hasMoreElements()) {
                    Msg.info("main.12", null);
                } else {
                    while (portEnum.hasMoreElements()) {
                        Object pid = portEnum.nextElement();
                        System.out.println(port_name.invoke(pid, null));
                    }
                }
            } catch (Exception ex) {
                return null;
            } finally {
                System.exit(1);
            }
        }
        return null;
    }

    /**
     * Each symbol, together with the spaces and tabs around it, becomes its value with one space
     * on each side. For example "0x80 FOO;" with FOO defined as "0x01" becomes "0x80 0x01 ;". Only
     * whole words are replaced, so FOO inside FOOD or 0xF0 is left alone.
     */
    private static String replaceDefines(String line, Hashtable pp) {
        Object key;

        // Hashtable keys come in no defined order. A symbol whose name appears in another symbol's
        // value may therefore expand differently from run to run.
        Enumeration symbols = pp.keys();

        String replacement;
        while (symbols.hasMoreElements()) {
            key = symbols.nextElement();
			replacement = " " + pp.get(key) + " ";
            // The symbol goes into the pattern as written, while the replacement is quoted so "$"
            // or "\" in a value stays literal.
            line = line.replaceAll("[ \\t]*\\b" + key + "\\b[ \\t]*", Matcher.quoteReplacement(replacement));
        }
        return line;
    }
}
