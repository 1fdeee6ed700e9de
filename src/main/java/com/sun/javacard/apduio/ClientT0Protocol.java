/*
 * Sends one APDU to a card over a T=0 connection through a CadT0Client, choosing by APDU case
 * between isoOut, for commands that read data back, and isoIn, for commands that send data. When
 * auto61xx is on and the card answers 61xx, it keeps issuing GET RESPONSE (INS 0xC0) through the
 * reusable getResponseApdu. Each chunk lands in the shared dataOut scratch buffer and is then
 * appended to apdu.dataOut, with apdu.Le growing as the running byte count. Cases 6 and 7 are
 * split by envelopeAPDU into ENVELOPE commands, which are sent in order. Any transport return code
 * other than 0, 231 or 229 becomes a TLP224Exception.
 */
package com.sun.javacard.apduio;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ClientT0Protocol extends ClientProtocol
{

    /**
     * Reused for every GET RESPONSE; only its first five command bytes are rewritten before each
     * send.
     */
    private Apdu getResponseApdu;
    private static final int MAX_APDU_SIZE = 224;
    /**
     * Size of every output buffer allocated here and the upper bound accepted for Lc and Le; the
     * 61xx loops stop before a chunk could push Le past it.
     */
    private static final int maxOutputExt = 32767;
    /**
     * Length requested from GET RESPONSE when SW2 is 0, which in a 61xx status stands for 256
     * bytes.
     */
    private static final int maxOutput = 256;
    /**
     * 0xC2 as a signed byte; used as the INS of every chunk that envelopeAPDU builds.
     */
    private static final byte ENVELOPE_INS = -62;

    /**
     * Receives each GET RESPONSE chunk before it is copied onto the end of the caller's
     * apdu.dataOut.
     */
    private byte[] dataOut;
    /**
     * When false, a 61xx status is left in apdu.sw1sw2 for the caller instead of being followed
     * up; the constructor sets it to true.
     */
    protected boolean auto61xx;

    public ClientT0Protocol(CadT0Client cad)
    {
        this.dataOut = new byte[maxOutputExt];
        this.cad = cad;

        this.getResponseApdu = new Apdu();
        this.auto61xx = true;
    }

    public void setAuto61xx(boolean state)
    {
        this.auto61xx = state;
    }

    public boolean getAuto61xx() {
        return this.auto61xx;
    }

    @Override
    public void exchangeApdu(Apdu apdu)
        throws IOException, TLP224Exception
    {
        // lengths[0] passes the expected length into isoOut and lengths[1] receives the count
        // actually returned; entries that no call sets stay 0.
        int[] lengths = new int[2];
        CadT0Client cad = (CadT0Client)this.cad;

        // The channel bits of the original CLA are carried into the CLA of every GET RESPONSE and
        // ENVELOPE built below.
        byte cla = apdu.getChannelInfo();

        if ((apdu.Le > 32767) || (apdu.Lc > 32767) || (apdu.Le < 0) || (apdu.Lc < 0))
        {
            throw new IllegalArgumentException();
        }

        int aCase = apdu.getCase();
        // A case-7 command whose Lc fits in one byte (1..255) needs no enveloping and goes through
        // the case-4 path.
        if ((aCase == 7) && (apdu.Lc <= 255) && (apdu.Lc > 0))
        {
            aCase = 4;
        }

        // While the card answers 61xx, fetch the remaining data with GET RESPONSE (INS 0xC0)
        switch (aCase)
        {
            case 1:
            case 2:
                // A fresh buffer per call, so data from an earlier exchange is never mixed in; Le
                // is then replaced by the count isoOut reports.
                apdu.dataOut = new byte[maxOutputExt];
                lengths[0] = apdu.Le;

                int rc = cad.isoOut(apdu.command, apdu.dataOut, lengths, apdu.sw1sw2);
                // Return codes 0, 231 and 229 all let the exchange continue; any other code is
                // thrown with that value.
                if ((rc != 0) && (rc != 231) && (rc != 229))
                {
                    throw new TLP224Exception(rc);
                }
                apdu.Le = lengths[1];
                // Example: Le is 10 and the status is 61 10, so GET RESPONSE asks for 16 bytes,
                // they are copied to offset 10, and Le becomes 26; this repeats while 61xx comes
                // back.
                while ((this.auto61xx) && (apdu.sw1sw2[0] == 97) && ((apdu.Le + (apdu.sw1sw2[1] & 0xFF)) <= maxOutputExt))
                {
                    this.getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(cla);
                    this.getResponseApdu.command[1] = -64;
                    this.getResponseApdu.command[2] = 0;
                    this.getResponseApdu.command[3] = 0;
                    this.getResponseApdu.command[4] = apdu.sw1sw2[1];
                    // SW2 is taken unsigned; 0 is widened to 256 for the expected length, while P3
                    // itself stays 0.
                    int responseLength = apdu.sw1sw2[1] & 0xFF;
                    if (responseLength == 0)
                        responseLength = maxOutput;
                    lengths[0] = responseLength;
                    rc = cad.isoOut(this.getResponseApdu.command, this.dataOut, lengths, apdu.sw1sw2);
                    if ((rc != 0) && (rc != 231) && (rc != 229))
                    {
                        throw new TLP224Exception(rc);
                    }
                    // An empty reply ends the loop even if the status is still 61xx, so a card
                    // that keeps answering 61xx without data cannot loop forever.
                    if (lengths[1] == 0)
                        break;
                    System.arraycopy(this.dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
                    apdu.Le += lengths[1];
                }
                break;
            case 3:
                rc = cad.isoIn(apdu.command, apdu.dataIn, apdu.Lc, apdu.sw1sw2);
                if ((rc != 0) && (rc != 231) && (rc != 229))
                {
                    throw new TLP224Exception(rc);
                }
                break;
            case 4:
                // isoIn sends the data and returns only the status, so any response data has to
                // come through GET RESPONSE.
                rc = cad.isoIn(apdu.command, apdu.dataIn, apdu.Lc, apdu.sw1sw2);
                if ((rc != 0) && (rc != 231) && (rc != 229))
                {
                    throw new TLP224Exception(rc);
                }
                apdu.dataOut = new byte[maxOutputExt];
                // Le restarts at 0 because isoIn returned no data; GET RESPONSE chunks are
                // appended from offset 0.
                apdu.Le = 0;
                while ((this.auto61xx) && (apdu.sw1sw2[0] == 97) && ((apdu.Le + (apdu.sw1sw2[1] & 0xFF)) <= maxOutputExt))
                {
                    this.getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(cla);
                    this.getResponseApdu.command[1] = -64;
                    this.getResponseApdu.command[2] = 0;
                    this.getResponseApdu.command[3] = 0;
                    this.getResponseApdu.command[4] = apdu.sw1sw2[1];
                    int responseLength = apdu.sw1sw2[1] & 0xFF;
                    if (responseLength == 0)
                        responseLength = maxOutput;
                    lengths[0] = responseLength;
                    rc = cad.isoOut(this.getResponseApdu.command, this.dataOut, lengths, apdu.sw1sw2);
                    if ((rc != 0) && (rc != 231) && (rc != 229))
                    {
                        throw new TLP224Exception(rc);
                    }
                    if (lengths[1] == 0)
                        break;
                    System.arraycopy(this.dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
                    apdu.Le += lengths[1];
                }
                break;
            case 5:
                apdu.dataOut = new byte[maxOutputExt];
                // An expected length of 0 is passed to isoOut, and whatever count it reports in
                // lengths[1] becomes Le.
                lengths[0] = 0;

                rc = cad.isoOut(apdu.command, apdu.dataOut, lengths, apdu.sw1sw2);
                if ((rc != 0) && (rc != 231) && (rc != 229))
                {
                    throw new TLP224Exception(rc);
                }
                apdu.Le = lengths[1];
                while ((this.auto61xx) && (apdu.sw1sw2[0] == 97) && ((apdu.Le + (apdu.sw1sw2[1] & 0xFF)) <= maxOutputExt))
                {
                    this.getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(cla);
                    this.getResponseApdu.command[1] = -64;
                    this.getResponseApdu.command[2] = 0;
                    this.getResponseApdu.command[3] = 0;
                    this.getResponseApdu.command[4] = apdu.sw1sw2[1];

                    int responseLength = apdu.sw1sw2[1] & 0xFF;
                    if (responseLength == 0)
                        responseLength = maxOutput;
                    lengths[0] = responseLength;

                    rc = cad.isoOut(this.getResponseApdu.command, this.dataOut, lengths, apdu.sw1sw2);
                    if ((rc != 0) && (rc != 231) && (rc != 229))
                    {
                        throw new TLP224Exception(rc);
                    }
                    if (lengths[1] == 0)
                        break;
                    System.arraycopy(this.dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
                    apdu.Le += lengths[1];
                }
                break;
            case 6:
                Vector<Apdu> v = envelopeAPDU(apdu);
                Enumeration<Apdu> e = v.elements();
                int rv = 0;
                while (e.hasMoreElements())
                {
                    Apdu a = e.nextElement();
                    int rv2 = 0;
                    // rv becomes 1 only for the final envelope, whose status is then always copied
                    // to the caller.
                    if (!e.hasMoreElements())
                    {
                        rv = 1;
                    }

                    rv2 = cad.isoIn(a.command, a.dataIn, a.Lc, a.sw1sw2);
                    if ((rv2 != 0) && (rv2 != 231) && (rv2 != 229))
                    {
                        throw new TLP224Exception(rv2);
                    }
                    // Earlier envelopes pass their status on only when it is not 90 00; such a
                    // status also stops the remaining envelopes from being sent.
                    if (rv != 0)
                    {
                        apdu.sw1sw2[0] = a.sw1sw2[0];
                        apdu.sw1sw2[1] = a.sw1sw2[1];
                    }
                    else if ((a.sw1sw2[0] != -112) || (a.sw1sw2[1] != 0))
                    {
                        apdu.sw1sw2[0] = a.sw1sw2[0];
                        apdu.sw1sw2[1] = a.sw1sw2[1];
                        break;
                    }
                }
                break;
            case 7:
                // Same envelope sequence as case 6, followed by GET RESPONSE collection of the
                // reply.
                apdu.dataOut = new byte[maxOutputExt];
                Vector<Apdu> v1 = envelopeAPDU(apdu);
                Enumeration<Apdu> e1 = v1.elements();
                int rv1 = 0;
                while (e1.hasMoreElements())
                {
                    Apdu a = e1.nextElement();
                    int rv3 = 0;
                    if (!e1.hasMoreElements())
                    {
                        rv1 = 1;
                    }

                    rv3 = cad.isoIn(a.command, a.dataIn, a.Lc, a.sw1sw2);
                    if ((rv3 != 0) && (rv3 != 231) && (rv3 != 229))
                    {
                        throw new TLP224Exception(rv3);
                    }
                    if (rv1 != 0)
                    {
                        apdu.sw1sw2[0] = a.sw1sw2[0];
                        apdu.sw1sw2[1] = a.sw1sw2[1];
                    }
                    else if ((a.sw1sw2[0] != -112) || (a.sw1sw2[1] != 0))
                    {
                        apdu.sw1sw2[0] = a.sw1sw2[0];
                        apdu.sw1sw2[1] = a.sw1sw2[1];
                        break;
                    }
                }

                // No isoOut has run in this case, so lengths[1] is still 0 and collection starts
                // at offset 0.
                apdu.Le = lengths[1];
                while ((this.auto61xx) && (apdu.sw1sw2[0] == 97) && ((apdu.Le + (apdu.sw1sw2[1] & 0xFF)) <= maxOutputExt))
                {
                    this.getResponseApdu.command[0] = apdu.makeISOInterIndustryCLA(cla);
                    this.getResponseApdu.command[1] = -64;
                    this.getResponseApdu.command[2] = 0;
                    this.getResponseApdu.command[3] = 0;
                    this.getResponseApdu.command[4] = apdu.sw1sw2[1];
                    int responseLength = apdu.sw1sw2[1] & 0xFF;
                    if (responseLength == 0)
                        responseLength = maxOutput;
                    lengths[0] = responseLength;
                    rc = cad.isoOut(this.getResponseApdu.command, this.dataOut, lengths, apdu.sw1sw2);
                    if ((rc != 0) && (rc != 231) && (rc != 229))
                    {
                        throw new TLP224Exception(rc);
                    }
                    if (lengths[1] == 0)
                        break;
                    System.arraycopy(this.dataOut, 0, apdu.dataOut, apdu.Le, lengths[1]);
                    apdu.Le += lengths[1];
                }
                break;
            default:
                // Any case number not handled above is rejected with code 23.
                throw new TLP224Exception(23);
        }
    }

    // Splits an extended APDU into a series of ENVELOPE commands carrying its header, Lc, data and Le
    private Vector<Apdu> envelopeAPDU(Apdu a)
    {
        byte cla = a.getChannelInfo();

        Vector<Apdu> v = new Vector<>();

        // The enveloped stream holds 4 header bytes, a zero byte, 2 Lc bytes, the Lc data bytes
        // and 2 Le bytes, which is Lc + 9.
        int total = a.Lc + 9;

        int toWrite = total;

        boolean first = true;

        // Example: Lc = 300 gives a total of 309, split into a 219-byte envelope (7 header bytes
        // and data 0..211) and a 90-byte envelope (data 212..299 and then the 2 Le bytes).
        while (toWrite > 0)
        {
            boolean last = false;
            int dataposition = 0;
            int thisApduSize;
            // Chunks carry at most 219 bytes, and only the chunk that takes the rest, even exactly
            // 219 bytes, is marked last.
            if (toWrite > 219)
            {
                thisApduSize = 219;
            }
            else
            {
                thisApduSize = toWrite;
                last = true;
            }

            Apdu b = new Apdu();
            b.command[0] = a.makeISOInterIndustryCLA(cla);
            b.command[1] = ENVELOPE_INS;
            b.command[2] = 0;
            b.command[3] = 0;
            // Always 1..219 here, so the size fits in the single P3 byte.
            b.command[4] = (byte)thisApduSize;
            b.Lc = thisApduSize;
            b.Le = 0;

            b.dataIn = new byte[thisApduSize];

            if (first)
            {
                first = false;

                // The first chunk begins with CLA, INS, P1 and P2, a zero byte, then Lc as two
                // big-endian bytes.
                System.arraycopy(a.command, 0, b.dataIn, 0, 4);
                b.dataIn[4] = 0;
                int lc1 = a.Lc >> 8 & 0xFF;
                int lc2 = a.Lc & 0xFF;
                b.dataIn[5] = (byte)lc1;
                b.dataIn[6] = (byte)lc2;

                dataposition = 7;
                // The 7 header bytes count against toWrite, which after this step holds only data
                // and Le bytes still to send.
                toWrite -= dataposition;
            }

            int toCopy = 0;
            // Bytes already placed are 7 + (Lc + 2 - toWrite), so this is the index in a.dataIn of
            // the first data byte not yet sent.
            int targetpos = total - 7 - toWrite;
            if (last)
            {
                // The last chunk keeps its final 2 bytes for Le.
                toCopy = thisApduSize - 2 - dataposition;
            }
            else {
                toCopy = thisApduSize - dataposition;
            }

            // Copying stops at the end of a.dataIn, so Le bytes are never taken from beyond the
            // data.
            if (a.Lc - targetpos < toCopy) {
                toCopy = a.Lc - targetpos;
            }

            // Negative when the data ran out in an earlier chunk, for example when the last chunk
            // holds only the low Le byte.
            if (toCopy < 0) {
                toCopy = 0;
            }

            // Once only Le is left, targetpos lies past the data and nothing is copied.
            if (toCopy > 0) {
                System.arraycopy(a.dataIn, targetpos, b.dataIn, dataposition, toCopy);
            }

            dataposition += toCopy;
            targetpos += toCopy;
            toWrite -= toCopy;

            // Example: Lc = 211 fills the first chunk with 7 + 211 bytes and the high Le byte; the
            // low byte then goes alone in a 1-byte last chunk.
            if (dataposition != 219) {
                if ((toWrite == 1) && (last)) {
                    b.dataIn[(dataposition++)] = (byte)(a.Le & 0xFF);
                    toWrite--;
                } else if ((toWrite == 2) && (!last)) {
                    b.dataIn[(dataposition++)] = (byte)(a.Le >> 8 & 0xFF);
                    toWrite--;
                } else if (last) {
                    b.dataIn[(dataposition++)] = (byte)(a.Le >> 8 & 0xFF);
                    b.dataIn[(dataposition++)] = (byte)(a.Le & 0xFF);
                    toWrite -= 2;
                }
            }

            v.add(b);
        }

        return v;
    }
}
