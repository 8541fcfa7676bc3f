package qlc.postmaster.asn.types;

public interface Limits {
}
