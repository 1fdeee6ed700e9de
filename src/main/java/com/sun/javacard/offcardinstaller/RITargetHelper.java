/*
 * Sends Java Card installer commands to a card over HTTP POST, packing every argument, and for
 * load the bundle file, into a multipart body. Each public command validates its arguments, logs
 * progress through toolsLogger, builds a Part array and calls doPost. doPost posts to the base URL
 * plus the command name and sends once more with credentials after a 401. It requires a JC-Status
 * reply header and hands the reply to handleResponse for logging. It returns 0 or 1 for the
 * outcome, or 4089 as is.
 */
package com.sun.javacard.offcardinstaller;

import com.sun.javacard.tools.util.JCToolsLogger;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class RITargetHelper extends TargetHelper {
    /**
     * Receives every progress and error message. The constructor stores it and no method checks it
     * for null, so a logger must be supplied.
     */
    JCToolsLogger toolsLogger;

    /**
     * HttpClient asks this after an IOException whether to resend. The checks run in order: a
     * count of 5 or more, or any socket failure, stops. A dropped server connection resends, and
     * any other error resends only if the request was not fully written.
     */
    private HttpMethodRetryHandler retryhandler =
        new HttpMethodRetryHandler() {

        public boolean retryMethod(final HttpMethod method, final IOException e, final int retryCount) {
            if (retryCount >= 5) {
                //
                // Do not retry if over max retries threshold
                //
                return false;
            }
            if (e instanceof ConnectException) {
                //
                // Connection refused
                //
                return false;
            }
            if (e instanceof SocketException) {
                return false;
            }
            if (e instanceof NoHttpResponseException) {
                //
                // Retry if the server dropped connection on us
                //
                return true;
            }            
            if (!method.isRequestSent()) {
                //
                // Retry if the request has not been sent fully
                //
                return true;
            }
            //
            // otherwise do not retry
            //
            return false;
        }
    };


    /**
     * The bundle supplies the thrown messages, and the logger receives progress and reply output.
     */
    public RITargetHelper(ResourceBundle resource, JCToolsLogger logger) {
        super(resource);
        toolsLogger = logger;
    }

    //-------------------------------------- org.apache.commons.httpclient -----
    public int load(String url, String username, String password, String bundleID, File bundleFile, File propertyFile,
                final String certificate, final String signature, String selfIdServer, String sslPrivKeyMod,
                String sslPrivKeyExp, String trustedCA, String acceptedIssuer, int cardContentType) throws Exception {
        // Unlike the header-based target, signature and certificate are mandatory here. propertyFile is
        // only used to name the file in those two error messages.
        toolsLogger.info("RITH.info.1");

        // Argument checks run in this order, so when several are wrong only the first failing one
        // is reported.
        if (bundleID == null) {
            throw new Exception(getResourceString("load.error.1"));
        }
        if (cardContentType == -1) {
            throw new Exception(getResourceString("load.error.11"));
        }

        // The message names propertyFile, so propertyFile must be non-null whenever signature or
        // certificate is missing.
        if (signature == null) {
            throw new Exception(getFormattedResourceString("load.error.6", propertyFile.getAbsolutePath()));
        }

        if (certificate == null) {
            throw new Exception(getFormattedResourceString("load.error.7", propertyFile.getAbsolutePath()));
        }

        if (!bundleFile.exists()) {
            throw new Exception(getFormattedResourceString("load.error.4", bundleFile.getAbsolutePath()));
        }
        
        // SSL parts are sent only when all of them are given
        int numOptionParts = 5;
        // If any one of the five SSL values is null, all five are left out without notice, and
        // only the five basic parts are sent.
        if (selfIdServer != null && sslPrivKeyMod != null && sslPrivKeyExp != null && trustedCA != null && acceptedIssuer != null)
            numOptionParts = 10;
        
        // The array is sized exactly, so every slot is filled below and no null Part reaches the
        // multipart entity.
        Part[] parts = new Part[numOptionParts];
        
        // The part order is bundle file, bundleID, signature, certificate, then the SSL fields
        // when present, with type always last. The file part is labelled as a Java archive with no
        // charset.
        parts[0] = new FilePart("bundleFile", bundleFile, "application/java-archive", null);
        parts[1] = new StringPart("bundleID", bundleID);
        parts[2] = new StringPart("signature", signature);
        parts[3] = new StringPart("certificate", certificate);
        if (numOptionParts == 5) {
            parts[4] = new StringPart("type", Integer.toString(cardContentType));
        } else {
            parts[4] = new StringPart("selfIdServer", selfIdServer);
            parts[5] = new StringPart("sslPrivKeyMod", sslPrivKeyMod);
            parts[6] = new StringPart("sslPrivKeyExp", sslPrivKeyExp);
            parts[7] = new StringPart("trustedCA", trustedCA);
            parts[8] = new StringPart("acceptedIssuer", acceptedIssuer);
            parts[9] = new StringPart("type", Integer.toString(cardContentType));
        }

        toolsLogger.info("RITH.info.2");

        // Unlike a header-based transport, every field here, the file included, travels in the
        // multipart body.
        return doPost(url, username, password, "load", parts);
    }

    public int create(String url, String username, String password, String bundleID, String appletID,
                      String instanceID, String initParameters, String runtimeParameters) throws Exception {
        toolsLogger.info("RITH.info.3");

        if (bundleID == null)
            throw new Exception(getResourceString("create.error.1"));

        // The rule for initParameters depends on appletID. With an applet they must be even-length
        // hex: "0A1F" passes, "0A1" fails with create.error.3 and "0G" fails with create.error.4.
        // An empty string passes, since it has length 0 and no characters to check.
        if (appletID != null) {
            if (initParameters != null) {
                if (initParameters.length() % 2 == 1) {
                    throw new Exception(getResourceString("create.error.3"));
                }
                // Each character is parsed on its own in base 16, so any character outside 0-9,
                // a-f and A-F is rejected.
                for (int i = 0; i < initParameters.length(); i++) {
                    try {
                        Integer.parseInt(initParameters.substring(i, i+1), 16);
                    } catch (NumberFormatException nfex) {
                        throw new Exception(getResourceString("create.error.4"));
                    }
                }
            }
        } else if (initParameters != null) {
            // Without an applet, the parameters are name=value entries separated by ';'. "a=1;b=2"
            // and "a=" pass, while "=1" and "a" fail, because '=' must come after at least one
            // character. Empty entries, as in "a=1;;b=2", are skipped by the tokenizer.
            StringTokenizer st = new StringTokenizer(initParameters, ";");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (s.indexOf('=') <= 0) {
                    throw new Exception(getResourceString("create.error.5"));
                }
            }
        }

        // The same name=value rule applies here whether or not appletID is set, but failures
        // report create.error.6.
        if (runtimeParameters != null) {
            StringTokenizer st = new StringTokenizer(runtimeParameters, ";");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (s.indexOf('=') <= 0) {
                    throw new Exception(getResourceString("create.error.6"));
                }
            }
        }

        toolsLogger.info("RITH.info.4");

        // Optional fields become parts only when non-null, so the array holds between 1 and 5
        // parts, with bundleID always first.
        Vector partVector = new Vector();
        partVector.addElement(new StringPart("bundleID", bundleID));
        if (appletID != null)
            partVector.addElement(new StringPart("appletID", appletID));
        if (instanceID != null)
            partVector.addElement(new StringPart("instanceID", instanceID));
        if (initParameters != null)
            partVector.addElement(new StringPart("initParameters", initParameters));
        if (runtimeParameters != null)
            partVector.addElement(new StringPart("runtimeParameters", runtimeParameters));

        // toArray fills the exactly sized array in insertion order.
        Part[] parts = new Part[partVector.size()];
        partVector.toArray(parts);

        toolsLogger.info("RITH.info.5");

        // return success or failure.
        return doPost(url, username, password, "create", parts);
    }

    public int delete(String url, String username, String password, String instanceID) throws Exception {
        toolsLogger.info("RITH.info.6");

        if (instanceID == null) {
            // The key is logged before the resolved message is thrown.
            toolsLogger.severe("delete.error.1");
            throw new Exception(getResourceString("delete.error.1"));
        }

        Part[] parts = new Part[1];
        parts[0] = new StringPart("instanceID", instanceID);

        toolsLogger.info("RITH.info.7");

        // return success or failure.
        return doPost(url, username, password, "delete", parts);
    }

    public int unload(String url, String username, String password, String bundleID, boolean force) throws Exception {
        toolsLogger.info("RITH.info.8");

        if (bundleID == null)
            throw new Exception(getResourceString("unload.error.1"));

        // force is encoded as "1" or "0".
        Part[] parts = new Part[2];
        parts[0] = new StringPart("bundleID", bundleID);
        parts[1] = new StringPart("force", force ? "1" : "0");

        toolsLogger.info("RITH.info.9");

        // return success or failure.
        return doPost(url, username, password, "unload", parts);
    }


    public int list(String url, String username, String password, boolean detailed) throws Exception {
        Part[] parts = new Part[1];
        parts[0] = new StringPart("detailed", detailed ? "1" : "0");

        toolsLogger.info("RITH.info.10");

        // return success or failure.
        return doPost(url, username, password, "list", parts);
    }


    /**
     * Returns 0 when JC-Status is 2000 or 2010, returns 4089 as is, and returns 1 for any other
     * number; e.g. "2010" gives 0 and "5000" gives 1. An unknown host becomes a resource message;
     * other failures are thrown unchanged.
     */
    private int doPost(String url, String username, String password, String command, Part[] parts) throws Exception {
        String JCStatus = null;
        int statusCode = -1;
        String statusText = null;
        HttpClient client = new HttpClient();

        if (!url.endsWith("/")) {
            url += "/";
        }
        String commandUrl = url + command;
        PostMethod postMethod = new PostMethod(commandUrl);

        // No Content-Type is set by hand. The multipart entity, built from the method's params,
        // supplies it along with its part boundary.
        postMethod.getParams().setParameter("http.method.retry-handler", retryhandler);
        postMethod.setRequestEntity(
            new MultipartRequestEntity(parts, postMethod.getParams()));

        try {
            // The first attempt goes out without credentials; the status code decides whether a
            // second attempt is made.
            client.executeMethod(postMethod);
            statusCode = postMethod.getStatusCode();
            statusText = postMethod.getStatusText();

            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                // The entry page is protected. It requires User Authentication.

                if (username == null)
                    throw new Exception(getResourceString("installer.error.2"));
                if (password == null)
                    throw new Exception(getResourceString("installer.error.3"));
                
                // AuthScope.ANY lets these credentials answer a challenge from any host or realm.
                // They live only in this call's client, and a second 401 is not retried again.
                client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

                // Send the request again with the credentials set.
                client.executeMethod(postMethod);
                statusCode = postMethod.getStatusCode();
                statusText = postMethod.getStatusText();
            }

            // Every installer reply must carry JC-Status. Without it the call fails, even if the
            // HTTP status was 200.
            Header h = postMethod.getResponseHeader("JC-Status");
            if (h == null) {
                throw new Exception(getResourceString("installer.error.4"));
            } else {
                JCStatus = h.getValue();
            }
            String body = postMethod.getResponseBodyAsString();
            // A null body becomes empty, so the tokenizer in handleResponse always gets a string.
            if (body == null) {
                body = "";
            }
            handleResponse(command, statusCode, statusText, JCStatus, body);
        }
        catch(java.net.UnknownHostException e) {
            // Only an unknown host is turned into a resource message here.
            throw new Exception(getResourceString("installer.error.1"));
        }
        finally {
            // Runs on success and on every exception, returning the connection.
            postMethod.releaseConnection();
        }
        // Parsed after the finally block. A non-numeric JC-Status throws NumberFormatException
        // here, after the reply has already been logged.
        int status = Integer.parseInt(JCStatus);
        if (status == 2000 || status == 2010) {
            return 0;
        } else if (status == 4089) {
            return status;
        } else {
            return 1;
        }
    }

    /**
     * Only logs the reply; the caller's result comes from doPost's status mapping.
     */
    private void handleResponse(String command, int statusCode, String statusText, String JCStatus, String body) {
        String description;
        if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_BAD_REQUEST)) {
            // Each non-empty body line becomes one message argument. For example, "a\r\n\r\n b "
            // gives {"a", "b"}, because a run of CR/LF counts as one separator and tokens are
            // trimmed.
            StringTokenizer st = new StringTokenizer(body, "\r\n");
            String[] params = new String[st.countTokens()];
            for (int i=0; i<params.length; i++) {
                params[i] = st.nextToken().trim();
            }

            try {
                // The key is built from the status; e.g. JC-Status 2000 looks up "response.2000",
                // with the body lines filling its placeholders.
                description =
                getFormattedResourceString("response." + JCStatus, (Object [])params);
                toolsLogger.info(description);
                if (command.equals("list"))
                    toolsLogger.info(body);
            }
            catch (Exception ex) {
                // Reached when the bundle has no message for this status, or the pattern rejects
                // the arguments. It then logs the error key and the raw HTTP and JC fields
                // instead.
                toolsLogger.severe("installer.error.6");
                toolsLogger.severe("JC Status Code: " + JCStatus);
                toolsLogger.severe("HTTP Status Code: " + statusCode);
                toolsLogger.severe("    message: " + statusText);
                toolsLogger.severe("    JC-Status: " + JCStatus);
                toolsLogger.severe("    description: " + body);
            }
        } else {
            // For any status other than 200 or 400, it logs the status text and then the JC-Status
            // message, formatted with no arguments. If that lookup fails, the failure is
            // swallowed, output stays null and only the first two lines are logged.
            toolsLogger.severe("installer.error.5");
            toolsLogger.severe("    " + statusText);
            String output = null;
            try {
                output = getFormattedResourceString("response." + JCStatus);
            }
            catch(Exception ex) {}
            if (output != null)
                toolsLogger.severe("    " + output);
        }

    }

}
