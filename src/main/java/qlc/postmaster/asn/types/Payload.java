/*
 * Wraps a byte array. The copy constructor deep-copies it, while the byte-array constructor keeps
 * the caller's own array, so later changes to that array show through.
 */
package qlc.postmaster.asn.types;

public class Payload implements Limits {
/*          Payload ::=     OCTETS
*/
    public    byte []        bytes;

    public    Payload(Payload cr) {
        bytes = new byte [cr.bytes.length];
        System.arraycopy(cr.bytes, 0, bytes, 0, cr.bytes.length);
    }

    public    Payload(byte [] data) {
        bytes = data;
    }

    public    Payload() {
    }

}
