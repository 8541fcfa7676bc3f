package postmaster.convert;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RailFenceCipherTest
{
    @Test
    public void encodeDecodeRoundTripOverSeveralRailCounts()
    {
        RailFenceCipher cipher = new RailFenceCipher();
        String line = "WEAREDISCOVEREDFLEEATONCE";
        assertEquals("WECRLTEERDSOEEFEAOCAIVDEN", cipher.zigzagEncode(line, "3"));
        for (int rails = 2; rails <= 20; rails++) {
            String key = Integer.toString(rails);
            assertEquals(line, cipher.zigzagDecode(cipher.zigzagEncode(line, key), key));
        }
    }

    @Test
    public void keyAsConfigFileUsesItOrOutOfRangeGivesTheErrorText()
    {
        RailFenceCipher cipher = new RailFenceCipher();
        // ConfigFile passes the (hidden, empty) key: no number, so the hidden error text comes back
        assertEquals("", cipher.zigzagEncode("[Section]", ""));
        assertEquals("", cipher.zigzagDecode("[Section]", ""));
        assertEquals("", cipher.zigzagEncode("[Section]", "1"));
        assertEquals("", cipher.zigzagEncode("[Section]", "21"));
    }
}
