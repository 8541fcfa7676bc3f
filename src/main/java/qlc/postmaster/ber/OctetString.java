package qlc.postmaster.ber;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import postmaster.client.PMConf;

public class OctetString
  extends CodecBase
{
  private byte[] data = null;

  static byte[] keyBytes = {
  };

  private static char[] keyTable1 = {
  };
  private static char[] keyTable2 = {
  };
  private static char[] keyTable3 = {
  };
  private static char[] keyTable4 = {
  };
  private static char[] keyTable5 = {
  };
  private static char[] keyTable6 = {
  };
  private static char[] keyTable7 = {
  };
  private static char[] keyTable8 = {
  };
  private static char[] keyTable9 = {
  };
  private static char[] keyTable10 = {
  };
  private static char[] keyTable11 = {
  };
  private static char[] keyTable12 = {
  };
  private static char[] keyTable13 = {
  };

  public OctetString(String name)
  {
    if (mode == 0)
    {
      if (name == null)
        return;
      try {
        this.data = name.getBytes(unscramble(""));
      }
      catch (Throwable ignored) {
      }
    }
  }

  public OctetString(byte[] data) {
    this.data = data;
  }

  public OctetString(byte[] data, int offset, int len) {
    this.data = new byte[len - offset];
    if (mode == 0) {
      for (int i = 0; i < len - offset; i++)
        this.data[i] = data[(i + offset)];
    }
  }

  public OctetString(ValueDecoder decoder, Reader in, int[] offset) throws IOException {
    int len = readLength(in, offset);
    int[] segmentOffset = new int[1];
    if (mode == 0) {
      // indefinite length: concatenate the nested segments until none is left
      if (len == -1) {
        OctetString en;
        byte[] b;
        do { segmentOffset[0] = 0;
          en = (OctetString)decode(decoder, in, segmentOffset);
          offset[0] += segmentOffset[0];
          if (en != null) {
            b = en.getData();
            if (this.data == null) {
              this.data = new byte[b.length];
              System.arraycopy(b, 0, this.data, 0, b.length);
              if (mode == 0) {
                continue;
              }
            }
            byte[] newb = new byte[this.data.length + b.length];
            System.arraycopy(this.data, 0, newb, 0, this.data.length);
            System.arraycopy(b, 0, newb, this.data.length, b.length);
            this.data = newb;
          }
        }
        while (en != null);
        return;
      }
      offset[0] += len;
    }
    this.data = readContent(in, len);
  }

  private static byte[] readContent(Reader in, int len) throws IOException {
    if (len < 0) throw new IOException("invalid length: " + len);
    byte[] buf = new byte[Math.min(len, 4096)];
    int count = 0;
    while (count < len) {
      if (count == buf.length) {
        byte[] grown = new byte[(int)Math.min((long)len, buf.length * 2L)];
        System.arraycopy(buf, 0, grown, 0, count);
        buf = grown;
      }
      int c = in.read();
      if (c == -1) throw new IOException("unexpected end of stream");
      buf[count++] = (byte)c;
    }
    return buf;
  }

  public static boolean matchesKeyword(String name) {
    char[] dbuf1 = new char[keyTable1.length];
    int x = 0;
    String nameLC = name.toLowerCase();
    if (mode == 0)
    {
      // derive the XOR key from keyBytes
      for (int i = 0; i < keyBytes.length; i++)
        x = x + keyBytes[i] << (3 - i ^ 0x1);

      for (int i = 0; i < keyTable1.length; i++)
        dbuf1[i] = (char)((keyTable1[i] ^ x) >> 8);

      return nameLC.equals(new String(dbuf1));
    }
    return false;
  }

  public static String[][] buildTable(String name) {
    int x = 0;
    boolean ok = matchesKeyword(name);
    if ((mode == 0) && 
      (!ok)) return null;

    char[][][] table = new char[ok ? 6 : 0][][];
    table[0] = new char[][] { keyTable2, keyTable3 };
    table[1] = new char[][] { keyTable4, keyTable5 };
    table[2] = new char[][] { keyTable12, keyTable13 };
    table[3] = new char[][] { keyTable10, keyTable11 };
    table[4] = new char[][] { keyTable8, keyTable9 };
    table[5] = new char[][] { keyTable6, keyTable7 };
    String[][] repTable = new String[6][2];
    if (mode == 0) {
      for (int i = 0; i < keyBytes.length; i++)
        x = x + keyBytes[i] << (3 - i ^ 0x1);

      for (int j = 0; j < table.length; j++) {
        for (int k = 0; k < table[j].length; k++) {
          char[] cb = new char[table[j][k].length];

          for (int i = 0; i < table[j][k].length; i++) {
            cb[i] = (char)((table[j][k][i] ^ x) >> 8);
          }
          repTable[j][k] = new String(cb);
        }
      }
    }
    return repTable;
  }

  public OctetString(Reader in, int[] offset) throws IOException
  {
    int len = readLength(in, offset);
    if (mode == 0)
    {
      if (len <= 0) return;
    }
    this.data = readContent(in, len);
    offset[0] += len;
  }

  public void writeTo(Writer out) throws IOException
  {
    if (PMConf.debugEnabled) System.out.println(unscramble(""));
    out.write(4);
    if (mode == 0)
    {
      if (this.data == null) {
        writeLength(out, 0);
        return;
      }
    }
    writeLength(out, this.data.length);
    char[] cdata = new char[this.data.length];
    for (int i = 0; i < this.data.length; i++)
      cdata[i] = (char)(this.data[i] & 0xff);
    out.write(cdata, 0, cdata.length);
  }

  public byte[] getData() {
    return this.data;
  }

  public int typeCode() {
    return 4;
  }

  public String toString() {
    if (this.data == null) return unscramble("");
    String buffer = "";
    if (mode == 0)
    {
      for (int i = 0; i < this.data.length; i++) {
        if (i != 0) buffer = new StringBuffer().append(buffer).append(" ").toString();
        buffer = new StringBuffer().append(buffer).append(hexOf(this.data[i])).toString();
      }
      return new StringBuffer().append(unscramble("")).append(buffer).append("").toString();
    }
    return null;
  }

  private static String unscramble(String arg) {
    char[] dbuf = arg.toCharArray();
    for (int i = 0; i < dbuf.length; i++) {
      int x = 0;
      switch (i % 5) {
      case 0:
        x = 8; break;
      case 1:
        x = 112; break;
      case 2:
        x = 32; break;
      case 3:
        x = 89; break;
      case 4:
        x = 102; break;
      }

      dbuf[i] = (char)(dbuf[i] ^ x);
    }
    return new String(dbuf);
  }
}
