package qlc.postmaster.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Base64CodecTest
{
    @Test
    public void decodesPaddedTextWrappedOverLines()
    {
        assertArrayEquals(new byte[] { 'A', 'B', 'C', 'D' }, Base64Codec.decode("QUJD\r\nRA==\r\n".toCharArray()));
        assertArrayEquals(new byte[] { 'A', 'B', 'C', 'D', 'E' }, Base64Codec.decode("QUJD\r\nREU=".toCharArray()));
    }
}
