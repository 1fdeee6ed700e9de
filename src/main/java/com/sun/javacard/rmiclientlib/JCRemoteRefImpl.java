/*
 * Turns a Java method call on a card-side remote object into one APDU exchange through a
 * CardAccessor, then decodes the reply. The reflective invoke used by a dynamic proxy forwards to
 * the four-argument invoke. That method builds a method descriptor and hashes the applet AID,
 * method name and descriptor into a 16-bit method ID. It then sizes the command with computeLc,
 * fills in header, object ID, hash and parameters, sends the command and hands the response to
 * parseAPDU. computeLc and writeParams must agree byte for byte on each parameter's encoding,
 * because the buffer is allocated from the first and filled by the second.
 */
package com.sun.javacard.rmiclientlib;

import com.sun.javacard.clientlib.CardAccessor;
import com.sun.javacard.javax.smartcard.rmiclient.CardObjectFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteRef;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The class <code>java.rmi.server.RemoteRef</code> is implemented for the need
 * of a <code>java.lang.reflect.InvocationHandler</code> in the dynamic proxy
 * for Java Card RMI as well.
 */
public class JCRemoteRefImpl implements RemoteRef, InvocationHandler {

    // resource bundle
    private static ResourceBundle _messages = PropertyResourceBundle.getBundle("com/sun/javacard/rmiclientlib/MessagesBundle"); 

    // RMI APDU command class byte
    private final static byte RMI_CLA = (byte)0x80;
    // RMI APDU version (2.2)
    private final static short RMI_VERSION = (short)0x200 + 2;

    // remote object ID
    private short objID;

    // AID of this remote object's applet
    private String aid;

    // CardAccessor instance
    private CardAccessor ca;

    /**
     * Supplies the INS byte of each command and decodes the return value from the response bytes.
     */
    private CardObjectFactory factory;

    /**
     * The object ID and AID fix the contents of every command this reference sends. The same
     * CardAccessor is used both to send commands and when decoding results.
     */
    public JCRemoteRefImpl(short objID, String aid,
			   CardAccessor ca, CardObjectFactory factory) {
	this.objID = objID;
	this.aid = aid;
	this.ca = ca;
	this.factory = factory;
    }

    // java.rmi.server.RemoteRef
    public String getRefClass(ObjectOutput out) {
	// Throws because this reference offers no class name for RMI serialization; readExternal and
	// writeExternal likewise throw.
	throw new UnsupportedOperationException();
    }

    // java.rmi.server.RemoteRef
    public Object invoke(Remote obj, Method method, Object[] params, long opnum)
    	      throws IOException, RemoteException, Exception {
	// Compute method descriptor
	String methodName = method.getName();
	// The descriptor feeds the method hash below, so any change to its format changes every hash
	// sent to the card.
	String descriptor = getDescriptor(method);

	// Compute interface method hash
	short interfaceHash = computeShortHash(aid + methodName + descriptor);
	
	// Write Java Card APDU command containing the method request
	int lc = computeLc(method, params);
	// Layout is 5 header bytes, lc data bytes and 1 Le byte, where lc counts 2 for the object ID,
	// 2 for the hash, then the parameters. For example, (short, byte[3]) gives lc = 4+2+1+3 = 10,
	// a 16-byte command with parameters at 9..14 and Le at 15.
	byte[] command = new byte[lc + 6];

	// Write header and Lc
	command[0] = RMI_CLA;
	// The INS byte comes from the factory rather than a constant of this class.
	command[1] = factory.getINSByte();
	// The version fills P1 and P2 as a big-endian short.
	writeShort(RMI_VERSION, command, 2);
	// Lc is a single byte holding the low eight bits of lc.
	command[4] = (byte)(lc & 0xFF);

	// Write remote object ID
	writeShort(objID, command, 5);

	// Write interface method hash
	writeShort(interfaceHash, command, 7);

	// Write method params
	writeParams(method, params, command, 9);

	// Write Le
	command[lc + 5] = 127;

	// Send APDU command to card via card accessor
	byte[] ret = ca.exchangeAPDU(command);

	// parseAPDU throws on a status word other than success; otherwise it returns the decoded
	// result.
	return parseAPDU(ret, method);
    }

    // java.rmi.server.RemoteRef
    public int remoteHashCode() {
	// A constant code stays consistent with remoteEquals, since equal references then always hash
	// alike.
	return 0;
    }

    // java.rmi.server.RemoteRef
    public String remoteToString() {
	return "Card_object_" + objID;
    }

    // java.rmi.server.RemoteRef
    public void readExternal(ObjectInput in)
	         throws IOException, ClassNotFoundException {
	throw new UnsupportedOperationException();
    }

    // java.rmi.server.RemoteRef
    public void writeExternal(ObjectOutput out) throws IOException {
	throw new UnsupportedOperationException();
    }

    // java.rmi.server.RemoteRef
    public RemoteCall newCall(RemoteObject obj, Operation[] op, int opnum, long hash)
	                     throws RemoteException {
	// The RemoteCall-based protocol (newCall, invoke(RemoteCall), done) is not supported; each of
	// these methods throws a RemoteException carrying the bundled "deprecated.1" message.
	throw new RemoteException(_messages.getString("deprecated.1"));
    }

    // java.rmi.server.RemoteRef
    public void invoke(RemoteCall call) throws Exception {
	throw new RemoteException(_messages.getString("deprecated.1"));
    }

    // java.rmi.server.RemoteRef
    public boolean remoteEquals(RemoteRef ref) {
	// Two references are equal when they share the same CardAccessor instance and object ID; the
	// AID is not compared. A null reference or one of another class throws inside the try, which
	// yields false.
	try {
	    JCRemoteRefImpl remoteRef = (JCRemoteRefImpl)ref;
	    if ((ca != remoteRef.ca) || (objID != remoteRef.objID)) {
		return false;
	    } else {
		return true;
	    }
	} catch (Exception e) {
	    return false;
	}
    }

    // java.rmi.server.RemoteRef
    public void done(RemoteCall call) throws RemoteException {
	throw new RemoteException(_messages.getString("deprecated.1"));
    }

    /**
     * Builds a JVM-style descriptor, so short m(byte[] b, int i) gives "([BI)S". Parameters other
     * than the four primitives are appended exactly as Class.getName returns them, "[B" for byte[]
     * and dotted names for classes. A class return type, by contrast, is wrapped as L...; with
     * slashes.
     */
    private String getDescriptor(Method method) {
	Class[] paramTypes = method.getParameterTypes();
	Class retType = method.getReturnType();

	StringBuffer buf = new StringBuffer("(");
	String type;

	for(int i = 0; i < paramTypes.length; ++i) {
		type = (paramTypes[i]).getName();

		if ("boolean".equals(type)) { 
		    buf.append("Z");
		} else if ("byte".equals(type)) {
		    buf.append("B");
		} else if ("short".equals(type)) {
		    buf.append("S");
		} else if ("int".equals(type)) {
		    buf.append("I");
		} else { // types of objects
		    buf.append( type );
		}
	}
	buf.append(")");

	type = retType.getName();

	if ("boolean".equals(type)) { 
	    buf.append("Z");
	} else if ("byte".equals(type)) {
	    buf.append("B");
	} else if ("short".equals(type)) {
	    buf.append("S");
	} else if ("int".equals(type)) {
	    buf.append("I");
	} else if ("void".equals(type)) {
	    buf.append("V");
	} else if ("[Z".equals(type)) {
	    buf.append("[Z");
	} else if ("[B".equals(type)) {
	    buf.append("[B");
	} else if ("[S".equals(type)) {
	    buf.append("[S");
	} else if ("[I".equals(type)) {
	    buf.append("[I");
	} else { // types of objects, such as "Ljava/lang/Object;"
	    buf.append("L");
	    buf.append(type.replace('.', '/'));
	    buf.append(";");
	}

	return buf.toString();
    }

    /**
     * Returns the first two bytes of the SHA-1 digest of the UTF-8 string as a big-endian short.
     * It returns -1 if the digest is shorter or encoding fails, and turns a missing SHA provider
     * into a SecurityException.
     */
    private static final short computeShortHash(String s) {
	byte[] digest;

	short ret;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
	    digest = md.digest(s.getBytes("UTF-8"));

	    // check byte array length
	    if (digest.length < 2) {
		ret = -1;
	    } else {
		// Masking the second byte stops sign extension from overwriting the high byte. For
		// example, bytes 0xA1 and 0x05 give 0xA105, which is negative as a short.
		ret = (short)
		((digest[0] << 8 ) | (digest[1] & 0xFF));
	    }
	} catch (IOException e) {
	    ret = -1;
	} catch (NoSuchAlgorithmException e) {
            throw new SecurityException(e.getMessage());
        }
	return ret;
    }

    /**
     * Starts at 4 for the object ID and hash, then adds each parameter's encoded size in the same
     * order writeParams writes them.
     */
    private final static int computeLc(Method method, Object[] params) {
	int ret = 4;

	Class[] paramTypes = method.getParameterTypes();
	String type;

	// Compute parameter size
	for(int i = 0; i < method.getParameterTypes().length; i++) { 

		type = (paramTypes[i]).getName();

		if ("boolean".equals(type)) { 
		    ret++;
		} else if ("byte".equals(type)) {
		    ret++;
		} else if ("short".equals(type)) {
		    ret += 2;
		} else if ("int".equals(type)) {
		    ret += 4;
		} else if (params[i] == null) { // optimize for "null" objects

		    // A null object parameter takes one byte. It is checked before the array types, so a
		    // null array is counted the same way.
		    ret++;
		} else if ("[Z".equals(type)) {
		    // Each array carries a one-byte length prefix before its elements.
		    ret++; // array length
		    ret += ((boolean[])params[i]).length;
		} else if ("[B".equals(type)) {
		    ret++; // array length
		    ret += ((byte[])params[i]).length;
		} else if ("[S".equals(type)) {
		    ret++; // array length
		    ret += ((short[])params[i]).length * 2;
		} else if ("[I".equals(type)) {
		    ret++; // array length
		    ret += ((int[])params[i]).length * 4;
		}
	}

	return ret;
    }

    private static void writeBoolean(boolean o, byte[] bytes, int offset) {

	if (o) {
	    bytes[offset] = 1;
	} else {
	    bytes[offset] = 0;
	}
    }

    private static void writeByte(byte o, byte[] bytes, int offset) {

	bytes[offset] = o;
    }

    /**
     * Writes big-endian, high byte first.
     */
    private static void writeShort(short o, byte[] bytes, int offset) {

	bytes[offset] = (byte)(o >> 8);
	bytes[(short)(offset + 1)] = (byte)o;
    }

    private static void writeInt(int o, byte[] bytes, int offset) {

	bytes[offset] = (byte)(o >> 24);
	bytes[(short)(offset + 1)] = (byte)(o >> 16);
	bytes[(short)(offset + 2)] = (byte)(o >> 8);
	bytes[(short)(offset + 3)] = (byte)o;
    }

    /**
     * Writes each parameter from offset in declared order: booleans as 1 or 0, other primitives
     * big-endian at their natural size, and arrays as a length byte followed by elements. Boxed
     * values are cast to their wrapper types, so params must line up with getParameterTypes.
     */
    private static void writeParams(Method method, Object[] params,
				    byte[] bytes, int offset) {

	Class[] paramTypes = method.getParameterTypes();
	String type;
	int index = offset;

	// Write each parameter
	for(int i = 0; i < method.getParameterTypes().length; i++) { 

		type = (paramTypes[i]).getName();

		if ("boolean".equals(type)) { 
		    writeBoolean(((Boolean)params[i]).booleanValue(), bytes, index);
		    index++;
		} else if ("byte".equals(type)) {
		    writeByte(((Byte)params[i]).byteValue(), bytes, index);
		    index++;
		} else if ("short".equals(type)) {
		    writeShort(((Short)params[i]).shortValue(), bytes, index);
		    index += 2;
		} else if ("int".equals(type)) {
		    writeInt(((Integer)params[i]).intValue(), bytes, index);
		    index += 4;
		} else if (params[i] == null) { // optimize for "null" objects
		    // The 0xFF byte marks a null object and fills the single byte computeLc reserved for
		    // it.
		    bytes[index] = (byte)255;
		    index++;
		} else if ("[Z".equals(type)) {
		    boolean[] o = (boolean[])params[i];
		    int len = o.length;
		    bytes[index] = (byte)len;
		    index++;

		    for (int j = 0; j < len; j++) {
			writeBoolean(o[j], bytes, index);
			index++;
		    }
		} else if ("[B".equals(type)) {
		    byte[] o = (byte[])params[i];
		    int len = o.length;
		    bytes[index] = (byte)len;
		    index++;

		    for(int j = 0; j < len; j++) {
			writeByte(o[j], bytes, index);
			index++;
		    }
		} else if ("[S".equals(type)) {
		    short[] o = (short[])params[i];
		    int len = o.length;
		    bytes[index] = (byte)len;
		    index++;

		    for(int j = 0; j < len; j++) {
			writeShort(o[j], bytes, index);
			index += 2;
		    }
		} else if ("[I".equals(type)) {
		    int[] o = (int[])params[i];
		    int len = o.length;
		    bytes[index] = (byte)len;
		    index++;

		    for(int j = 0; j < len; j++) {
			writeInt(o[j], bytes, index);
			index += 4;
		    }
		}

	}

    }

    /**
     * The response starts with the two status bytes. Any value other than 0x9000 throws
     * RemoteException with the status in hex; otherwise the factory decodes a value of the
     * method's return type starting at offset 2.
     */
    private Object parseAPDU(byte[] ret, Method method) throws Exception {

	int sw = ((ret[0]&0xFF) << 8) | (ret[1]&0xFF);

	if (sw != 0x9000) {
	    throw new RemoteException(_messages.getString("fail.1") + 
				      Integer.toHexString(0xFFFF & sw));
	}

	return factory.getObject(ret, 2, method.getReturnType(), ca);
    }

    /**
     * The class <code>java.lang.reflect.InvocationHandler</code> is
     * implemented for the need of a <code>java.lang.reflect.InvocationHandler</code>
     * in the dynamic proxy for Java Card RMI as well.
     */
    public Object invoke(Object proxy, Method method, Object[] arguments) 
    throws IOException, RemoteException, Throwable {

        // The proxy argument is ignored, and the null Remote and opnum 0 are not used by the
        // four-argument invoke.
        return invoke(null, method, arguments, 0);
    }

}
