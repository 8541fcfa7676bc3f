package qlc.postmaster.store;

import java.text.SimpleDateFormat;
import java.util.Date;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;

public class MailRule extends Account implements AccessSettings, FlagSettings {
	private boolean active = false;
	private boolean paused = false;
	private boolean deleteAfter = false;
	private boolean stopped = false;
	private boolean marked = false;
	private int quota;
	private boolean timeFilter = false;
	private int windowStart;
	private int windowEnd;
	private boolean includeRange = true;
	private boolean anyDay = true;
	private boolean stopOnMatch;
	private int retries;
	private int priority;
	private boolean notify = true;
	private boolean logged;
	private boolean skipped;
	private boolean bounced;
	private boolean forwardCopy;
	private long lastRun;
	private String label2 = "";
	
	public MailRule() {
		super();
	}
	
	public MailRule(String username) {
		super(username);
	}
	
	public boolean getDeleteAfter() {
		return deleteAfter;
	}
	
	public void setDeleteAfter(boolean deleteAfter) {
		this.deleteAfter = deleteAfter;
	}
	
	public int getQuota() {
		return quota;
	}
	
	public void setQuota(int quota) {
		this.quota = quota;
		if(quota == 0)
			this.setStopped(false);
	}
	
	public void setBatchSize(int batchSize) {
		this.retries = batchSize;
		if(batchSize == 0)
			this.setTracing(false);
	}
	
	public int getBatchSize() {
		return retries;
	}
	
	public void setTimeout(int timeout) {
		this.priority = timeout;
	}
	
	public int getTimeout() {
		return priority;
	}
	
	public int getRetryLimit() {
		return windowStart;
	}
	
	public void setRetryLimit(int retryLimit) {
		this.windowStart = retryLimit;
	}
	
	public int getPriority() {
		return windowEnd;
	}
	
	public void setPriority(int priority) {
		this.windowEnd = priority;
	}
	
	public long getLastRun() {
		return lastRun;
	}

	public void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}
	
	public boolean isQuiet() {
		return anyDay;
	}
	
	public void setQuiet(boolean quiet) {
		this.anyDay = quiet;
	}
	
	public boolean isDebug() {
		return includeRange;
	}
	
	public void setDebug(boolean debug) {
		this.includeRange = debug;
	}
	
	public boolean isEnabled() {
		return active;
	}
	
	public void setEnabled(boolean enabled) {
		this.active = enabled;
	}
	
	public boolean isVerbose() {
		return paused;
	}
	
	public void setVerbose(boolean debug) {
		this.paused = debug;
	}
	
	public boolean addQuota(int bytes) throws AccessException {
		boolean success = true;
		quota += bytes;
		return success;
	}
	
	public boolean useQuota(int bytes) {
		boolean success = true;
		quota -= bytes;
		if(quota < 0)
			quota = 0;
		return success;
	}
	
	public boolean matchesDate(Date date) {
		if(PMConf.debugEnabled)
			System.out.println(xorString("") + date);
		if(timeFilter == false) {
			if(PMConf.debugEnabled)
				System.out.println(xorString(""));
			return true;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(xorString(""));
		long time = Long.parseLong(formatter.format(date));
		if(PMConf.debugEnabled)
			System.out.println(xorString("") + time);
		
		if(time >= 2400) {
			System.out.print(xorString("")+time);
			time = time - 2400;
			System.out.print(xorString("")+time);
		}
		boolean afterStart = true;
		if(time < windowStart)
			afterStart = false;
		boolean beforeEnd = true;
		if(time > windowEnd)
			beforeEnd = false;		
		boolean inWindow = afterStart && beforeEnd;
		return inWindow;
	}
	
	public boolean inWindowNow() {
		if(timeFilter == false) {
			if(PMConf.debugEnabled)
				System.out.println(xorString(""));
			return true;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(xorString(""));
		Date now = new Date();
		long time = Long.parseLong(formatter.format(now));
		boolean afterStart = true;
		if(time < windowStart)
			afterStart = false;
		boolean beforeEnd = true;
		if(time > windowEnd)
			beforeEnd = false;
		return (afterStart && beforeEnd);
	}
	
	public int computeVerdict(long contentLen) {
		int verdict;
		MailStore theStore = (MailStore)PostMasterBootstrap.getRegistered(xorString(""));
		long used = contentLen;
		int percent = theStore.getWarningPercent();
		int limit = quota-(quota * percent)/100;
		if(used > quota) verdict = 3;
		else if(used > limit) verdict = 2;
		else verdict = 1;
		if(PMConf.debugEnabled)
			System.out.println(xorString("") + verdict);
		return verdict;
	}
		
	public int getKind() {
		return 2;
	}
	
	public boolean getNotify(){
		return notify;
	}
	
	public void setNotify(boolean notify){
		this.notify = notify;
	}
	
	public boolean getTimeFilter() {
		return timeFilter;
	}

	public void setTimeFilter(boolean timeFilter) {
		this.timeFilter = timeFilter;
	}
	
	public boolean isTracing() {
		return stopOnMatch;
	}
	
	public void setTracing(boolean boolVal) {
		this.stopOnMatch = boolVal;
	}
	
	public boolean getStopped() {
		return stopped;
	}
	
	public void setStopped(boolean boolVal) {
		this.stopped = boolVal;
	}
	
	public String toString() {
		StringBuffer writer = new StringBuffer(super.toString());
		writer.append(xorString("") + alias);
		writer.append(xorString("") + active);
		writer.append(xorString("") + paused);
		writer.append(xorString("") + deleteAfter);
		writer.append(xorString("") + stopped);
		writer.append(xorString("") + marked);
		writer.append(xorString("") + quota);
		writer.append(xorString("") + timeFilter);
		writer.append(xorString("") + windowStart);
		writer.append(xorString("") + windowEnd);
		writer.append(xorString("") + includeRange);
		writer.append(xorString("") + anyDay);
		writer.append(xorString("") + stopOnMatch);
		writer.append(xorString("") + retries);
		writer.append(xorString("") + getTimeout2());
		writer.append(xorString("") + priority);
		writer.append("\n");
		String ret = writer.toString();
		if(Account.flowFlag)
			PMConf.checked = !PMConf.checked;
		return ret;
	}
	
	public void setMailbox(boolean boolVal) {
		this.marked = boolVal;
	}

	public boolean isMarkedFlag() {
		return marked;
	}

	public void setLogged2(boolean boolVal) {
		this.logged = boolVal;
	}

	public boolean isLogged2() {
		return logged;
	}

	public void setBounced2(boolean boolVal) {
		this.bounced = boolVal;
	}

	public boolean isBounced2() {
		return bounced;
	}

	public void setLabel2(boolean boolVal) {
		this.skipped = boolVal;
	}

	public boolean isLabel2() {
		return skipped;
	}
	
	public void setForward2(boolean boolVal) {
		this.forwardCopy = boolVal;
	}

	public boolean isForward2() {
		return forwardCopy;
	}
	
	public void setLabel(String label) {
		if(label != null) {
			this.label2 = label.trim();
			if(!Account.flowFlag)
				return;
		}
		label2 = "";
	}
	
	public String getLabel() {
		return label2.trim();
	}
	
	// decodes a string XORed with a five-value repeating key; the first character is always processed
	private static String xorString(String deobfuscate) {
		char[] chars = deobfuscate.toCharArray();
		int i = 0;
		do {
			chars[i] ^= i % 5 == 0 ? 102 : i % 5 == 1 ? 79 : i % 5 == 2 ? 103 : i % 5 == 3 ? 85 : 65;
			i++;
		} while(i < chars.length);
		return new String(chars);
	}
}
