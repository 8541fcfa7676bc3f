/*
 * Pairs raw bytes with Credentials info. The copy constructor deep-copies both, so data must be
 * non-null in its source.
 */
package qlc.postmaster.asn.types;

public class Record {
    public byte []        data;
    public    Credentials    info = new Credentials();

    public    Record() {
    }
    public    Record(Record cr) {
        data = new byte [cr.data.length];
        System.arraycopy(cr.data, 0, data, 0, cr.data.length);
        info = new Credentials(cr.info);
    }
}
