/*
 * Lazily created single instance that forwards each of its five calls, under different method
 * names, to one EntrySearch and returns its results unchanged.
 */
package qlc.postmaster.search;

import java.util.Vector;

import qlc.postmaster.asn.types.Counter;
import qlc.postmaster.asn.types.Message2;

/*
 * FileName : RecordStoreProxy.java
 * 
 */
public class RecordStoreProxy {
    private static RecordStoreProxy instance = null;
    private static EntrySearch delegate = null;

    /**
     * The delegate is static but is set only here, so it exists once getInstance has created the
     * instance.
     */
    private RecordStoreProxy() {       
        delegate = new EntrySearch();        
    }
    
    /**
     * Builds the instance on the first call, and later calls return that same one.
     */
    public static RecordStoreProxy getInstance(){
    	if(instance == null){
    		instance = new RecordStoreProxy();
    	}
    	return instance;
    }
    
    public Vector queryRecords(String conection, int action, Message2 msg, boolean important, Vector files){
    	return delegate.search(conection, action, msg, important, files);    	
    }
    
    public Counter fetchRecord(CommaList elements) {
    	return delegate.toResult(elements);    	
    }
    
    public void storeRecords(String owner_, int col, String action, Vector cBody){
    	delegate.logEvent(owner_, col, action, cBody);
    }
    
    public Counter findRecord(String me) {
    	return delegate.lookup(me);
    }
    
    public Counter findRecordByPair(String col, String level) {
    	return delegate.query(col, level);
    }
    
}
