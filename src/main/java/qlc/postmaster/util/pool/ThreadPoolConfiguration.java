/*
 * Fixed settings: 10 threads at start, minimum idle 5, no upper limit (-1), growth step 5, shrink
 * check every 60 seconds.
 */
package qlc.postmaster.util.pool;

public final class ThreadPoolConfiguration implements PoolConfiguration{
	
	public int getInitPoolSize(){
		return 10;
	}
	
	public int getMinPoolSize(){
		return 5;
	}
	
	public int getMaxPoolSize(){
		return -1;
	}
	
	
	public int getCapacityIncrement(){
		return 5;
	}
	
	public int getCapacityDecrement(){
		return 5;
	}
	
	public int getShrinkTimeSeconds(){
		return 60;
	}
}
