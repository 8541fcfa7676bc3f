package qlc.postmaster.asn.types;

public class Container {
/*          Container ::= SEQUENCE {
                        operation     ENUMERATED,
                        modification  Value
                }
*/
}
