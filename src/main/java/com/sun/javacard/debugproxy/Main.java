package com.sun.javacard.debugproxy;

import com.sun.javacard.cli.Tool;

public class Main extends Tool {
    
    /* Create Main */
    public Main() {
        
        super("com/sun/javacard/debugproxy/messages");
        registerSubCommand("debug", DebugCommand.class);
        registerSubCommand("copyright", CopyrightCommand.class);
        registerSubCommand("help", HelpCommand.class);
        
    }

    public static void main(String[] args) {
        
        int ret = execute(args, false);
        // Only a nonzero status ends the JVM explicitly; a status of zero lets main return
        // normally.
        if (ret != 0)   
            System.exit(ret); 
        
    }

    public static int execute(String[] args)
    {
        return execute(args, false);
    }
    /**
     * Returns the status from runTool, or 1 if it threw; testMode is passed through unchanged.
     */
    public static int execute(String[] args, boolean testMode)
    {
        int ret = 0;
        Main main = new Main();
        try {
            ret = main.runTool(args, testMode);
        } catch(Exception e) {
            // Falls back to toString when the exception has no localized message, so the logged
            // line still names the exception type.
            if (e.getLocalizedMessage() != null) 
                main.toolsLogger.severe(e.getLocalizedMessage());
            else 
                main.toolsLogger.severe(e.toString());
            ret = 1;
        } 
        return ret;
    }
}
