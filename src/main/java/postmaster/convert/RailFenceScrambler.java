/*
 * Checks a rail-fence key without transforming the text. Both public methods parse the key into
 * railCount and return the message unchanged for a number from 2 to 20, or errorString otherwise.
 */
package postmaster.convert;

public class RailFenceScrambler
{
  private int railCount;
  /**
   * The error text is built once for each instance.
   */
  private String errorString = xorDecodeString("");

  /**
   * Example: key "3" returns the message as it is, while "1", "21" or "x" return errorString;
   * railCount keeps the parsed value even when it is out of range.
   */
  public String validateRailCount(String message, String key)
  {
    String errorMessage = errorString;
    try
    {
      railCount = Integer.parseInt(key);
    }
    catch (NumberFormatException nfe)
    {
      return errorMessage;
    }
    if ((railCount >= 2) && (railCount <= 20))
    {
      return message;
    }
    return errorMessage;
  }

  /**
   * Gives the same checks and results as validateRailCount.
   */
  public String validateRailCountAlt(String message, String key)
  {
    String errorMessage = errorString;
    try
    {
      railCount = Integer.parseInt(key);
    }
    catch (NumberFormatException nfe)
    {
      return errorMessage;
    }
    if ((railCount >= 2) && (railCount <= 20))
    {
      return message;
    }
    return errorMessage;
  }

  private String zigzagTransform(String source, int key, boolean isEncryption)
  {
    int cycleLen;
    int numCols = source.length();
    StringBuffer targetBuf = new StringBuffer();
    int sourceIndex = 0;

    // decoding writes characters into their rail positions, so the buffer is pre-filled
    if (!isEncryption)
    {
      for (int m = 0; m < numCols; m++)
      {
        targetBuf.append(' ');
      }
    }

    cycleLen = 2 * key - 2;

    // top rail
    for (int m = 0; m < numCols; m += cycleLen)
    {
      if (isEncryption)
      {
        targetBuf.append(source.charAt(m));
      }
      else
      {
        targetBuf.setCharAt(m, source.charAt(sourceIndex++));
      }
    }

    // middle rails: two positions per cycle
    for (int r = 1; r < key - 1; r++)
    {
      for (int c = 0; c <= numCols / cycleLen * cycleLen + cycleLen; c += cycleLen)
      {
        int upper = c - r;
        int lower = c + r;

        if ((upper > 0) && (upper < numCols))
        {
          if (isEncryption)
          {
            targetBuf.append(source.charAt(upper));
          }
          else
          {
            targetBuf.setCharAt(upper, source.charAt(sourceIndex++));
          }
        }

        if (lower < numCols)
        {
          if (isEncryption)
          {
            targetBuf.append(source.charAt(lower));
          }
          else
          {
            targetBuf.setCharAt(lower, source.charAt(sourceIndex++));
          }
        }
      }
    }

    // bottom rail
    for (int m = key - 1; m < numCols; m += cycleLen)
    {
      if (isEncryption)
      {
        targetBuf.append(source.charAt(m));
      }
      else
      {
        targetBuf.setCharAt(m, source.charAt(sourceIndex++));
      }
    }

    return new String(targetBuf);
  }

  // Decodes the XOR-masked string constants.
  private static String xorDecodeString(String arg)
  {
    // XORs each character with one of five fixed values chosen by its position modulo 5; because
    // XOR undoes itself, a second pass returns the input.
    char[] array = arg.toCharArray();
    int i = 0; for (int n = array.length;
         i < n; i++)
    {
      switch (i % 5)
      {
      case 0:
          array[i] = ((char)(array[i] ^ 0x47)); break;
      case 1:
          array[i] = ((char)(array[i] ^ 0x6D)); break;
      case 2:
          array[i] = ((char)(array[i] ^ 0x1D)); break;
      case 3:
          array[i] = ((char)(array[i] ^ 0x4D)); break;
      default:
        array[i] = ((char)(array[i] ^ 0x77));
      }

    }

    return new String(array);
  }
}
