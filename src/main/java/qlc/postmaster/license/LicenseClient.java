/*
 * Collects registration values in a Hashtable, saves it to a file with Java serialization, and
 * later reloads it to send it to a registration server over a plain socket. Callers set values
 * through the setValue methods and call saveProperties, which also turns the bootstrap dashboard
 * flag on and saves the ini. connectAndVerify then takes host, port and session id from License,
 * reloads the saved table and runs connect. connect opens the socket and alternates readAck checks
 * with the writes in sendHello and performHandshake. The result of connectAndVerify sets the
 * bootstrap pm-only flag, and the ini is saved again.
 */
package qlc.postmaster.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;

public class LicenseClient
{
  /**
   * Registration values under scrambled keys. loadProperties replaces the whole table, so values
   * set after the last saveProperties are gone once connectAndVerify runs.
   */
  Hashtable properties = new Hashtable();
  String sessionTitle = unscramble("") + PMConf.valueA + 
    unscramble("");

  String banner = unscramble("");

  String verifiedTag = unscramble("");

  String serverHost = unscramble("");
  /**
   * Default only: connectAndVerify overwrites it before connect uses it.
   */
  int serverPort = 25;
  /**
   * Overwritten with License.getRegEmail() in connectAndVerify; performHandshake sends it twice.
   */
  String sessionId = unscramble("");

  /**
   * Set only by connect; readAck, readLineStartingWith, sendHello and performHandshake use them,
   * so those must run after the socket opens.
   */
  Socket socket = null;
  DataInputStream in = null;
  DataOutputStream out = null;

  public LicenseClient()
  {
    this.properties = new Hashtable();
  }

  /**
   * Each setValue method stores its argument under its own scrambled key; Hashtable.put throws
   * NullPointerException on a null value.
   */
  public void setValueA(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueB(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueC(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueD(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueE(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueF(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueG(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueH(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueI(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueJ(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  public void setValueK(String value)
  {
    this.properties.put(unscramble(""), value);
  }

  /**
   * Serializes the whole table to one file. Returns false on any exception, including one thrown
   * by saveIni after the flag is already set.
   */
  public boolean saveProperties()
  {
    try
    {
      FileOutputStream os = new FileOutputStream(unscramble(""));
      ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeObject(this.properties);
      oos.flush();
      os.close();
      oos.close();
      // Reached only after the table is written and flushed, so a failed write never turns the
      // dashboard flag on.
      PostMasterBootstrap.setDashBoardFlag(true);
      PostMasterBootstrap.saveIni();
    } catch (Exception exception) {
      if (PMConf.debugEnabled) {
        System.out.println(unscramble(""));
      }
      return false;
    }
    if (PMConf.debugEnabled) {
      System.out.println(unscramble(""));
    }
    return true;
  }

  /**
   * There are three outcomes. If the saved table fails to reload, both dashboard and pm-only flags
   * are cleared. If connect fails, only pm-only is cleared and the dashboard flag stays as it was.
   * On success pm-only is set. Every path saves the ini before returning.
   */
  public boolean connectAndVerify()
  {
    this.serverHost = License.getRegHost();
    this.serverPort = new Integer(License.getRegPort()).intValue();
    this.sessionId = License.getRegEmail();

    // The reloaded copy replaces whatever the setters put in memory, so the handshake sends only
    // saved values.
    if (!loadProperties()) {
      if (PMConf.debugEnabled) {
        System.err.println(unscramble(""));
      }

      PostMasterBootstrap.setDashBoardFlag(false);
      PostMasterBootstrap.setPmOnlyFlag(false);
      PostMasterBootstrap.saveIni();
      return false;
    }
    if (!connect()) {
      if (PMConf.debugEnabled) {
        System.err.println(unscramble(""));
      }

      PostMasterBootstrap.setPmOnlyFlag(false);
      PostMasterBootstrap.saveIni();
      return false;
    }
    PostMasterBootstrap.setPmOnlyFlag(true);
    PostMasterBootstrap.saveIni();

    if (PMConf.debugEnabled) {
      System.err.println(unscramble(""));
    }

    return true;
  }

  /**
   * Returns true only when the socket opens, the server's first line and the line after sendHello
   * both pass readAck, and performHandshake succeeds. The un-negated readAck checks are right
   * because readAck returns true for a bad reply.
   */
  private boolean connect()
  {
    try {
      this.socket = new Socket(this.serverHost, this.serverPort);
      this.in = new DataInputStream(this.socket.getInputStream());
      this.out = new DataOutputStream(this.socket.getOutputStream());
    }
    catch (Exception exception) {
      return false;
    }

    if (readAck()) {
      return false;
    }

    if (!sendHello()) {
      return false;
    }

    if (readAck()) {
      return false;
    }

    if (!performHandshake()) {
      return false;
    }

    return true;
  }

  /**
   * writeBytes keeps only the low byte of each char, so non-Latin-1 text is truncated per
   * character.
   */
  private boolean sendHello() {
    try {
      this.out.writeBytes(unscramble(""));
      return true;
    }
    catch (IOException localIOException) {
    }
    return false;
  }

  /**
   * Sends a fixed order of lines built from saved properties, the session id, PMConf.valueA, the
   * current date and the host name. The first two writes each need an acknowledgement, and the
   * third needs a matching line, before the bulk writes go out.
   */
  private boolean performHandshake()
  {
    try
    {
      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));
      this.out.flush();

      if (readAck()) {
        return false;
      }

      this.out.writeBytes(unscramble("") + this.sessionId + unscramble(""));
      this.out.flush();

      if (readAck()) {
        return false;
      }

      this.out.writeBytes(unscramble(""));
      // Unlike readAck, this helper returns true on a good reply, hence the negation.
      if (!readLineStartingWith("")) {
        return false;
      }

      this.out.writeBytes(unscramble("") + PMConf.valueA + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.sessionId + unscramble(""));

      this.out.writeBytes(unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      this.out.writeBytes(unscramble("") + this.properties.get(unscramble("")) + unscramble(""));

      // Date.toString formats in the JVM default time zone.
      this.out.writeBytes(unscramble("") + new Date().toString() + unscramble(""));

      this.out.writeBytes(unscramble("") + PMConf.getHostName() + unscramble(""));

      this.out.writeBytes(unscramble(""));
      this.out.flush();
      // Result ignored, so a bad reply here does not stop the final write.
      readAck();

      this.out.writeBytes(unscramble(""));
      this.out.flush();
      if (!readAck())
        return true;
    }
    catch (Exception exception)
    {
      return false;
    }
    return true;
  }

  /**
   * Returns false on a missing file, an I/O error or a stored object that is not a Hashtable; the
   * cast fails before assignment, so the current table is kept.
   */
  private boolean loadProperties()
  {
    try {
      FileInputStream is = new FileInputStream(unscramble(""));
      ObjectInputStream ois = new ObjectInputStream(is);
      this.properties = ((Hashtable)ois.readObject());
    } catch (Exception exception) {
      return false;
    }
    return true;
  }

  // returns true when the server's reply could not be read or is not an acknowledgement
  private boolean readAck()
  {
    String s = null;
    try
    {
      // DataInputStream.readLine reads bytes up to a line terminator and widens each byte to a
      // char with no charset decoding.
      s = this.in.readLine();
    } catch (Exception exception) {
      return true;
    }
    if (!s.startsWith("")) {
      return true;
    }
    return false;
  }

  private boolean readLineStartingWith(String chkString)
  {
    String s = null;
    try
    {
      // Same byte-wise line reading as readAck, but the caller supplies the prefix.
      s = this.in.readLine();
    } catch (Exception exception) {
      return false;
    }
    if (!s.startsWith(chkString)) {
      return false;
    }
    return true;
  }

  /**
   * Hashtable.toString lists every stored key and value.
   */
  public String toString()
  {
    return this.properties.toString();
  }

  /**
   * XORs each char with one of five fixed masks picked by index mod 5; index 7, for example, uses
   * the mask for 7 % 5 = 2. Output length equals input length, and applying it twice gives back
   * the input.
   */
  private static String unscramble(String key) { char[] k = key.toCharArray();

    for (int i = 0; i < k.length; i++) {
      switch (i % 5) {
      case 0:
        k[i] = ((char)(k[i] ^ 0x19));
        break;
      case 1:
        k[i] = ((char)(k[i] ^ 0x45));
        break;
      case 2:
        k[i] = ((char)(k[i] ^ 0x25));
        break;
      case 3:
        k[i] = ((char)(k[i] ^ 0x5));
        break;
      default:
        k[i] = ((char)(k[i] ^ 0x38));
      }

    }

    return new String(k);
  }
}
