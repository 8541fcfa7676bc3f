package postmaster.client;

// A thread that shuts the engine down, showing a message before and after.
class BackgroundNotifier
    extends Thread {
  private final PostMasterBootstrap engine;

  public BackgroundNotifier(PostMasterBootstrap engine) {
    this.engine = engine;
  }

  public void run() {
    PostMasterBootstrap.showMessage(PostMasterBootstrap.getResourceText(
        decryptString("")));
    // shut the engine down
    engine.shutdown();
    PostMasterBootstrap.showMessage(PostMasterBootstrap.getResourceText(
        decryptString("")) +
                                    decryptString("")
                                    + PMConf.productName
                                    + PMConf.getHostName() + " " +
                                    PostMasterBootstrap.getResourceText(
        decryptString("")));
  }

  // Each character is xored with a key chosen by its position.
  private static String decryptString(String str) {
    if (str.length() == 0) return str;
    char[] chars = str.toCharArray();
    int l = chars.length;
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 60;
          break;
        case 1:
          key = 91;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 108;
          break;
        default:
          key = 62;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    while (i < l);
    return new String(chars);
  }
}
