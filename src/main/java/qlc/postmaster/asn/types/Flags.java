/*
 * Holds one static boolean, initially false, that any code can read or change.
 */
package qlc.postmaster.asn.types;

public class Flags {
    public static boolean alternate = false;
}
