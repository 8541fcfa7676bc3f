/*
 * Holds a nonce, an enabled flag and an optional token, and fills them from a decoded BER
 * sequence. The copy constructor deep-copies the arrays.
 */
package qlc.postmaster.asn.types;

import qlc.postmaster.ber.CodecBase;
import qlc.postmaster.ber.PdfArray;
import qlc.postmaster.ber.OctetString;
import qlc.postmaster.ber.PdfBoolean;

public class Envelope2 {
/*          envelope2 ::= {
                        nonce    OCTET STRING,
                        enabled  BOOLEAN,
                        token    OCTET STRING OPTIONAL
                }
*/
    public    byte []        nonce;
    public    boolean        enabled = false;
    public    byte []        token = null;

    public    Envelope2(Envelope2 s) {
        nonce = new byte [s.nonce.length];
        System.arraycopy(s.nonce, 0, nonce, 0, s.nonce.length);
        enabled = s.enabled;
        // The token is optional, so a null source token stays null in the copy.
        if (s.token != null) {
            token = new byte [s.token.length];
            System.arraycopy(s.token, 0, token, 0, s.token.length);
        }
    }

    public    Envelope2() {
    }

    public void     readFrom(CodecBase m) {

        // The value must be a PdfArray with an OctetString at index 0 and a PdfBoolean at index 1;
        // otherwise the casts throw ClassCastException.
        PdfArray    z_seq = (PdfArray) m;
        nonce =  ((OctetString)z_seq.get(0)).getData();
        enabled = ((PdfBoolean)z_seq.get(1)).getValue();
        // A third element is present only when a token was encoded. With two elements, token keeps
        // its prior value, which is null for a new instance.
        if (z_seq.size() == 3) token =   ((OctetString)z_seq.get(2)).getData();
    }

}
