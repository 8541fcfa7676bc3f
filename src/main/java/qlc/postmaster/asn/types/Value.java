/*
 * Holds a byte payload with an ExtraMap of parameters; the copy constructor copies the bytes,
 * which must be non-null, and builds a new ExtraMap from the source's parameters.
 */
package qlc.postmaster.asn.types;

public class Value {
    public byte data[];

    public ExtraMap parameters;

    public Value(Value value) {
        parameters = new ExtraMap();
        data = new byte[value.data.length];
        System.arraycopy(value.data, 0, data, 0, value.data.length);

        parameters = new ExtraMap(value.parameters);
    }

    public Value() {
        parameters = new ExtraMap();
    }
}
