/*
 * Sends Java Card installer commands to a card over HTTP POST, passing each command's arguments as
 * request headers. For load, the bundle file is sent as the raw request body. Each public command
 * checks its required arguments, builds a Vector of headers and calls doPost. doPost appends the
 * command name to the base URL and sends the request. After a 401 it sends it once more with
 * credentials, then reads the JC-Status reply header. handleResponse prints the result to the
 * console, and doPost turns JC-Status into an int result.
 */
package com.sun.javacard.offcardinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Iterator;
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
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

public class RCTargetHelper extends TargetHelper {

    /**
     * HttpClient consults this after an IOException while executing a request, and resends when it
     * returns true. The checks run in the order shown, so the first one that matches decides the
     * outcome.
     */
    private HttpMethodRetryHandler retryhandler =
        new HttpMethodRetryHandler() {

        public boolean retryMethod(final HttpMethod method, final IOException e, final int retryCount) {
            // A count of 5 or more stops any further attempt, whatever the exception type.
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
            // Any socket-level failure ends the attempts. Because this check comes before
            // isRequestSent, such failures are not resent even when nothing was written.
            if (e instanceof SocketException) {
                return false;
            }
            if (e instanceof NoHttpResponseException) {
                //
                // Retry if the server dropped connection on us
                //
                return true;
            }            
            // Reached only for IOExceptions other than the socket and no-response kinds. A resend
            // is allowed only if the request was not completely written, so a fully delivered
            // request is not repeated.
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
     * The bundle supplies every error and response message used below, through the TargetHelper
     * lookups.
     */
    public RCTargetHelper(ResourceBundle resource) {
        super(resource);
    }

    //-------------------------------------- org.apache.commons.httpclient -----
    public int load(String url, String username, String password, String bundleID, File bundleFile, File propertyFile,
                final String certificate, final String signature, String selfIdServer, String sslPrivKeyMod,
                String sslPrivKeyExp, String trustedCA, String acceptedIssuer, int cardContentType) throws Exception {
        // Checks run before any network access. propertyFile is accepted only to match the base
        // signature.
        if (bundleID == null) {
            // bundleID is the only string argument load requires. Each optional string below
            // becomes a header only when non-null.
            throw new Exception(getResourceString("load.error.1"));
        }
        // -1 marks an unset card content type. Any other int, including other negatives, is sent
        // unchanged in the type header.
        if (cardContentType == -1) {
            throw new Exception(getResourceString("load.error.11"));
        }

        // The file must exist because doPost opens it as the request body for load.
        if (!bundleFile.exists()) {
            throw new Exception(getFormattedResourceString("load.error.4", bundleFile.getAbsolutePath()));
        }


        // doPost copies these onto the request in insertion order. A later header with the same
        // name replaces an earlier one.
        Vector headers = new Vector();
        headers.add(new Header("bundleID", String.valueOf(bundleID)));
        // The type header carries the decimal text, e.g. 3 becomes "3".
        headers.add(new Header("type", Integer.toString(cardContentType)));

        if (certificate != null)
            headers.add(new Header("certificate", certificate));

        if (signature != null)
            headers.add(new Header("signature", signature));

        if (selfIdServer != null)
            headers.add(new Header("selfIdServer", selfIdServer));

        if (sslPrivKeyMod != null)
            headers.add(new Header("sslPrivKeyMod", sslPrivKeyMod));

        if (sslPrivKeyExp != null)
            headers.add(new Header("sslPrivKeyExp", sslPrivKeyExp));

        if (trustedCA != null)
            headers.add(new Header("trustedCA", trustedCA));

        if (acceptedIssuer != null)
            headers.add(new Header("acceptedIssuer", acceptedIssuer));
        
        // The file becomes the body only because the command name is "load"; doPost decides on
        // that name.
        return doPost(url, username, password, "load", headers, bundleFile);
    }

    /**
     * Only bundleID is checked here. The other arguments are forwarded without validation, as
     * headers, when non-null.
     */
    public int create(String url, String username, String password, String bundleID, String appletID,
                      String instanceID, String initParameters, String runtimeParameters) throws Exception {
        if (bundleID == null)
            throw new Exception(getResourceString("create.error.1"));

        Vector headers = new Vector();
        headers.addElement(new Header("bundleID", bundleID));
        if (appletID != null)
            headers.addElement(new Header("appletID", appletID));
        if (instanceID != null)
            headers.addElement(new Header("instanceID", instanceID));
        if (initParameters != null)
            headers.addElement(new Header("initParameters", initParameters));
        if (runtimeParameters != null)
            headers.addElement(new Header("runtimeParameters", runtimeParameters));

        // return success or failure.
        return doPost(url, username, password, "create", headers, null);
    }

    public int delete(String url, String username, String password, String instanceID) throws Exception {
        if (instanceID == null)
            throw new Exception(getResourceString("delete.error.1"));

        Vector headers = new Vector();
        headers.addElement(new Header("instanceID", instanceID));

        // return success or failure.
        return doPost(url, username, password, "delete", headers, null);
    }

    /**
     * force is encoded as "1" or "0".
     */
    public int unload(String url, String username, String password, String bundleID, boolean force) throws Exception {
        if (bundleID == null)
            throw new Exception(getResourceString("unload.error.1"));

        Vector headers = new Vector();
        headers.addElement(new Header("bundleID", bundleID));
        headers.addElement(new Header("force", force ? "1" : "0"));

        // return success or failure.
        return doPost(url, username, password, "unload", headers, null);
    }


    /**
     * Nothing is required, so list raises no argument error before the request is sent.
     */
    public int list(String url, String username, String password, boolean detailed) throws Exception {
        Vector headers = new Vector();
        headers.addElement(new Header("detailed", detailed ? "1" : "0"));

        // return success or failure.
        return doPost(url, username, password, "list", headers, null);
    }


    /**
     * Returns 0 when JC-Status is 2000 or 2010, returns 4089 unchanged, and returns 1 for any
     * other number; e.g. a JC-Status of "4000" yields 1. A missing JC-Status header, missing
     * credentials after a 401, and I/O errors are thrown to the caller.
     */
    private int doPost(String url, String username, String password, String command, Vector headers, File file) throws Exception {
        String JCStatus = null;
        int statusCode = -1;
        String statusText = null;
        FileInputStream fileIn = null;
        // A new client per call, so credentials set on its state after a 401 do not carry over to
        // later commands.
        HttpClient client = new HttpClient();

        if (!url.endsWith("/")) {
            url += "/";
        }
        String commandUrl = url + command;
        PostMethod postMethod = new PostMethod(commandUrl);

        //adding HeaderElement
        Iterator headerIter = headers.iterator();
        while (headerIter.hasNext()) {
            postMethod.setRequestHeader((Header)headerIter.next());
        }
        // Set after the caller's headers, so this value replaces any Content-Type among them.
        postMethod.setRequestHeader("Content-Type", "javacard/module");
        postMethod.getParams().setParameter("http.method.retry-handler", retryhandler);

        // Only load carries a body. The stream is closed in the finally block after the response
        // has been read.
        if (command.equals("load")) {
            fileIn = new FileInputStream(file);
            RequestEntity entity = new InputStreamRequestEntity(fileIn);            
            postMethod.setRequestEntity(entity);
        }
     
        try {
            // The first attempt goes out without credentials; the status code decides whether a
            // second attempt is made.
            client.executeMethod(postMethod);
            statusCode = postMethod.getStatusCode();
            statusText = postMethod.getStatusText();

            // On 401 the same PostMethod is executed once more, with credentials valid for any
            // host and realm. A second 401 is not retried and goes on to the handling below.
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                if (username == null)
                    throw new Exception(getResourceString("installer.error.2"));
                if (password == null)
                    throw new Exception(getResourceString("installer.error.3"));

                client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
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
            // A null body becomes empty, so the tokenizer in handleResponse always gets a string.
            String body = postMethod.getResponseBodyAsString();
            if (body == null) {
                body = "";
            }
            handleResponse(command, statusCode, statusText, JCStatus, body);
        }
        finally {
            // Runs on success and on every exception above. It releases the connection and closes
            // the bundle stream when one was opened.
            postMethod.releaseConnection();
            if (fileIn != null) {
                fileIn.close();
            }
        }

        // Parsed only after the finally block. A non-numeric JC-Status throws
        // NumberFormatException here, after the reply has already been printed.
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
     * Only reports the reply. The caller's result comes from doPost's status mapping, not from
     * anything decided here.
     */
    private void handleResponse(String command, int statusCode, String statusText, String JCStatus, String body) {
        String description;
        // Only 200 and 400 replies are read as carrying message arguments in the body; any other
        // status prints a generic error.
        if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_BAD_REQUEST)) {
            // Each non-empty body line becomes one message argument. For example, "a\r\n\r\n b "
            // gives {"a", "b"}, because a run of CR/LF counts as one separator and each token is
            // trimmed.
            StringTokenizer st = new StringTokenizer(body, "\r\n");
            String[] params = new String[st.countTokens()];
            for (int i=0; i<params.length; i++) {
                params[i] = st.nextToken().trim();
            }

            try {
                // The key is built from the status; e.g. JC-Status 2000 looks up "response.2000".
                description =
                getFormattedResourceString("response." + JCStatus, (Object [])params);
                System.out.println("\n\n" + description);
                if (command.equals("list"))
                    System.out.println("\n\n" + body);
            }
            catch (Exception ex) {
                // Reached when the bundle has no message for this status, or the pattern rejects
                // the arguments. In that case it prints the raw HTTP and JC-Status fields.
                System.err.println(getFormattedResourceString("installer.error.6", JCStatus));
                System.out.println("HTTP Status Code: " + statusCode);
                System.out.println("    message: " + statusText);
                System.out.println("JC-Status: " + JCStatus);
                System.out.println("description: " + body);
            }
        } else {
            System.err.println(getResourceString("installer.error.5"));
        }

    }

}
