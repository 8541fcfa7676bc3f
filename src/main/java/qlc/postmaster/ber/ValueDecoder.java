package qlc.postmaster.ber;

/**
 * The context a BER value is decoded in; passed along to every nested
 * value read through CodecBase.decode.
 */
public interface ValueDecoder {
}
