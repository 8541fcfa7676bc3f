/*
 * Converts bytes to Base64 characters and back. encode reads each group of up to three bytes as
 * four 6-bit alphabet indexes, padding absent positions with index 64. decode maps characters
 * through the table built by the static block, skips unmapped ones, and shifts six bits at a time
 * into bytes, checking the count against a length computed up front.
 */
package qlc.postmaster.util;

/** Base64 Codec */
public class Base64Codec
{
    /** characters used for encoding; the character at index 64 pads incomplete groups */
    private static char[] alphabet = xorDecode("").toCharArray();

    /** maps a character to its 6-bit value, or -1 if it is not part of the alphabet */
    private static byte[] decodeTable = new byte[ 256 ];
    static
    {
        // Every entry starts at -1, so any character outside the ranges below, '=' included, is
        // skipped by decode.
        for(int i = 0;i < 256;i++)
            decodeTable[ i ] = (byte) -1;
        for(int i = 'A';i <= 'Z';i++)
            decodeTable[ i ] = (byte) (i - 'A');
        for(int i = 'a';i <= 'z';i++)
            decodeTable[ i ] = (byte) (26 + i - 'a');
        for(int i = '0';i <= '9';i++)
            decodeTable[ i ] = (byte) (52 + i - '0');
        decodeTable[ '+' ] = 62;
        decodeTable[ '/' ] = 63;
    }

    /** base64 encode a byte array */
    public static char[] encode(byte[] byteArray){
        char[] resultChars;
        int value;
        boolean quad, trip;
        // Four characters per started group of three bytes: 5 bytes give (5+2)/3 = 2 groups, so 8
        // characters; an empty array gives an empty result.
        resultChars = new char[ 4 * ((byteArray.length + 2) / 3) ];
        for(int resultIndex = 0, i = 0;i < byteArray.length;i += 3, resultIndex += 4){
        	
            // combine 3 bytes into an int
        	
            quad = trip = false;
            // Masking with 0xff stops sign extension, so byte -1 contributes 255 rather than
            // setting every higher bit.
            value = (0xff & (int) byteArray[ i ]) << 8;
            if(i + 1 < byteArray.length){
                value |= 0xff & (int) byteArray[ i + 1 ];
                trip = true;
            }
            value <<= 8;
            if(i + 2 < byteArray.length){
                value |= 0xff & (int) byteArray[ i + 2 ];
                quad = true;
            }

            // Characters are filled last to first, shifting six bits off each time: for the single
            // byte 0x4D the value is 0x4D0000, positions 3 and 2 get the pad, position 1 gets 16
            // and position 0 gets 19.
            resultChars[ resultIndex + 3 ] = alphabet[ quad ? value & 0x3f : 64 ];
            value >>= 6;
            resultChars[ resultIndex + 2 ] = alphabet[ trip ? value & 0x3f : 64 ];
            value >>= 6;
            resultChars[ resultIndex + 1 ] = alphabet[ value & 0x3f ];

            // get the 4th Base64 characters (the 4th 6 bits)

            value >>= 6;
            resultChars[ resultIndex + 0 ] = alphabet[ value & 0x3f ];
        }
        return resultChars;
    }

    /** decode a Base64 string into a byte array */
    public static byte[] decode(char[] base64){
        int bputb;
        int inputIndex;
        int outputIndex;
        int base64Length;
        int base64DecodeLength;
        int buffer;
        int bcount;
        char last = 0, prev = 0;
        base64Length = base64.length;
        // characters outside the alphabet, other than '=', do not count
        for(inputIndex = 0;inputIndex < base64.length;inputIndex++)
            if(decodeTable[ base64[ inputIndex ] & 0xff ] < 0 && base64[ inputIndex ] != '=')
                base64Length--;
            else{
                prev = last;
                last = base64[ inputIndex ];
            }
        // Each four counted characters yield three bytes, less one per trailing '=': 'TWE=' gives
        // 3 - 1 = 2 bytes.
        base64DecodeLength = ((base64Length + 3) / 4) * 3;
        if(last == '=')
            --base64DecodeLength;
        if(prev == '=')
            --base64DecodeLength;
        byte[] resultBytes = new byte[ base64DecodeLength ];
        buffer = 0;
        bcount = 0;
        outputIndex = 0;
        for(inputIndex = 0;inputIndex < base64.length;inputIndex++){
            bputb = decodeTable[ base64[ inputIndex ] & 0xff ];
            if(bputb >= 0){
                // For 'TQ', 19 then 16 give 19*64+16 = 1232 with 12 bits pending; the byte 1232 >>
                // 4 = 77 is written and 4 bits stay pending.
                buffer = buffer << 6 | bputb;
                bcount += 6;
                if(bcount >= 8){
                    bcount -= 8;
                    resultBytes[ outputIndex++ ] = (byte) (buffer >> bcount & 0xff);
                }
            }
        }
        // A lone 'A' predicts three bytes but supplies only six bits, so no byte is written and
        // this throws.
        if(outputIndex != resultBytes.length)
            throw new Error(xorDecode("") + outputIndex + xorDecode("") + resultBytes.length + "");
        return resultBytes;
    }
    
    /**
     * XORs each character with one of five keys chosen by its index modulo 5; an empty string
     * comes back unchanged.
     */
    private static String xorDecode(String what){
    	if (what.length() == 0) return what;
    	char[] crypted = what.toCharArray();
    	int lcv = 0;
    	int key;
    	do{
    		switch(lcv % 5){
    			case 0:
    				key = 64;
    				break;
    			case 1:
    				key = 19;
    				break;
    			case 2:
    				key = 103;
    				break;
    			case 3:
    				key = 56;
    				break;
    			default:
    				key = 23;
    				break;
    		}
    		crypted[lcv] = (char)(crypted[lcv] ^ key);
    	} while (++lcv < crypted.length);
    	return new String(crypted);
    }
}
