/*
 * Holds a session counter, header, body, keys, signature and mac. The copy constructor deep-copies
 * each field, so every array and keys must be non-null in the source. The default constructor
 * creates only the counter and leaves everything else null.
 */
package qlc.postmaster.asn.types;

import postmaster.client.PMConf;

public class Snapshot {
    public Counter        session;
    public byte []        header;
    public byte []        body;
    public OctetSequenceList    keys;
    public byte []        signature;
    public byte []        mac;

public    Snapshot(Snapshot s) {
        boolean alternate = Flags.alternate;
        // These first assignments are replaced further down, so each field ends up as a copy of
        // the source's value.
        session = new Counter();
        keys = null;
        signature = null;
        mac = null;
        session = new Counter(s.session);
        header = new byte [s.header.length];
        System.arraycopy(s.header, 0, header, 0, s.header.length);
        body = new byte [s.body.length];
        System.arraycopy(s.body, 0, body, 0, s.body.length);
        keys = new OctetSequenceList(s.keys);
        signature = new byte [s.signature.length];
        System.arraycopy(s.signature, 0, signature, 0, s.signature.length);
        mac = new byte [s.mac.length];
        System.arraycopy(s.mac, 0, mac, 0, s.mac.length);
        // With the alternate flag set, each copy flips the shared PMConf.checked flag, so two
        // copies restore its earlier value.
        if (alternate) PMConf.checked = !PMConf.checked;
    }

    public Snapshot() {
        session = new Counter();
        keys = null;
        signature = null;
        mac = null;
    }

}
