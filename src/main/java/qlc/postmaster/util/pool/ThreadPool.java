/*
 * Keeps one shared pool of reusable worker threads that run a client Runnable or an ArrayList of
 * Runnables. runThread takes an idle worker from the top of a stack array, hands it the client,
 * and grows the array when idle workers fall to the minimum. When a worker finishes, it pushes
 * itself back and notifies the pool. A background decrementer thread wakes every shrinkTime
 * seconds and kills idle workers above minPoolSize plus capacityIncrement. After construction,
 * avail_cnt and tArray change only inside synchronized methods.
 */
package qlc.postmaster.util.pool;

import java.util.ArrayList;

public class ThreadPool  {
	/**
	 * Stack of idle workers in slots 0 to avail_cnt-1; its length equals total_cnt, so a busy
	 * worker always finds a free slot when it pushes itself back.
	 */
	private WorkerThread[] tArray; 
	private PoolConfiguration pConfig;
	
	/**
	 * Counts every live worker, idle or busy; avail_cnt counts only the idle ones.
	 */
	private int total_cnt = 0;
	private int avail_cnt = 0;
	
	private static ThreadDecrementer tDecrementer;
	/**
	 * Built when the class initializes, so the initial workers start as soon as ThreadPool is
	 * first loaded.
	 */
	private static ThreadPool tPoolInstance = new ThreadPool(new ThreadPoolConfiguration());
	
	int initPoolSize;
	int minPoolSize;
	int maxPoolSize; 
	int capacityIncrement;
	int capacityDecrement;  
	int shrinkTime;   
	
	/**
	 * The class lock makes sure only one decrementer is created, and it is created on the first
	 * call rather than at class load.
	 */
	public static synchronized ThreadPool getInstance(){
              if(tDecrementer == null){
			tDecrementer = new ThreadDecrementer(tPoolInstance);
		}
               return tPoolInstance;
	}
	
	private ThreadPool(PoolConfiguration pConfig){
		this.pConfig = pConfig;
		getParams();
		tArray = new WorkerThread[initPoolSize];
		for (int i = 0; i < initPoolSize; i++){
			tArray[i] = new WorkerThread(this);
			total_cnt++;
			avail_cnt++;
		}
	}
	
	private void getParams(){
		initPoolSize = pConfig.getInitPoolSize();
		minPoolSize =  pConfig.getMinPoolSize();
		maxPoolSize = pConfig.getMaxPoolSize();
		capacityIncrement = pConfig.getCapacityIncrement();
		capacityDecrement =  pConfig.getCapacityDecrement();
		shrinkTime = pConfig.getShrinkTimeSeconds();
	}
	
	/**
	 * Callers must ensure avail_cnt is above zero; push relies on the array having a free slot at
	 * index avail_cnt.
	 */
	private synchronized WorkerThread pop(){
		avail_cnt--;
		return tArray[avail_cnt];
	}
	
	private synchronized void push(WorkerThread tThread){
		tArray[avail_cnt] = tThread;
		avail_cnt++;
	}
	
	public synchronized void runThread(Object client){
               if(avail_cnt == 0){
			// Blocks only when the pool is bounded and full (-1 means no bound), until a returning
			// worker calls notify on the pool.
			if((maxPoolSize != -1) && (total_cnt == maxPoolSize)){
				try{
					wait();
				} catch (InterruptedException e){
					System.out.println("THREADPooL :*****THREAD POOL Exception: Interrupted exception occured in TPool");
				}
			}
		}
		
		WorkerThread thread = pop();
		thread.doWork(client);
		
		// grow the pool once the idle threads fall to the minimum
		if(avail_cnt <= minPoolSize){
			if((maxPoolSize == -1) || (total_cnt < maxPoolSize)){
				
				int deltaInc = capacityIncrement;
				// The increment is capped by the remaining room; for example, max 12 with total 10
				// adds 2, not 5.
				if((maxPoolSize != -1) && (maxPoolSize - total_cnt < capacityIncrement)){
					deltaInc = maxPoolSize  - total_cnt;
				}
				
				WorkerThread  temp[] = new WorkerThread[total_cnt + deltaInc];
				// Only the idle prefix is copied, because busy workers are not held in the array
				// until they push themselves back.
				System.arraycopy(tArray, 0, temp, 0, avail_cnt);
				
				for (int i = 0; i < deltaInc; i++){
					temp[avail_cnt + i ] = new WorkerThread(this);
				}
				
				total_cnt = total_cnt + deltaInc;
				avail_cnt = avail_cnt + deltaInc;
				
				tArray = temp;
		
			}
		}
		
	}
	
	// kills idle threads above minPoolSize + capacityIncrement
	private synchronized void shrinkThread(){
		// With the defaults, the threshold is 10 idle; with 15 idle, delta is 5, so five workers
		// are popped and killed and the array shrinks to the new total.
		if((minPoolSize + capacityIncrement) <= (avail_cnt))
		{
			int delta = avail_cnt - (minPoolSize+capacityIncrement);
            for(int j = 0; j < delta; j++)
            	tPoolInstance.pop().kill();
            total_cnt -= (delta);
			WorkerThread  temp[] = new WorkerThread[total_cnt];
			System.arraycopy(tArray, 0, temp, 0, avail_cnt);
			tArray = temp;
		}
	}
	
	
	static class ThreadDecrementer extends  java.lang.Thread{
		private final ThreadPool pool;		
		
		ThreadDecrementer(ThreadPool pool){
			super();
			this.pool = pool;
			super.start();
		}
		
		public void run() {
		while(true){
			try{
				// 60 seconds becomes 60000 ms; an interruption is only printed, and the shrink
				// check still runs.
				sleep(pool.shrinkTime * 1000);
			}catch(InterruptedException ie){
				ie.printStackTrace();
			}
		  pool.shrinkThread();	
		}	
	}
		
	}
	
	static class WorkerThread extends Thread {
		private final ThreadPool pool;
		private boolean kill;
		private Object client;
		
		
		WorkerThread(ThreadPool pool){
			super();
			this.pool= pool;
			kill = false;
			super.start();
		}
		
		public void run(){
			while(true){
				// Wakes anything waiting on this worker, then blocks until doWork or kill notifies
				// it.
				synchronized(this){
					try{
                                           notifyAll();
                                           wait();
					}
					catch(InterruptedException ie){
						ie.printStackTrace();
					}
				}
				
				// Checked after each wake-up, so kill stops the loop before any client is run.
				if(kill){
					break;
				}
				
				try{
					// A list is run element by element in order; any other type of client is
					// ignored.
					if( client instanceof ArrayList ){
						ArrayList cList = (ArrayList) client;
						int len = cList.size();
						for(int i = 0; i < len; i++){
                                                    ((Runnable) cList.get(i)).run();
						}	
					}else if(client instanceof Runnable){
                                             ((Runnable) client).run();
					}
				 
				}catch(Throwable t){
					if(t instanceof OutOfMemoryError){
						System.out.println("CAUTION - Memory is LOW -- ");
						Runtime.getRuntime().gc();
						t.printStackTrace();
					}
					else{
					System.out.println("ERROR - " + t.getMessage());
					}
				}
                                // The worker returns to the idle stack, and notify wakes a
                                // runThread call waiting on a full pool.
                                tPoolInstance.push(this);
                                synchronized(tPoolInstance){
                                    tPoolInstance.notify(); 
                                }
			}
		}
		
		
		/**
		 * Stores the task first so the worker sees it when it wakes from wait.
		 */
		public void doWork(Object client){
			this.client = client;
                        synchronized(this){
                           notify();
                        }
		}
		
		public void kill(){
			kill = true;
                        synchronized(this){
			   notify(); 
                        }
		}
	
	}
}
