/*
 * Parses an APDU script one command at a time from a character stream, turning each command into a
 * ScriptCommand that carries a numeric type code and its arguments. getScriptCommand is the entry
 * point: it peeks at the next token kind, calls scriptCommand to dispatch to one method per
 * command form, then requires a terminating token, and returns null at end of input. Mode flags
 * persist between calls, so an extended-mode command changes how every later APDU command on the
 * same parser is read. apduCommand fills one static Apdu and data buffer that all parser instances
 * share. Lookahead uses a linked token list with a cached next kind, and each failed choice point
 * records the consumed-token count so generateParseException can list the kinds that were
 * acceptable there.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/***
 * This class implements an APDUScript parser
 */
public class ScriptParser implements ScriptParserConstants {
	
	// Single APDU instance shared by every parsed command
	private static Apdu apdu = new Apdu();
	
	// Single data buffer shared by every parsed command
	private static byte[] buffer = new byte[65555];
	// The line number of the token last read by @byteNumber
	

	private int lastLineNumber = 0;
	/**
	 * Set by extendedCommand and read by apduCommand: when true, Lc is two bytes and Le is taken
	 * from the last two data-list entries instead of one.
	 */
	private boolean extendedMode = false;
	/**
	 * Updated by interfaceCommand, one value for each of its two command forms, and kept until the
	 * next such command.
	 */
	private boolean contactedMode = true;
	
	/***
	 * Returns the ScriptCommand read from the input stream 
	 * for each script command found in the script,
	 * or null at the end of the script
	 */	
  final public ScriptCommand getScriptCommand() throws ParseException {
  ScriptCommand sc;
    // The accepted kinds are exactly the union of the kinds scriptCommand dispatches on, so any
    // other token fails here before a command is started.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 0: {
      // Kind 0 marks end of input, which is reported to the caller as a null command rather than
      // an exception.
      jj_consume_token(0);
      return null;
      }
    case 9:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 29:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36: {
      sc = scriptCommand();
      // Every command must be followed by a kind-37 token; a missing terminator throws through
      // jj_consume_token instead of starting the next command.
      jj_consume_token(37);
      return sc;
      }
    default:
      // Recording the current generation marks this choice point as the one that failed, so
      // generateParseException reports kinds 0, 9, 19 to 25, 29 and 31 to 36 from the row 0 masks.
      jj_la1[0] = jj_gen;
      // Kind -1 never matches, so this call only advances past the bad token and throws; the
      // ParseException below is not reached.
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  final public ScriptCommand scriptCommand() throws ParseException {
  ScriptCommand sc = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    // Kind 9 is the byte-number token, so a bare APDU starts directly with its CLA value and needs
    // no keyword.
    case 9: {
      sc = apduCommand();
      break;
      }
    case 19: {
      sc = delayCommand();
      break;
      }
    case 20: {
      sc = echoCommand();
      break;
      }
    case 21:
    case 22: {
      sc = powerCommand();
      break;
      }
    case 23: {
      sc = selectCommand();
      break;
      }
    case 24: {
      sc = openChannelCommand();
      break;
      }
    case 25: {
      sc = closeChannelCommand();
      break;
      }
    case 29: {
      sc = sendCommand();
      break;
      }
    case 31:
    case 32: {
      sc = outputCommand();
      break;
      }
    case 33:
    case 34: {
      sc = extendedCommand();
      break;
      }
    case 35:
    case 36: {
      sc = interfaceCommand();
      break;
      }
    default:
      jj_la1[1] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return sc;
  }

  final public ScriptCommand powerCommand() throws ParseException {
  ScriptCommand sc = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 21: {
      jj_consume_token(21);
                sc = new ScriptCommand(2);
      break;
      }
    case 22: {
      jj_consume_token(22);
                sc = new ScriptCommand(1);
      break;
      }
    default:
      jj_la1[2] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return sc;
  }

  final public ScriptCommand interfaceCommand() throws ParseException {
  ScriptCommand sc = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 35: {
      jj_consume_token(35);
                // The flag is changed as soon as the keyword is consumed, before the terminator is
                // checked in getScriptCommand.
                contactedMode = true;
                sc = new ScriptCommand(10);
      break;
      }
    case 36: {
      jj_consume_token(36);
                 contactedMode = false;
                 sc = new ScriptCommand(11);
      break;
      }
    default:
      jj_la1[3] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return sc;
  }

  final public ScriptCommand extendedCommand() throws ParseException {
  ScriptCommand sc = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 33: {
      jj_consume_token(33);
                // From here on apduCommand expects a second Lc byte and two trailing Le entries in
                // every APDU command, until the opposite keyword is parsed.
                extendedMode = true;
                sc = new ScriptCommand(8);
      break;
      }
    case 34: {
      jj_consume_token(34);
                 extendedMode = false;
                 sc = new ScriptCommand(9);
      break;
      }
    default:
      jj_la1[4] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return sc;
  }

  final public ScriptCommand outputCommand() throws ParseException {
  ScriptCommand sc = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 31: {
      jj_consume_token(31);
                sc = new ScriptCommand(6);
      break;
      }
    case 32: {
      jj_consume_token(32);
                sc = new ScriptCommand(7);
      break;
      }
    default:
      jj_la1[5] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return sc;
  }

  final public ScriptCommand delayCommand() throws ParseException {
  ScriptCommand sc = null;
  Token s = null;
    jj_consume_token(19);
    s = jj_consume_token(9);
                // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "0x10"
                // gives a delay value of 16.
                sc = new ScriptCommand(3,Integer.decode(s.image));
            return sc;
  }

  final public ScriptCommand echoCommand() throws ParseException {
  ScriptCommand sc;
  Token strLiteral = null;
  String echoStr = null;
    jj_consume_token(20);
    strLiteral = jj_consume_token(16);
        // The first and last characters of the literal are dropped, so a token text of "abc" in
        // quotes yields abc.
        echoStr = strLiteral.image.substring(1,strLiteral.image.length()-1);
        sc = new ScriptCommand(5,echoStr);
        return sc;
  }

  final public ScriptCommand selectCommand() throws ParseException {
  ScriptCommand sc = null;
  Token aidToken = null;
  String aid = null;
    jj_consume_token(23);
    aidToken = jj_consume_token(27);
        // Surrounding whitespace in the AID token text is trimmed before it is stored.
        aid = aidToken.image.trim();
        sc = new ScriptCommand(12, aid);
        return sc;
  }

  final public ScriptCommand openChannelCommand() throws ParseException {
  ScriptCommand sc = null;
  Token channelToken=null;
  Token actualToken=null;
  String channel=null;
  String actual=null;
    jj_consume_token(24);
    jj_consume_token(26);
    // The channel number is optional; when absent, null is passed for it in the command.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 9: {
      channelToken = jj_consume_token(9);
      break;
      }
    default:
      jj_la1[6] = jj_gen;
      ;
    }
    // An optional kind-28 token introduces a second number; the number is passed as raw token
    // text, not decoded.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 28: {
      jj_consume_token(28);
      actualToken = jj_consume_token(9);
      break;
      }
    default:
      jj_la1[7] = jj_gen;
      ;
    }
        if (channelToken!=null)
            channel = channelToken.image;
        if (actualToken!=null)
            actual = actualToken.image;
        sc = new ScriptCommand(13, channel, actual);
        return sc;
  }

  final public ScriptCommand closeChannelCommand() throws ParseException {
  ScriptCommand sc = null;
  Token channelToken = null;
  Token actualToken = null;
  String channel = null;
  String actual = null;
    jj_consume_token(25);
    jj_consume_token(26);
    // Unlike openChannelCommand, a channel number is mandatory here.
    channelToken = jj_consume_token(9);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 28: {
      jj_consume_token(28);
      actualToken = jj_consume_token(9);
      break;
      }
    default:
      jj_la1[8] = jj_gen;
      ;
    }
        channel = channelToken.image;
        if (actualToken != null)
            actual = actualToken.image;
        sc = new ScriptCommand(14, channel, actual);
        return sc;
  }

  final public ScriptCommand sendCommand() throws ParseException {
  ScriptCommand sc = null;
  ScriptCommand apduCommand = null;
  Token aidToken=null;
  Token actualToken=null;
    jj_consume_token(29);
    // The nested APDU uses the same shared Apdu and mode flags as a bare APDU command.
    apduCommand = apduCommand();
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 30: {
      jj_consume_token(30);
      aidToken=jj_consume_token(27);
      break;
      }
    default:
      jj_la1[9] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 28: {
      jj_consume_token(28);
      actualToken = jj_consume_token(9);
      break;
      }
    default:
      jj_la1[10] = jj_gen;
      ;
    }
        String aid = null;
        String actStr = null;
        if (aidToken != null) aid = aidToken.image.trim();
        if (actualToken != null) actStr = actualToken.image;
        // Absent optional parts are passed as null; the APDU is wrapped as its own ScriptCommand
        // of type 4.
        sc = new ScriptCommand(15, apduCommand, aid, actStr);
        return sc;
  }

  final public ScriptCommand apduCommand() throws ParseException {
  ScriptCommand sc = null;
  Integer cla,ins,p1,p2;
  Integer lc,lc2;
  Vector dataByteList;
    cla = byteNumber();
                // CLA, INS, P1 and P2 are each range-checked to 0 to 255 by byteNumber before
                // being narrowed into the command header.
                apdu.command[0] = cla.byteValue();
    ins = byteNumber();
                apdu.command[1] = ins.byteValue();
    p1 = byteNumber();
                apdu.command[2] = p1.byteValue();
    p2 = byteNumber();
                apdu.command[3] = p2.byteValue();
    lc = byteNumber();
        if (!extendedMode) {
           // ISO case
           apdu.command[4] = lc.byteValue();
           apdu.isExtended = false;
        } else {
           // Extended case
           apdu.command[4] = lc.byteValue();
           // In extended mode Lc is two bytes, high byte first: 0x01 then 0x00 gives elen 256, and
           // 0x80 then 0x00 gives 32768, which the check below rejects.
           int a = lc.intValue() << 8;
           lc2 = byteNumber();
           apdu.command[5] = lc2.byteValue();
           int b = (lc2.intValue());
           lc = new Integer(a | b);
           apdu.isExtended = true;
        }
        int elen = lc.intValue();
        // In ISO mode Lc is a single byte of at most 255, so this limit can only trip in extended
        // mode; lastLineNumber names the line of the last byte number read.
        if ((elen > 32767) || (elen < 0)) {
           throw new ParseException(Msg.getMessage("parser.5", new Object[] 
              {new Integer(lastLineNumber)}));
        }
        dataByteList = inputDataList();
        if (extendedMode) {
            // The data list must hold exactly Lc data bytes plus two Le entries; with Lc 2, four
            // entries are required and three or five are rejected.
            if (elen + 2 != dataByteList.size()) {
               throw new ParseException(Msg.getMessage("parser.5", 
                                                       new Object[] {new Integer(lastLineNumber)}));
               
            }
        } else {
            // In ISO mode one trailing entry is Le, so Lc 2 needs exactly three entries, for
            // example 0x11 0x22 0x00.
            if (elen + 1 != dataByteList.size()) {
               throw new ParseException(Msg.getMessage("parser.5", 
                                                       new Object[] {new Integer(lastLineNumber)}));
            }
       
        }
        // dataIn points at the static buffer, so each APDU command overwrites the bytes written by
        // the previous one.
        apdu.dataIn = buffer;
        Enumeration _enum = dataByteList.elements();
        Integer data;
        Integer previous = null;
        // pointer will be used to store data onto the apdu object
        int pointer=0;
        boolean first = true;
        // The trailing one (ISO) or two (extended) bytes of the list form Le
        while(true) {
            // Extended mode keeps a one-entry lag: with entries A B 0x01 0x00, A and then B are
            // stored, and the final pair gives Le 0x0100, or 256.
            if (extendedMode) {
               if (first) {
                  // The list holds at least two entries here, because elen is never negative and
                  // the size check required elen plus 2.
                  data = (Integer) _enum.nextElement();
                  previous = (Integer) _enum.nextElement();
                  first = false;
                  if (_enum.hasMoreElements()) {
                     apdu.dataIn[pointer++] = data.byteValue();
                     continue;
                  }
                  // Reached only when the list held exactly two entries, that is when Lc is zero,
                  // and both entries form Le.
                  apdu.Le = (data.intValue() << 8 ) | previous.intValue();
               } else {
                  data = previous;
                  previous = (Integer) _enum.nextElement();
                  if (_enum.hasMoreElements()) {
                     apdu.dataIn[pointer++] = data.byteValue();
                     continue;
                  }
                  apdu.Le = (data.intValue() << 8 ) | previous.intValue();
               }
            } else {
               data = (Integer) _enum.nextElement();

               // Every entry except the last is data; in the ISO example 0x11 0x22 0x00, dataIn
               // gets 0x11 and 0x22 and Le becomes 0.
               if (_enum.hasMoreElements()) {
                  apdu.dataIn[pointer++] = data.byteValue();
                  continue;
               }
               apdu.Le = data;
            }
            break;
         }

         // Lc is stored after the loop because the loop only walks the list; its length was
         // already checked against elen.
         apdu.Lc = elen;
         sc = new ScriptCommand(4, apdu);
        return sc;
  }

  final public Integer byteNumber() throws ParseException {
  Token t = null;
  Integer i = null;
    t = jj_consume_token(9);
                   i = Integer.decode(t.image);
                       // Remembered so the length errors in apduCommand can report the line of the
                       // most recent byte number.
                       lastLineNumber = t.beginLine;
                       // Values outside 0 to 255 fail with the token's line and column; for
                       // example, 256 is rejected, while 0xFF gives 255.
                       if ((i > 255) || (i < 0)) 
         throw new ParseException(Msg.getMessage("parser.6", 
            new Object[] {new Integer(t.beginLine),new Integer(t.beginColumn)}));
    return i;
  }

  final public Vector<Integer> inputDataList() throws ParseException {
  Integer i;
  Token t;
  Token strLiteral;
  Vector inputDataList = new Vector();
  byte [] b;
  int len;
    label_1:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 9: {
        i = byteNumber();
                                   inputDataList.addElement(i);
        break;
        }
      case 15: {
        t = jj_consume_token(15);
                                try {
                                          b = t.image.getBytes("UTF8");
                                          // Adds the byte at index 1 of the token text's UTF-8
                                          // encoding as a signed Java byte value, without going
                                          // through byteNumber's range check.
                                          inputDataList.addElement(new Integer(b[1]));
                                   } catch (UnsupportedEncodingException e) {
                                      throw new ParseException(e.getMessage());
                                   }
        break;
        }
      case 16: {
        strLiteral = jj_consume_token(16);
          try {
               b = strLiteral.image.getBytes("UTF8");
               len = b.length;
               // Every UTF-8 byte except the first and last is added, so one character that
               // encodes to several bytes adds several entries.
               for (int jj=1;jj<len-1;jj++) {
                       inputDataList.addElement(new Integer(b[jj]));
               }
          } catch (UnsupportedEncodingException e) {
               throw new ParseException(e.getMessage());
          }
        break;
        }
      default:
        jj_la1[11] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      // The list continues while the next token is another byte number, character or string; any
      // other kind ends it without error.
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 9:
      case 15:
      case 16: {
        ;
        break;
        }
      default:
        jj_la1[12] = jj_gen;
        break label_1;
      }
    }
    return inputDataList;
  }

  /** Generated Token Manager. */
  public ScriptParserTokenManager token_source;
  JavaCharStream jj_input_stream;
  /** Current token. */
  public Token token;
  /** Next token. */
  public Token jj_nt;
  private int jj_ntk;
  private int jj_gen;
  /**
   * One slot per choice point, holding the jj_gen value at which that point last failed to match;
   * -1 means never.
   */
  final private int[] jj_la1 = new int[13];
  static private int[] jj_la1_0;
  static private int[] jj_la1_1;
  static {
      jj_la1_init_0();
      jj_la1_init_1();
   }
   /**
    * Row i holds a bitmask of kinds 0 to 31 acceptable at choice point i; bit 9 set in 0x200 means
    * kind 9.
    */
   private static void jj_la1_init_0() {
      jj_la1_0 = new int[] {0xa3f80201,0xa3f80200,0x600000,0x0,0x0,0x80000000,0x200,0x10000000,0x10000000,0x40000000,0x10000000,0x18200,0x18200,};
   }
   /**
    * Same layout for kinds 32 to 37, so 0x18 at choice point 3 stands for kinds 35 and 36.
    */
   private static void jj_la1_init_1() {
      jj_la1_1 = new int[] {0x1f,0x1f,0x0,0x18,0x6,0x1,0x0,0x0,0x0,0x0,0x0,0x0,0x0,};
   }

  /** Constructor with InputStream. */
  public ScriptParser(java.io.InputStream stream) {
     this(stream, null);
  }
  /** Constructor with InputStream and supplied encoding */
  public ScriptParser(java.io.InputStream stream, String encoding) {
    // An unsupported encoding name is rethrown unchecked, so these constructors declare no checked
    // exception.
    try { jj_input_stream = new JavaCharStream(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new ScriptParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // Every slot is set to -1 so that no choice point matches jj_gen 0 before it has actually
    // failed.
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(java.io.InputStream stream) {
     ReInit(stream, null);
  }
  /** Reinitialise. */
  public void ReInit(java.io.InputStream stream, String encoding) {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /** Constructor. */
  public ScriptParser(java.io.Reader stream) {
    jj_input_stream = new JavaCharStream(stream, 1, 1);
    token_source = new ScriptParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(java.io.Reader stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /** Constructor with generated Token Manager. */
  public ScriptParser(ScriptParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(ScriptParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    // Tokens already fetched by lookahead are reused from the linked list before the token manager
    // is asked for a new one.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    // The cached next-token kind is cleared, so the next switch looks ahead again from the new
    // position.
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    // On a mismatch the position is restored and the expected kind is saved, so the exception
    // lists it and points at the right token.
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }


/** Get the next Token. */
  final public Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    // Skipping a token this way also counts as progress, so choice points recorded before it no
    // longer appear in error reports.
    jj_gen++;
    return token;
  }

/** Get the specific Token. */
  final public Token getToken(int index) {
    // Index 0 returns the current token; higher indexes fetch and link tokens ahead without moving
    // the current position.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  private int jj_ntk() {
    // The kind is cached in jj_ntk until a token is consumed, so repeated switches at one position
    // do not fetch again.
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private List<int[]> jj_expentries = new ArrayList<int[]>();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /** Generate ParseException. */
  public ParseException generateParseException() {
    jj_expentries.clear();
    // One flag per token kind 0 to 37, matching the two 32-bit mask arrays combined.
    boolean[] la1tokens = new boolean[38];
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 13; i++) {
      // Only choice points that failed at the current generation, with no token consumed since,
      // contribute their expected kinds.
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
          if ((jj_la1_1[i] & (1<<j)) != 0) {
            la1tokens[32+j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 38; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.add(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = jj_expentries.get(i);
    }
    // Each expected kind becomes a one-element sequence, listed in ascending kind order and paired
    // with the current token for position details.
    return new ParseException(token, exptokseq, tokenImage);
  }

  /** Enable tracing. */
  final public void enable_tracing() {
  }

  /** Disable tracing. */
  final public void disable_tracing() {
  }

}
