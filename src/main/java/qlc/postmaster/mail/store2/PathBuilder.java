/*
 * Builds path strings by joining PostMaster.serviceName and decoded segments with
 * PMConf.fileSeparator. buildSubPath and buildRootPath both start from the string buildBasePath
 * returns, so a change there moves all three paths.
 */
package qlc.postmaster.mail.store2;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;

/**
 * 拼接服务名与子目录组成的路径
 */
public class PathBuilder {

  public static String buildBasePath() {
    StringBuffer path = new StringBuffer();
    String temp = PostMaster.serviceName;
    path.append(temp);
    temp = PMConf.fileSeparator;
    path.append(temp);
    // The base path is service name, separator, segment, separator, segment, with no trailing
    // separator.
    temp = xorDecode("");
    path.append(temp);
    temp = PMConf.fileSeparator;
    path.append(temp);
    temp = xorDecode("");
    path.append(temp);
    return path.toString();
  }

  public static String buildSubPath() {
    StringBuffer path = new StringBuffer();
    String temp = buildBasePath();
    path.append(temp);
    temp = PMConf.fileSeparator;
    path.append(temp);
    temp = xorDecode("");
    path.append(temp);
    return path.toString();
  }

  public static String buildRootPath() {
    StringBuffer path = new StringBuffer();
    String temp = buildBasePath();
    path.append(temp);
    temp = PMConf.fileSeparator;
    // The root path is the base path plus one trailing separator.
    path.append(temp);
    return path.toString();
  }

  /**
   * xor字符串
   * @param src String
   * @return String
   */
  private static String xorDecode(String src) {
    // Each character is XORed with seed[i % 5].
    char[] seedArray = {
        'A', '*', '\t', 'B', 'B'};
    char[] strArray = src.toCharArray();
    int strLen = strArray.length;
    int seedArrayLen = seedArray.length;
    for (int i = 0; i < strLen; i++) {
      strArray[i] = (char) (seedArray[i%seedArrayLen] ^ strArray[i]);
    }
    return new String(strArray);
  }
}
