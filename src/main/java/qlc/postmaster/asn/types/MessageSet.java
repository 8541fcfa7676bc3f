/*
 * Keeps one slot per message kind, plus a state naming the current slot. dispatch picks the kind
 * from the low five bits of a tagged value's tag and creates that slot. For six of the kinds it
 * fills the slot from the value, and it then sets state. currentMessage encodes the slot that
 * state names. The copy constructor copies the current slot, or every slot when
 * BaseMessage.enabled is set; with that flag set, dispatch returns its input untouched and leaves
 * state alone.
 */
package qlc.postmaster.asn.types;

import postmaster.client.PMConf;
import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.TaggedValue;

public class MessageSet {
  /**
   * Kind codes are matched against the tag's low five bits, so each must stay within 0 to 31. They
   * are not contiguous: TYPE_SYNC is 19, and 17, 18 and 20 to 22 are unused.
   */
  public static final int TYPE_HANDSHAKE = 0;
  public static final int TYPE_AUTH = 1;
  public static final int TYPE_QUERY = 2;
  public static final int TYPE_PARSE = 3;
  public static final int TYPE_RESULT = 4;
  public static final int TYPE_EXECUTE = 5;
  public static final int TYPE_SYNC = 19;
  public static final int TYPE_DESCRIBE = 6;
  public static final int TYPE_CLOSE = 7;
  public static final int TYPE_COPY_IN = 8;
  public static final int TYPE_COPY_OUT = 9;
  public static final int TYPE_FUNCTION = 10;
  public static final int TYPE_NOTICE = 11;
  public static final int TYPE_ERROR = 12;
  public static final int TYPE_CANCEL = 13;
  public static final int TYPE_FLUSH = 14;
  public static final int TYPE_TERMINATE = 15;
  public static final int TYPE_BIND = 16;
  public static final int TYPE_PASSWORD = 23;
  public static final int TYPE_EMPTY = 24;
  
  /**
   * Kind code of the slot last filled by dispatch or copied; currentMessage and the copy
   * constructor select a slot by it. A new MessageSet starts at 0, TYPE_HANDSHAKE.
   */
  public int state;
  /**
   * Each slot stays null until dispatch or the copy constructor fills it. Slots are paired with
   * kind codes by the switches below, e.g. TYPE_RESULT with bind and TYPE_EXECUTE with result.
   */
  public Request handshake = null;
  public Frame3 authentication = null;
  public NoOpMessage query = null;
  public ConnectRequest parse = null;
  public PublishRequest bind = null;
  public ResultMessage result = null;
  public ByteSequenceList sync = null;
  public Frame2 describe = null;
  public ErrorMessage close = null;
  public Blob copyIn = null;
  public HeaderMessage header = null;
  public Payload error = null;
  public RowMessage row = null;
  public Envelope execute = null;
  public QueryMessage function = null;
  public Record copyOut = null;
  public ParamsMessage params = null;
  public BigNumber notice = null;
  public Digest cancel = null;
  public Snapshot flush = null;

  public MessageSet() {
    
  }
  
  public MessageSet(MessageSet copyFrom) {
    state = copyFrom.state;
    boolean copyAll = BaseMessage.enabled;
    // with the flag set every part is copied in turn, otherwise only the one for the current state
    switch(copyAll ? TYPE_HANDSHAKE : state)
    {
      // While copyAll is set, the cases fall through from TYPE_HANDSHAKE down to flush, so every
      // slot is copied. Otherwise only the slot for state is copied, and a state matching no case
      // copies nothing. Each case copies the same slot that dispatch fills for that kind, and each
      // source slot reached must be non-null, as the copy constructors read its fields.
      case TYPE_HANDSHAKE: this.handshake = new Request(copyFrom.handshake); if (!copyAll) break;
      case TYPE_AUTH: this.authentication = new Frame3(copyFrom.authentication); if (!copyAll) break;
      case TYPE_QUERY: this.query = new NoOpMessage(copyFrom.query); if (!copyAll) break;
      case TYPE_PARSE: this.parse = new ConnectRequest(copyFrom.parse); if (!copyAll) break;
      case TYPE_RESULT: this.bind = new PublishRequest(copyFrom.bind); if (!copyAll) break;
      case TYPE_EXECUTE: this.result = new ResultMessage(copyFrom.result); if (!copyAll) break;
      case TYPE_SYNC: this.sync = new ByteSequenceList(copyFrom.sync); if (!copyAll) break;
      case TYPE_DESCRIBE: this.describe = new Frame2(copyFrom.describe); if (!copyAll) break;
      case TYPE_CLOSE: this.close = new ErrorMessage(copyFrom.close); if (!copyAll) break;
      case TYPE_COPY_IN: this.copyIn = new Blob(copyFrom.copyIn); if (!copyAll) break;
      case TYPE_COPY_OUT: this.header = new HeaderMessage(copyFrom.header); if (!copyAll) break;
      case TYPE_FUNCTION: this.error = new Payload(copyFrom.error); if (!copyAll) break;
      case TYPE_NOTICE: this.row = new RowMessage(copyFrom.row); if (!copyAll) break;
      case TYPE_ERROR: this.execute = new Envelope(copyFrom.execute); if (!copyAll) break;
      case TYPE_CANCEL: this.function = new QueryMessage(copyFrom.function); if (!copyAll) break;
      case TYPE_FLUSH: this.copyOut = new Record(copyFrom.copyOut); if (!copyAll) break;
      case TYPE_TERMINATE: this.params = new ParamsMessage(copyFrom.params); if (!copyAll) break;
      case TYPE_BIND: this.notice = new BigNumber(copyFrom.notice); if (!copyAll) break;
      case TYPE_PASSWORD: this.cancel = new Digest(copyFrom.cancel); if (!copyAll) break;
      // Last case, so no break is needed.
      case TYPE_EMPTY: this.flush = new Snapshot(copyFrom.flush); 
    }
  }

  public Object dispatch(CodecBase messageDecoded) {
    if (PMConf.debugEnabled) System.out.println(unmaskText(""));
    TaggedValue xval = (TaggedValue)messageDecoded;
    if (PMConf.debugEnabled) System.out.println(unmaskText("") + xval.getTag());
    // Stays a bare Object for every kind but TYPE_RESULT, whose fromPacket result is returned
    // instead.
    Object decoded = new Object();
    // With the flag set, the tagged value itself is returned before any slot or state changes.
    if (BaseMessage.enabled) return xval;
    // Only the low five bits choose the kind. A tag read back as 101, the value
    // ResultMessage.encode writes, gives 101 & 31 = 5, TYPE_EXECUTE, which fills result. A code
    // matching no case, such as 17, leaves every slot and state unchanged.
    switch(xval.getTag() & 31)
    {
      case TYPE_HANDSHAKE: {
        if (PMConf.debugEnabled) System.out.println(unmaskText(""));
        handshake = new Request();
        // Handshake, auth, query, parse, result and execute are the only kinds whose slot is
        // filled from the tagged value.
        handshake.readFrom(xval);
        state = TYPE_HANDSHAKE;
        break;
      }
      case TYPE_AUTH: {
        authentication = new Frame3();
        authentication.fromMessage(xval);
        state = TYPE_AUTH;
        break;
      }
      case TYPE_QUERY: {
        if (PMConf.debugEnabled) System.out.println(unmaskText(""));
        query = new NoOpMessage();
        query.readFrom(xval);
        state = TYPE_QUERY;
        break;
      }
      case TYPE_PARSE: {
        if (PMConf.debugEnabled) System.out.println(unmaskText(""));
        parse = new ConnectRequest();
        parse.readFrom(xval);
        state = TYPE_PARSE;
        break;
      }
      case TYPE_RESULT: {
        bind = new PublishRequest();
        decoded = bind.fromPacket(xval);
        state = TYPE_RESULT;
        break;
      }
      case TYPE_EXECUTE: {
        result = new ResultMessage();
        result.decode(xval);
        state = TYPE_EXECUTE;
        break;
      }
      // From here on, the slot is created empty and the tagged value is not read.
      case TYPE_SYNC: {
        sync = new ByteSequenceList();
        state = TYPE_SYNC;
        break;
      }
      case TYPE_DESCRIBE: {
        describe = new Frame2();
        state = TYPE_DESCRIBE;
        break;
      }
      case TYPE_CLOSE: {
        close = new ErrorMessage();
        state = TYPE_CLOSE;
        break;
      }
      case TYPE_COPY_IN: {
        copyIn = new Blob();
        state = TYPE_COPY_IN;
        break;
      }
      case TYPE_COPY_OUT: {
        header = new HeaderMessage();
        state = TYPE_COPY_OUT;
        break;
      }
      case TYPE_FUNCTION: {
        error = new Payload();
        state = TYPE_FUNCTION;
        break;
      }
      case TYPE_NOTICE: {
        row = new RowMessage();
        state = TYPE_NOTICE;
        break;
      }
      case TYPE_ERROR: {
        execute = new Envelope();
        state = TYPE_ERROR;
        break;
      }
      case TYPE_CANCEL: {
        function = new QueryMessage();
        state = TYPE_CANCEL;
        break;
      }
      case TYPE_FLUSH: {
        copyOut = new Record();
        state = TYPE_FLUSH;
        break;
      }
      case TYPE_TERMINATE: {
        params = new ParamsMessage();
        state = TYPE_TERMINATE;
        break;
      }
      case TYPE_BIND: {
        notice = new BigNumber();
        state = TYPE_BIND;
        break;
      }
      case TYPE_PASSWORD: {
        cancel = new Digest();
        state = TYPE_PASSWORD;
        break;
      }
      case TYPE_EMPTY: {
        flush = new Snapshot();
        state = TYPE_EMPTY;
        break;
      }
    }
    return decoded;
  }

  /**
   * Encodes the slot that state names, so that slot must be set, e.g. by dispatch; a new
   * MessageSet has state 0 and no handshake. Returns null for TYPE_QUERY, for every kind listed
   * from TYPE_DESCRIBE on, and for a state matching no case.
   */
  public CodecBase currentMessage() {
    CodecBase data = null;
    switch(state)
    {
      case TYPE_HANDSHAKE:
        data = handshake.toSequence();
        break;
      case TYPE_AUTH:
        data = authentication.toMessage();
        break;
      case TYPE_QUERY:
        break;
      case TYPE_PARSE:
        data = parse.toPacket();
        break;
      case TYPE_RESULT:
        data = bind.toPacket();
        break;
      case TYPE_EXECUTE:
        // ResultMessage wraps its array in tag 101, which dispatch maps back to TYPE_EXECUTE.
        data = result.encode();
        break;
      case TYPE_SYNC:
        data = sync.toSequence();
        break;
      case TYPE_DESCRIBE:
        break;
      case TYPE_CLOSE:
        break;
      case TYPE_COPY_IN:
        break;
      case TYPE_COPY_OUT:
        break;
      case TYPE_FUNCTION:
        break;
      case TYPE_NOTICE:
        break;
      case TYPE_ERROR:
        break;
      case TYPE_CANCEL:
        break;
      case TYPE_FLUSH:
        break;
      case TYPE_TERMINATE:
        break;
      case TYPE_BIND:
        break;
      case TYPE_PASSWORD:
        break;
      case TYPE_EMPTY:
        break;
    }
    return data;
  }

    // XORs each character with a repeating five-value key
    private static String unmaskText(String strText) {
      // Empty input returns at once, since the do-while would otherwise index an empty array.
      if (strText.length() == 0) return strText;
      char[] chars = strText.toCharArray();
      int i = 0;
      do {
        // Key entry i % 5 applies at position i, e.g. position 6 uses the second value.
        switch (i % 5) { case 0: chars[i] ^= (char)64; break; case 1: chars[i] ^= (char)49; break; case 2: chars[i] ^= (char)98; break; case 3: chars[i] ^= (char)69; break; default: chars[i] ^= (char)78; }
        i++;
      } while (i < chars.length);
      return new String(chars);
    }
  
}
