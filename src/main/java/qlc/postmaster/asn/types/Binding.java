/*
 * Holds a byte payload alongside a ByteKeyTable header; the copy constructor duplicates the bytes
 * and builds a new header from the source's header.
 */
package qlc.postmaster.asn.types;

public class Binding {
    public byte data[];

    public ByteKeyTable header;

    /**
     * Requires binding.data to be non-null, since its length sizes the new array.
     */
    public Binding(Binding binding) {
        header = new ByteKeyTable();
        data = new byte[binding.data.length];
        System.arraycopy(binding.data, 0, data, 0, binding.data.length);

        header = new ByteKeyTable(binding.header);
    }

    public Binding() {
        header = new ByteKeyTable();
    }
}
