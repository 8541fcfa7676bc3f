package qlc.postmaster.asn.types;

public class Container {
/*          Container ::= SEQUENCE {
                        operation     ENUMERATED,
                        modification  Value
                }
*/
    public    int        operation;
    public    Value        modification = new Value();

    public    Container(Container s) {
        operation = s.operation;
        modification = new Value(s.modification);
    }

    public    Container() {
    }
}
