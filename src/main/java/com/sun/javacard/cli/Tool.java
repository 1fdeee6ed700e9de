/*
 * Dispatches a multi-command tool: the constructor loads the named resource bundle and a logger
 * named after the bundle's package, registerSubCommand maps command names to SubCommand classes,
 * and runTool treats the first argument as the command name. The remaining arguments, or the
 * whitespace-separated tokens of a file given with -C or --commandoptionsfile, go to a fresh
 * instance of the mapped class. That instance gets the bundle and logger, then has setup, parse
 * and execute called in that order, and execute's result is returned.
 */
package com.sun.javacard.cli;

import com.sun.javacard.tools.util.JCToolsLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class Tool {

    private static final String ERROR_MESSAGE_1 = "tool.error.1";
    private static final String ERROR_MESSAGE_2 = "tool.error.2";

    /**
     * Keyed by command name; registering the same name again replaces the earlier class.
     */
    private Hashtable<String, Class<? extends SubCommand>> subCommandHandlers = new Hashtable<String, Class<? extends SubCommand>>();
    private Class<? extends SubCommand> selectedSubCommandClass = null;
    private ResourceBundle resourceBundle = null;
    protected JCToolsLogger toolsLogger = null;

    public Tool(String bundleName) {
        resourceBundle = ResourceBundle.getBundle(bundleName);
        // For a bundle named "a/b/messages" this gives "a.b.messages" and then the logger name
        // "a.b"; a name with no dot or slash is used whole.
        String packageName = bundleName.replace("/", ".");
        if (packageName.indexOf('.') != -1) {
            packageName = packageName.substring(0, packageName.lastIndexOf("."));
        }
        toolsLogger = JCToolsLogger.getLogger(packageName, bundleName);        
    }

    public final String getResourceString(String key) {
        return resourceBundle.getString(key);
    }

    public final String getFormattedResourceString(String key, Object... args) {
        return MessageFormat.format(resourceBundle.getString(key), args);
    }

    public final void registerSubCommand(String name,
            Class<? extends SubCommand> subCommandClass) {
        subCommandHandlers.put(name, subCommandClass);
    }

    /**
     * Same key walk and quote stripping as SubCommand.printLines, but each line is flushed and
     * other failures are logged instead of printed as a stack trace.
     */
    public final void printLines(String resourcePrefix) {
        String s = null;

        try {
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                try {
                    s = getResourceString(resourcePrefix + "." + i);
                } catch (Exception e) {
                    break;
                }
                s = s.trim();
                if (s.startsWith("\"")) {
                    s = s.substring(1);
                }
                if (s.endsWith("\"")) {
                    s = s.substring(0, s.length() - 1);
                }
                System.out.println(s);
                System.out.flush();
            }
        } catch (Exception e) {
            toolsLogger.severe("messages.properties file corrupted.");
        }
    }

    public final int runTool(String[] args, boolean suppressHeader)
            throws Exception {
        return executeTool(args, suppressHeader);
    }

    public final int runTool(String[] args) throws Exception {
        return executeTool(args, false);
    }

    private final int executeTool(String[] args, boolean suppressHeader)
            throws Exception {

        // The header prints before any argument check, so even a call with no arguments shows it.
        if (!suppressHeader) {
            printLines("header");
        }

        if (args.length <= 0) {
            throw new Exception(getResourceString(ERROR_MESSAGE_1));
        }

        String commandName = args[0];

        selectedSubCommandClass = subCommandHandlers.get(commandName);

        if (selectedSubCommandClass == null) {
            throw new Exception(getFormattedResourceString(ERROR_MESSAGE_2, commandName));
        }
        
        String [] subArgs = null;
        
        List argsList = Arrays.asList(args);
        // The file option is noticed anywhere in the arguments but accepted only as exactly
        // command, flag, file: {"build","-C","opts.txt"} reads the file, while {"build","-C"} or
        // any extra argument gives tool.error.3.
        if(argsList.contains("-C") || argsList.contains("--commandoptionsfile")){
            if(args.length == 3){
                if(!(args[1].equals("-C")) && !(args[1].equals("--commandoptionsfile"))){
                    throw new Exception(getFormattedResourceString("tool.error.3"));
                }
                try {
                    // A file that cannot be opened ends the whole process with status 1 instead of
                    // throwing to the caller.
                    subArgs = getArgsFromFile(new FileInputStream(new File(args[2]).getCanonicalPath()));
                } catch (Exception exp) {
                    toolsLogger.severe(exp.getMessage());
                    System.exit(1);
                }
            }else{
                throw new Exception(getFormattedResourceString("tool.error.3"));
            }
        }else{
            // Drops the command name: {"build","-v","a"} becomes {"-v","a"}.
            subArgs = new String[args.length - 1];
            System.arraycopy(args, 1, subArgs, 0, subArgs.length);
        }

        // newInstance needs an accessible no-argument constructor in the registered class; each
        // run gets its own instance, so no parsed state carries over between runs.
        SubCommand subCommand = selectedSubCommandClass.newInstance();
        subCommand.setResourceBundle(resourceBundle);
        subCommand.setLogger(toolsLogger);
        // setup must come before parse so the subcommand's options exist when the arguments are
        // matched against them.
        subCommand.setup();
        subCommand.parse(subArgs);

        return subCommand.execute();
    }
    
    /**
     * Reads the whole stream and splits it on StringTokenizer's default whitespace with no
     * quoting: the line -o "my dir" yields three tokens, and an empty file yields an empty array.
     */
    public String[] getArgsFromFile(FileInputStream inputStream){
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder fileContent = new StringBuilder();
        String strLine;
        ArrayList<String> params = new ArrayList<String>();
        try {
            while ((strLine = br.readLine()) != null) {
                fileContent.append(strLine + "\n");
            }
            br.close();
        } catch (IOException ex) {
            toolsLogger.severe(ex.getMessage());
            System.exit(1);
        }
        StringTokenizer st = new StringTokenizer(fileContent.toString());
        while (st.hasMoreTokens()) {
            params.add(st.nextToken());
        }
        return params.toArray(new String[params.size()]);
    }

}
