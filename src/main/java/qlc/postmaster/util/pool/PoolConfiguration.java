/*
 * Supplies the sizing limits and shrink interval that ThreadPool reads once when it is
 * constructed.
 */
package qlc.postmaster.util.pool;

public interface PoolConfiguration {
	public int getInitPoolSize();
	
	public int getMinPoolSize();
	
	public int getMaxPoolSize();
	
	public int getCapacityIncrement();
	
	public int getCapacityDecrement();
	
	public int getShrinkTimeSeconds();
}
