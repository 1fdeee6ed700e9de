package com.sun.javacard.debugproxy;

import com.sun.javacard.cli.CommandOption;
import com.sun.javacard.cli.SubCommand;
import com.sun.javacard.debugproxy.classparser.ClassManager;
import com.sun.javacard.debugproxy.classparser.SearchPath;

import org.apache.commons.cli.Option;

/**
 * This class handles the 'debug' sub command of JCPROXY.
 */
public class DebugCommand extends SubCommand {

    /**
     * This constructor sets the command name to 'debug'
     * for the super class.
     */
    public DebugCommand() {
        super(Constants.DEBUG);
    }

    /**
     * This method populates the command specific options
     * to the super class. These options will be used by the
     * super class while parsing the command line arguments.
     * The {@link #execute} method uses these options to decide
     * the behavior.
     *
     * <ul>
     * <li> -listen - The local port number on which the debugger wishes to
     * listen for connections.
     * <li> -remote - The remote JVM and port information.
     * eg., localhost:7777
     * <li> -verbosity - Logging levels
     * <li> -classpath - The artifacts that need to be resolved while
     * processing byte codes.
     * </ul>
     */
    public void setup() {
        // execute uppercases each long name and resolves it through OptionNames.valueOf, so any
        // option added here needs a matching constant.
        addOption(new CommandOption(Constants.SHORT_LISTEN,
                Constants.LONG_LISTEN));
        addOption(new CommandOption(Constants.SHORT_REMOTE,
                Constants.LONG_REMOTE));
        addOption(new CommandOption(Constants.SHORT_VERBOSITY,
                Constants.LONG_VERBOSITY));
        addOption(new CommandOption(Constants.SHORT_CLASSPATH,
                Constants.LONG_CLASSPATH));
    }

    /**
     * This method performs the required/expected operation of JCPROXY.
     * ie.: the rendezvous thread and JDWP thread are created.
     *
     * @return 0
     */
    @Override
    public int execute() throws Exception {
        Options options = new Options();
        for (Option option : optionsArray) {
            // valueOf throws IllegalArgumentException for a long name with no matching constant.
            switch (OptionNames.valueOf(option.getLongOpt().toUpperCase())) {
                case LISTEN:
                    // A non-numeric port or verbosity throws NumberFormatException out of execute.
                    options.setLocalPort(Integer.parseInt(option.getValue()));
                    break;
                case REMOTE:
                    String remote = option.getValue();
                    // The value is split at the first colon, so "localhost:7777" gives host
                    // localhost and port 7777. A value with no colon leaves host and port
                    // untouched.
                    int pIndex = remote.indexOf(":");
                    if (pIndex != -1) {
                        options.setRemoteHost(remote.substring(0, pIndex));
                        options.setRemotePort(Integer.parseInt(remote.substring(pIndex + 1)));
                    }
                    break;
                case VERBOSITY:
                    options.setVerbosity(Integer.parseInt(option.getValue()));
                    break;
                case CLASSPATH:
                    options.setClasspath(option.getValue());
                    break;
                case VERBOSE:
                    break;
                default:
                    String oneDash = option.getOpt();
                    String twoDash = option.getLongOpt();
                    // The message reads "l (or) listen" when both forms exist, or just the one
                    // that is present.
                    String unknownOption = "";
                    if (oneDash != null) {
                        unknownOption += oneDash;
                    }
                    if (oneDash != null && twoDash != null) {
                        unknownOption += " (or) ";
                    }
                    if (twoDash != null) {
                        unknownOption += twoDash;
                    }
                    toolsLogger.severe("Unknown option:" + unknownOption);
                    throw new Exception("Unknown option " + unknownOption);
            }
        }
        // Every option is parsed before go runs, so a bad option stops the command before any
        // connection is attempted.
        return go(options);
    }

    /**
     * This method is called by the {@link #execute} method. It does the
     * setup of the Log interface and creates the JDBListener and
     * CJCREListener pair of instances. These are instances of Runnable
     * interface and hence used as the targets of corresponding Thread
     * instances.
     *
     * @param options the parsed command line options
     * @return 0
     */
    private int go(Options options) {
        Log.SET_LOG(options.getVerbosity());
        try {
            ClassManager cm = new ClassManager(new SearchPath(options.getClasspath()));

            System.out.println("Connecting to " + options.getRemoteHost() + " on port " + options.getRemotePort());
            JDBListener dbgListener = new JDBListener(options);
            CJCREListener cjcreListener = new CJCREListener(options);
            // Each listener gets its peer and the shared ClassManager before either thread starts.
            dbgListener.set(cjcreListener, cm);
            cjcreListener.set(dbgListener, cm);
            dbgListener.verbose(options.getVerbosity());
            cjcreListener.verbose(options.getVerbosity());
            (new Thread(dbgListener)).start();
            (new Thread(cjcreListener)).start();
        } catch (SecurityException e) {
            // Only SecurityException is caught here. go returns 0 even then, and any threads not
            // yet started stay unstarted.
            System.out.println("KVMDebugProxy: " + e.getMessage());
        }

        return 0;
    }
}
