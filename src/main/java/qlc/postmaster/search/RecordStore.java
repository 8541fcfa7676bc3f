/*
 * Declares five record operations: a query returning a Vector, a fetch from a CommaList, storing,
 * and lookups by one key or by a pair; RecordStoreProxy offers the same signatures.
 */
package qlc.postmaster.search;

import java.util.Vector;

import qlc.postmaster.asn.types.Counter;
import qlc.postmaster.asn.types.Message2;

/*
 * FileName : RecordStore.java
 * 
 */
public interface RecordStore {
	public Vector queryRecords(String conection, int action, Message2 msg, boolean important, Vector files) ;

	public Counter fetchRecord(CommaList elements);

	public void storeRecords(String owner_, int col, String action, Vector cBody);

	public Counter findRecord(String me) ;

	public Counter findRecordByPair(String col, String level) ;
}
