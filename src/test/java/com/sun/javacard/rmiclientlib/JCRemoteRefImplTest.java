/*
 * Runs JCRemoteRefImpl behind a java.lang.reflect.Proxy over a fake card and a fake object
 * factory. It checks the command APDU expected for one remote call, the RemoteException expected
 * for a status word other than 9000, and the refusal of newCall. The fake card stores each command
 * in lastCommand for the tests to read.
 */
package com.sun.javacard.rmiclientlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.javacard.clientlib.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;

import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.MessageDigest;

import org.junit.Test;

public class JCRemoteRefImplTest {

    public interface Purse extends Remote {
        short credit(short amount, byte[] data, short[] extra) throws RemoteException;
    }

    private static final String AID = "//aid/A000000062/03010C01";

    private byte[] lastCommand;

    /** Plays the card: the sum of amount and the data bytes, or the given status word. */
    private Purse purse(final int sw) {
        CardAccessor card = new CardAccessor() {
            public byte[] exchangeAPDU(byte[] command) {
                lastCommand = command;
                // Takes the amount from bytes 9-10, the byte-array length from byte 11 and the
                // data from byte 12 on, following the expected layout of CLA, INS, P1, P2, Lc,
                // object ID, method hash, then the arguments.
                int sum = ((command[9] & 0xFF) << 8) | (command[10] & 0xFF);
                for (int i = 0; i < command[11]; i++) {
                    sum += command[12 + i];
                }
                // Sends the status word, then the two-byte sum: amount 0x1234 with data {1, 2, 3}
                // gives 90 00 12 3A.
                return new byte[] {(byte) (sw >> 8), (byte) sw, (byte) (sum >> 8), (byte) sum};
            }
        };
        CardObjectFactory factory = new CardObjectFactory() {
            public byte getINSByte() {
                return 0x38;
            }

            public Object getObject(byte[] response, int offset, Class returnType, CardAccessor ca) {
                assertEquals(short.class, returnType);
                return (short) (((response[offset] & 0xFF) << 8) | (response[offset + 1] & 0xFF));
            }
        };
        return (Purse) Proxy.newProxyInstance(Purse.class.getClassLoader(), new Class[] {Purse.class},
                new JCRemoteRefImpl((short) 0x0102, AID, card, factory));
    }

    @Test
    public void callSendsOneInvokeApduAndReturnsTheDecodedValue() throws Exception {
        short result = purse(0x9000).credit((short) 0x1234, new byte[] {1, 2, 3}, null);
        assertEquals(0x1234 + 6, result);
        // The expected method hash is the first two bytes of SHA-1 over the AID string followed by
        // the method name and its descriptor.
        byte[] hash = MessageDigest.getInstance("SHA").digest((AID + "credit(S[B[S)S").getBytes("UTF-8"));
        // Lc 0x0B counts the 11 bytes of object ID 0x0102, hash, amount, the length-prefixed byte
        // array and 0xFF where the null short array goes; 0x7F follows them.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x38, 0x02, 0x02, 0x0B, 0x01, 0x02, hash[0], hash[1],
                0x12, 0x34, 0x03, 0x01, 0x02, 0x03, (byte) 0xFF, 0x7F}, lastCommand);
    }

    @Test
    public void statusWordOtherThan9000IsARemoteException() throws Exception {
        try {
            purse(0x6A82).credit((short) 1, new byte[0], new short[] {7});
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("6a82"));
        }
        // an empty byte array, then a short array of one element
        assertArrayEquals(new byte[] {0x00, 0x01, 0x00, 0x07, 0x7F}, java.util.Arrays.copyOfRange(lastCommand, 11, 16));
    }

    @Test
    public void stubStyleCallsAreRefused() throws Exception {
        JCRemoteRefImpl ref = new JCRemoteRefImpl((short) 1, AID, null, null);
        try {
            ref.newCall(null, null, 0, 0);
            fail();
        } catch (RemoteException e) {
            assertEquals("This call form is not supported; call the remote object through its proxy.", e.getMessage());
        }
    }
}
