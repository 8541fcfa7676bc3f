/*
 * Holds a key and a salt as byte arrays. The copy constructor deep-copies both, so both must be
 * non-null in its source.
 */
package qlc.postmaster.asn.types;

public class Digest {
    public    byte []        key;
    public    byte []        salt = null;

    public    Digest(Digest s) {
        key = new byte [s.key.length];
        System.arraycopy(s.key, 0, key, 0, s.key.length);
        salt = new byte [s.salt.length];
        System.arraycopy(s.salt, 0, salt, 0, s.salt.length);
    }
    public    Digest() {
    }
}
