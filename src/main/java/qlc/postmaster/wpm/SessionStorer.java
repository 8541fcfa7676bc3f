package qlc.postmaster.wpm;

import java.util.Hashtable;

/**
 * Simple Session storage container, which is
 * needed for keeping of session and attributes.
 */
public class SessionStorer 
{
	
	/** Session / Cache storage */
	private Hashtable store = new Hashtable();
	
	/** Reference to SessionStorer instance */
	private static SessionStorer instance = null;
	
	/** Private constructor, important for SessionStorer to become a Singleton */
	private SessionStorer()
	{
		
	}

	public static SessionStorer getInstance() {
		if (instance == null) {
			instance = new SessionStorer();
		}
		
		return instance;
	}

	/**
	 * Stores an object in the internal storage.
	 */
	public void put(String key, Object obj) 
	{
		this.store.put(key, obj);
	}
	
	/**
	 * Tries to read one object from the internal storage.
	 * 
	 * @return An object from the internal session storage as an Object, if found or NULL.
	 */
	public Object get(String key)
	{
		return this.store.get(key);
	}

	/**
	 * @return Whether or not there is an object for the specified key.
	 */
	public boolean containsKey(Object key) 
	{
		return store.containsKey(key);
	}


	public void clear() 
	{
		store.clear();
	}


	public void remove(Object key) 
	{
		store.remove(key);
	}
	

}
