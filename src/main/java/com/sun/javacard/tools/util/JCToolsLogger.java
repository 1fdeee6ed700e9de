/*
 * Wraps a java.util.logging Logger for the tools. Each getLogger call builds a new wrapper, whose
 * constructor fetches the named logger and stores it in the static toolsLogger shared by every
 * instance. When jc.home is set and netbeans.home is not, the constructor also loads
 * jc.home/lib/logging.properties into the JVM-wide LogManager and reads the
 * printCurrentClassAndMethod flag. info, warning and severe log through logp, tagging records with
 * the caller's class and method when the flag is set, and severe also prints the localized,
 * formatted message to System.err. Because toolsLogger is static, every instance logs to the
 * logger of the most recently created one.
 */
package com.sun.javacard.tools.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This class initializes the Java Logger. Unless running inside netbeans, it
 * reads the file lib/logging.properties below the directory given by the
 * system property "jc.home".
 * Client of this class should use getLogger(String msgSource, String bundleName) and NOT java's "Logger.getLogger(String )".
 * 
 * Setting printCurrentClassAndMethod = true in logging.properties makes the
 * logged records carry the calling class and method.
 */
public  class JCToolsLogger  {
    /**
     * Shared by all instances and replaced by each constructor call.
     */
    private static Logger toolsLogger = null;
    // below variable should be false by default. If user want to print the current class and method then the variable should be set true in logging.properties file
    // printCurrentClassAndMethod = true
    private boolean printCurrentClassAndMethod = false;
    
    /**
     * Logs the key "msg1" at INFO through the logger "test" with the given bundle.
     */
    public static void main(String args[]) {
        new JCToolsLogger ("test","com.sun.javacard.tools.util.message").info("msg1");
    }
    
    /**
     * Failures are silent. A missing file is an IOException caught below, anything else (a failing
     * close included) lands in the outer catch, and the logger keeps its default configuration.
     */
    JCToolsLogger(String msgSource , String bundleName) {
        try {
            toolsLogger = Logger.getLogger(msgSource,bundleName);
            LogManager manager  = LogManager.getLogManager();
            FileInputStream fin = null ;
            String jcHome = System.getProperty("jc.home");
            
            if(jcHome != null) {
                try {
                    String netbeansHome = System.getProperty("netbeans.home"); 
                    if(netbeansHome ==null) {
                        // avoid loading the below properties in netbeans
                        fin = new FileInputStream(jcHome + "/lib/logging.properties"); 
                        if(fin != null) {
                            // readConfiguration replaces the LogManager configuration for the
                            // whole JVM, not just for this logger.
                            manager.readConfiguration(fin);
                            String flag = manager.getProperty("printCurrentClassAndMethod");
                            // If the property is absent, getProperty returns null, and the
                            // exception from this call ends in the outer catch with the flag still
                            // false.
                            if (flag.equalsIgnoreCase("true")) {
                                printCurrentClassAndMethod = true;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Ignore 
                } finally {
                    if (fin != null) {
                        fin.close();
                    }
                }
            }
        }catch(Exception ex) {
            // no need to print anything, by default standard handlers of java logging will do the work.
        }
    }
    
    /**
     * Same as the two-argument constructor, except that the logger gets no resource bundle.
     */
    JCToolsLogger(String msgSource) {
        try {
			toolsLogger = Logger.getLogger(msgSource);
			LogManager manager  = LogManager.getLogManager();
			FileInputStream fin = null ;
                        String jcHome = System.getProperty("jc.home");
			if(jcHome != null) {
                            try {
                                String netbeansHome = System.getProperty("netbeans.home"); 
                                if(netbeansHome ==null) {
                                    fin = new FileInputStream(jcHome + "/lib/logging.properties"); 
                                    if(fin != null) {
                                        manager.readConfiguration(fin);
                                       
                                        String flag = manager.getProperty("printCurrentClassAndMethod");
                                        if (flag.equalsIgnoreCase("true")) {
                                            printCurrentClassAndMethod = true;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // Ignore
                            } finally {
                                if (fin != null) {
                                    fin.close();
                                }
                            }
                        }
		}catch(Exception ex) {
			// no need to print anything, by default standard handlers of java logging will do the work.
		}
    }
    
    /**
     * Turns off parent handlers and sets JCFilter to drop repeated messages. It then prepares a
     * console handler with the tools formatter and ConsoleFilter, checks whether one is already
     * attached, and adds an appending FileHandler.
     */
    private void addHandlers() {
        int found = 0;
        try {
            toolsLogger.setUseParentHandlers(false);
            toolsLogger.setFilter(new JCFilter());
            JCConsoleHandler mh = new JCConsoleHandler();
            mh.setFormatter(new JCToolsFormatter());
            mh.setFilter(new ConsoleFilter());
            Handler[] handlers = toolsLogger.getHandlers();
            for(Handler h:handlers) {
                if(h.getClass().getName().equals(JCConsoleHandler.class.getName())) {
                    found = 1;
                    break ;
                }
            }
            // %h is the user's home directory and %u a unique number. The log is a single file of
            // about 100000 bytes at most, and records are appended to it.
            FileHandler fh = new FileHandler (
                "%h/java_tools%u.log",100000,1 ,true);
            fh.setFormatter(new SimpleFormatter());
            toolsLogger.addHandler(fh);
            
        }catch(Exception ex) {
            //ignore;
        }
    }
    
    /**
     * Returns a fresh wrapper on every call; the underlying logger is the shared static one.
     */
    public static JCToolsLogger getLogger(String msgSource , String bundleName) {
        return new JCToolsLogger(msgSource , bundleName);
    }
    
    public static JCToolsLogger getLogger(String msgSource) {
        return new JCToolsLogger(msgSource);
    }
    
    public void info(String msg,Object...objects) {
        if (printCurrentClassAndMethod) {
            // Index 2 skips getStackTrace and info itself, so it names the code that called info.
            StackTraceElement[] ste =   Thread.currentThread().getStackTrace();
            toolsLogger.logp(Level.INFO,ste[2].getClassName(),ste[2].getMethodName(),msg,objects);
        } else {
            toolsLogger.logp(Level.INFO,"","",msg,objects);
        }
    }
    
    /**
     * Logs through the handlers and then always prints to System.err as well.
     */
    public void severe(String msg,Object...objects) {
        if (printCurrentClassAndMethod) {
            StackTraceElement[] ste =   Thread.currentThread().getStackTrace();
            toolsLogger.logp(Level.SEVERE,ste[2].getClassName(),ste[2].getMethodName(),msg,objects);
        } else {
            toolsLogger.logp(Level.SEVERE,"","",msg,objects); 
        }
        sendToSystemErr(msg, objects);
    }
    
    public void warning(String msg,Object...objects) {
        if (printCurrentClassAndMethod) {
            StackTraceElement[] ste =   Thread.currentThread().getStackTrace();
            toolsLogger.logp(Level.WARNING,ste[2].getClassName(),ste[2].getMethodName(),msg,objects);
        } else {
            toolsLogger.logp(Level.WARNING,"","",msg,objects);
        }
    }
    
    /**
     * Unlike info, warning and severe, this takes no arguments for the message and sets no class
     * or method.
     */
    public void log(Level level,String msg) {
        toolsLogger.log(level, msg);
    }
    
	public void setLevel(Level newLevel) {
		toolsLogger.setLevel(newLevel);	
	}
               
    // drops a record whose message repeats the previous one
    class  JCFilter implements   Filter    {
        String msg = null;
        /**
         * Remembers the last message seen. For example, the sequence A, A, B, A lets A, B, A
         * through. The first record always passes, and so does a null message following a non-null
         * one.
         */
        public   boolean   isLoggable(LogRecord  r)   {
            String currentMsg = r.getMessage();
            if(msg ==null || !(msg.equals(currentMsg))) {
                msg = currentMsg;
                return true;
            }else 
                return false;
        } 
    }
    public ResourceBundle getResourceBundle() {
        return toolsLogger.getResourceBundle();
    }
    
    /**
     * Treats msg as a key in the logger's bundle when one is set, and falls back to the literal
     * text if the key is missing. It then fills {0}-style placeholders from objects, so a key
     * mapped to "File {0} not found" with "a.cap" prints "File a.cap not found". A null msg makes
     * MessageFormat throw, and that exception's message and stack trace are printed instead.
     */
    private void sendToSystemErr(String msg,Object...objects) {
        try {
        if(msg!= null) {
            try {
                String rbName = toolsLogger.getResourceBundleName();
                if(rbName != null) {
                  ResourceBundle rb =  ResourceBundle.getBundle(rbName);
                    msg  = rb.getString(msg);
                }
            }catch(MissingResourceException ex) {
                // ignore
            }
        }
        MessageFormat formatter = new MessageFormat(msg);
        System.err.println(formatter.format(objects));
        }catch(NullPointerException ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
