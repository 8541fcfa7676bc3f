package qlc.postmaster.wpm.list;

/**
 * Switches shared by the message list classes.
 */
public class ListFlags {

	/** 0: messages are read and parsed from their store; otherwise only the stored summaries are used */
	public static int mode = 0;
}
