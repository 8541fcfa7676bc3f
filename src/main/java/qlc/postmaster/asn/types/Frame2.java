package qlc.postmaster.asn.types;

public class Frame2 {
/*          Frame2 ::= [APPLICATION 6] SEQUENCE {
                        object        OCTETS,
                        modification  SEQUENCE OF Container
                }
*/
    public    byte []        object;
    public    ItemList    modification = new ItemList();

    public    Frame2(Frame2 s) {
        object = new byte [s.object.length];
        System.arraycopy(s.object, 0, object, 0, s.object.length);
        modification = new ItemList(s.modification);
    }

    public    Frame2() {
    }
}
