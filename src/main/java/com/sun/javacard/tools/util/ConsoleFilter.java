package com.sun.javacard.tools.util;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** 
 * The <i>ConsoleFilter</i> class is used to filter the log messages.
 * Currently it filters only messages with log level Severe.
 */
public class ConsoleFilter implements Filter {
    String msg = null;
    public ConsoleFilter(){
        
    }
    
    /**
     * Rejects SEVERE records; JCToolsLogger.severe writes those to System.err itself.
     */
    public boolean isLoggable(LogRecord r) {
        if(r.getLevel() == Level.SEVERE)
            return false;
        else
            return true;           
    }
    
}
