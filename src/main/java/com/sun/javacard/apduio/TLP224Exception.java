/*
 * Transport exception for TLP224 return codes. toString looks up a message by the status in hex
 * and always appends the code in parentheses, falling back to the Unknown message and then to the
 * bare hex code.
 */
package com.sun.javacard.apduio;

import java.util.MissingResourceException;

public class TLP224Exception extends CadTransportException
{
    public TLP224Exception(int sw)
    {
        super(sw);
    }

    @Override
    public String toString()
    {
        String errorMessage = null;
        try {
            // Example: status 23 looks up tlp224exception.17 and ends with " (0x17)".
            errorMessage = _messages.getString("tlp224exception." + Integer.toHexString(this.status)) + " (0x" + Integer.toHexString(this.status) + ")";
        }
        catch (MissingResourceException missingResourceException) {
            try {
                errorMessage = _messages.getString("tlp224exception.Unknown") + " (0x" + Integer.toHexString(this.status) + ")";
            }
            catch (MissingResourceException missingResourceException1) {
                errorMessage = "0x" + Integer.toHexString(this.status);
            }
        }

        return errorMessage;
    }
}
