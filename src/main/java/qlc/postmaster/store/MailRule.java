/*
 * Holds one mail rule's settings on top of an Account: boolean switches, a quota counter, two
 * integer window bounds and a trimmed label. Many accessors with different names read or write the
 * same field, so a setter under one name changes what several getters return; the field comments
 * list which. matchesDate and inWindowNow compare a formatted time against windowStart and
 * windowEnd when timeFilter is on, and report a match otherwise. computeVerdict grades a length
 * against quota using the warning percent of the MailStore found in the PostMasterBootstrap
 * registry.
 */
package qlc.postmaster.store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.report.MailStatistics;

/**
 * Account supplies name, alias, address, login, password, whitelist, blacklist, archive, dirty and
 * validity state; the methods below that call those only give them rule-specific names.
 */
public class MailRule extends Account implements AccessSettings, FlagSettings {
	/**
	 * Read by isEnabled and hasMessageAction; written by setEnabled and setRCAble.
	 */
	private boolean active = false;
	private boolean paused = false;
	private boolean deleteAfter = false;
	/**
	 * Read by getStopped, isStopped, isQuotaEnabled, isCountLimitEnabled and hasCountLimit;
	 * written by setStopped, setForwardLimitEnabled and setQF, and forced false by setQuota(0).
	 */
	private boolean stopped = false;
	/**
	 * Written by setMailbox, setMarked and setVerifyMail; read by isMarkedFlag, getMarked,
	 * isNotifySender and isGlobal.
	 */
	private boolean marked = false;
	/**
	 * Counter that addQuota raises, useQuota lowers to no less than zero and computeVerdict grades
	 * against; also read as getCountLimit and set by setForwardLimit.
	 */
	private int quota;
	/**
	 * When false, both window checks report a match without formatting any time; written by
	 * setTimeFilter, setTimeFilterEnabled and setTF.
	 */
	private boolean timeFilter = false;
	/**
	 * Inclusive lower bound of the window; the same value is read as getRetryLimit, getStartTime,
	 * getRetries, getMaxAge, getRateLimit and getGroupLimit, and written by setRetryLimit,
	 * setStartTime, setFilterStart, setSTR and setNoResponseDays, so changing a retry or age
	 * setting moves the window start.
	 */
	private int windowStart;
	/**
	 * Inclusive upper bound; read by getPriority and getEndTime, written by setPriority,
	 * setEndTime, setFilterEnd and setETR. It is separate from the priority field.
	 */
	private int windowEnd;
	/**
	 * Starts true; read as isDebug, canSendExternal and isDisabled, written by setDebug,
	 * setAutoRedirect and setSSE.
	 */
	private boolean includeRange = true;
	/**
	 * Starts true; read as isQuiet, canSendLocal and isMailboxLocked, written by setQuiet,
	 * setReminderEnabled and setLS.
	 */
	private boolean anyDay = true;
	/**
	 * Read as isTracing, isScheduled, hasSizeLimit, isSizeLimitEnabled and isCcEnabled; written by
	 * setTracing, setRedirectDelayEnabled and setRS, and cleared by setBatchSize(0).
	 */
	private boolean stopOnMatch;
	/**
	 * Size value behind getBatchSize, getSizeLimit and getCcCount; written by setBatchSize,
	 * setRedirectDelay and setRSValue.
	 */
	private int retries;
	/**
	 * Read by getTimeout, getAction and getAccountType; written by setTimeout, setForwardType and
	 * setPrty. getPriority does not read it.
	 */
	private int priority;
	/**
	 * Starts true; read by getNotify, isQuotaNotifyEnabled, isNotifyRecipient and isRestricted;
	 * written by setNotify, setRedirectIncoming and setQNE.
	 */
	private boolean notify = true;
	/**
	 * Written by setLogged, setLogged2 and setSaveMail; read by getLogged, isLogEnabled and
	 * isSendDenied.
	 */
	private boolean logged;
	/**
	 * Written only by setLabel2 and read by isLabel2 and getShowSign; it has no link to the label2
	 * string.
	 */
	private boolean skipped;
	/**
	 * Written by setBounced, setBounced2 and setFilterBySender; read by getBounced, isQueueCleared
	 * and isNotifyAdmin.
	 */
	private boolean bounced;
	/**
	 * Written by setForwardCopy, setForward2 and setForwardOutgoing; read by getForwardCopy,
	 * isForwardEnabled and isEncrypted.
	 */
	private boolean forwardCopy;
	private long lastRun;
	/**
	 * Starts empty and setLabel never stores null, so getLabel can trim it directly.
	 */
	private String label2 = "";
	/**
	 * Written by setRetries, setNoResponseEnabled and setRSE; read by hasMaxAge,
	 * isRateLimitEnabled and isGroupLimited.
	 */
	private boolean retryEnabled;
	/**
	 * Written by setAnyDay and setForwardIncoming; read by getMasquerade and isForwarding.
	 */
	private boolean masquerade;
	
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
		// A zero quota also clears stopped, so isQuotaEnabled and hasCountLimit report false for a
		// rule with no quota; a nonzero value leaves stopped as it was.
		if(quota == 0)
			this.setStopped(false);
	}
	
	public void setBatchSize(int batchSize) {
		this.retries = batchSize;
		// A zero size clears stopOnMatch, so every size-limit and tracing query then reports
		// false; the zero itself is still stored in retries.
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
		// Always returns true; the sum is not bounded here.
		boolean success = true;
		quota += bytes;
		return success;
	}
	
	public boolean useQuota(int bytes) {
		boolean success = true;
		quota -= bytes;
		// Clamps at zero: quota 100 minus 150 gives 0, not -50, and the result is still true.
		if(quota < 0)
			quota = 0;
		return success;
	}
	
	/**
	 * Formats the given date with the class's pattern, parses the text as a number and tests
	 * windowStart <= value <= windowEnd; the debug printouts run only when PMConf.debugEnabled is
	 * set.
	 */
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
		
		// A value of 2400 or more is reduced by 2400 before comparing, e.g. 2530 becomes 130; this
		// step and its printout run whether or not debugging is on.
		if(time >= 2400) {
			System.out.print(xorString("")+time);
			time = time - 2400;
			System.out.print(xorString("")+time);
		}
		// Both bounds are inclusive: with start 900 and end 1700 a value of 1700 matches. A start
		// greater than the end can never match, since the value would have to be at least the
		// start and at most the end.
		boolean afterStart = true;
		if(time < windowStart)
			afterStart = false;
		boolean beforeEnd = true;
		if(time > windowEnd)
			beforeEnd = false;		
		boolean inWindow = afterStart && beforeEnd;
		return inWindow;
	}
	
	/**
	 * Same test as matchesDate applied to the current time, but without the reduction of values of
	 * 2400 or more; acceptsMail delegates here.
	 */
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
		// The store is looked up on every call, so the warning percent in effect at call time
		// applies.
		MailStore theStore = (MailStore)PostMasterBootstrap.getRegistered(xorString(""));
		long used = contentLen;
		int percent = theStore.getWarningPercent();
		// Integer arithmetic: quota 1000 and percent 20 give limit 800, so a length of 800 yields
		// 1, 900 yields 2 and 1100 yields 3; a length equal to quota yields 2 when percent is
		// above zero, and with quota 0 any positive length yields 3.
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

	public boolean isScheduled() {
		return isTracing();
	}

	public boolean hasSizeLimit() {
		return isTracing();
	}

	public int getSizeLimit() {
		return getBatchSize();
	}

	public boolean canSendLocal() {
		return isQuiet();
	}

	public boolean canSendExternal() {
		return isDebug();
	}

	public boolean acceptsMail() {
		return inWindowNow();
	}

	public boolean isQuotaEnabled() {
		return getStopped();
	}

	public boolean isQuotaNotifyEnabled() {
		return getNotify();
	}

	public boolean hasMessageAction() {
		return isEnabled();
	}

	public MailStatistics getStatistics() {
		return getMailbox();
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
	
	/**
	 * Starts from Account's text, adds the alias, then the fields from active to priority in
	 * declaration order, with getTimeout2 from Account between retries and priority, and ends with
	 * a newline; fields declared after priority are not printed.
	 */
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

	public void setMarked(boolean boolVal) {
		setMailbox(boolVal);
	}

	public boolean getMarked() {
		return isMarkedFlag();
	}

	public boolean getLogged() {
		return isLogged2();
	}

	public boolean getBounced() {
		return isBounced2();
	}

	public boolean getForwardCopy() {
		return isForward2();
	}

	public boolean getShowSign() {
		return isLabel2();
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
		// A null label leaves the field as the empty string rather than null.
		if(label != null) {
			this.label2 = label.trim();
			if(!Account.flowFlag)
				return;
		}
		label2 = "";
	}
	
	public String getLabel() {
		// getFlags returns this same trimmed value.
		return label2.trim();
	}
	
	// the retry (no-response) limit is switched on by retryEnabled; its value is the retry limit
	public boolean hasMaxAge() {
		return retryEnabled;
	}

	public void setRetries(boolean boolVal) {
		this.retryEnabled = boolVal;
	}

	public boolean isRateLimitEnabled() {
		return hasMaxAge();
	}

	public boolean isGroupLimited() {
		return hasMaxAge();
	}

	public void setNoResponseEnabled(boolean boolVal) {
		setRetries(boolVal);
	}

	public void setRSE(boolean boolVal) {
		setRetries(boolVal);
	}

	public boolean getMasquerade() {
		return masquerade;
	}

	/**
	 * Despite its name this writes masquerade, as setForwardIncoming does; the anyDay field is
	 * written through setQuiet.
	 */
	public void setAnyDay(boolean boolVal) {
		this.masquerade = boolVal;
	}

	public boolean isForwarding() {
		return getMasquerade();
	}

	public void setForwardIncoming(boolean boolVal) {
		setAnyDay(boolVal);
	}

	public boolean setArch(boolean boolVal) {
		// Always returns true once setArchived has run.
		setArchived(boolVal);
		return true;
	}

	public boolean isStopped() {
		return getStopped();
	}

	/**
	 * Source addresses, senders, sender list and allowed senders all share the inherited
	 * whitelist; target addresses, mailing list and blocked senders share the blacklist.
	 */
	public ArrayList getSourceAddresses() {
		return getWhitelist();
	}

	public void setSourceAddresses(ArrayList list) {
		setWhitelist(list);
	}

	public ArrayList getTargetAddresses() {
		return getBlacklist();
	}

	public void setTargetAddresses(ArrayList list) {
		setBlacklist(list);
	}

	public ArrayList getSenders() {
		return getWhitelist();
	}

	public ArrayList getSenderList() {
		return getWhitelist();
	}

	public ArrayList getMailingList() {
		return getBlacklist();
	}

	public void setAllowedSenders(ArrayList list) {
		setWhitelist(list);
	}

	public void setBlockedSenders(ArrayList list) {
		setBlacklist(list);
	}

	public void setLogged(boolean boolVal) {
		setLogged2(boolVal);
	}

	public void setBounced(boolean boolVal) {
		setBounced2(boolVal);
	}

	public void setForwardCopy(boolean boolVal) {
		setForward2(boolVal);
	}

	public boolean isLogEnabled() {
		return getLogged();
	}

	public boolean isSendDenied() {
		return getLogged();
	}

	public void setSaveMail(boolean boolVal) {
		setLogged2(boolVal);
	}

	public boolean isQueueCleared() {
		return getBounced();
	}

	public void setFilterBySender(boolean boolVal) {
		setBounced2(boolVal);
	}

	public boolean isNotifyAdmin() {
		return getBounced();
	}

	public boolean isForwardEnabled() {
		return getForwardCopy();
	}

	public boolean isEncrypted() {
		return getForwardCopy();
	}

	public void setForwardOutgoing(boolean boolVal) {
		setForward2(boolVal);
	}

	public int getAction() {
		return getTimeout();
	}

	public int getAccountType() {
		return getTimeout();
	}

	public void setForwardType(int type) {
		setTimeout(type);
	}

	public void setPrty(int prty) {
		setTimeout(prty);
	}

	public boolean isNotifySender() {
		return getMarked();
	}

	public boolean isGlobal() {
		return getMarked();
	}

	public void setVerifyMail(boolean boolVal) {
		setMarked(boolVal);
	}

	public boolean isNotifyRecipient() {
		return getNotify();
	}

	public boolean isRestricted() {
		return getNotify();
	}

	public void setRedirectIncoming(boolean boolVal) {
		setNotify(boolVal);
	}

	public void setQNE(boolean boolVal) {
		setNotify(boolVal);
	}

	public boolean isMailboxLocked() {
		return isQuiet();
	}

	public void setReminderEnabled(boolean boolVal) {
		setQuiet(boolVal);
	}

	public void setLS(boolean boolVal) {
		setQuiet(boolVal);
	}

	public boolean isDisabled() {
		return isDebug();
	}

	public void setAutoRedirect(boolean boolVal) {
		setDebug(boolVal);
	}

	public void setSSE(boolean boolVal) {
		setDebug(boolVal);
	}

	public boolean isCountLimitEnabled() {
		return getStopped();
	}

	public boolean hasCountLimit() {
		return getStopped();
	}

	public void setForwardLimitEnabled(boolean boolVal) {
		setStopped(boolVal);
	}

	public void setQF(boolean boolVal) {
		setStopped(boolVal);
	}

	public int getCountLimit() {
		return getQuota();
	}

	public void setForwardLimit(int limit) {
		setQuota(limit);
	}

	public boolean isSizeLimitEnabled() {
		return hasSizeLimit();
	}

	public boolean isCcEnabled() {
		return isTracing();
	}

	public void setRedirectDelayEnabled(boolean boolVal) {
		setTracing(boolVal);
	}

	public void setRS(boolean boolVal) {
		setTracing(boolVal);
	}

	public int getCcCount() {
		return getBatchSize();
	}

	public void setRedirectDelay(int delay) {
		setBatchSize(delay);
	}

	public void setRSValue(int size) {
		setBatchSize(size);
	}

	public boolean isTimeRangeEnabled() {
		return getTimeFilter();
	}

	public void setTimeFilterEnabled(boolean boolVal) {
		setTimeFilter(boolVal);
	}

	public void setTF(boolean boolVal) {
		setTimeFilter(boolVal);
	}

	public int getStartTime() {
		return getRetryLimit();
	}

	public void setStartTime(int time) {
		setRetryLimit(time);
	}

	public void setFilterStart(int time) {
		setRetryLimit(time);
	}

	public void setSTR(int time) {
		setRetryLimit(time);
	}

	public int getRetries() {
		return getRetryLimit();
	}

	public int getMaxAge() {
		return getRetryLimit();
	}

	public int getRateLimit() {
		return getRetryLimit();
	}

	public int getGroupLimit() {
		return getRetryLimit();
	}

	public void setNoResponseDays(int days) {
		setRetryLimit(days);
	}

	public int getEndTime() {
		return getPriority();
	}

	public void setEndTime(int time) {
		setPriority(time);
	}

	public void setFilterEnd(int time) {
		setPriority(time);
	}

	public void setETR(int time) {
		setPriority(time);
	}

	/**
	 * The date-range switch is the inherited dirty flag: isDateRangeEnabled and hasValidity read
	 * it and setDateFilterEnabled writes it.
	 */
	public boolean isDateRangeEnabled() {
		return isDirty();
	}

	public boolean hasValidity() {
		return isDirty();
	}

	public void setDateFilterEnabled(boolean boolVal) {
		setDirty(boolVal);
	}

	public Date getValidTo() {
		return getValidUntil();
	}

	public void setVF(Date date) {
		setValidFrom(date);
	}

	/**
	 * setVT writes the date that getValidTo reads back.
	 */
	public void setVT(Date date) {
		setValidUntil(date);
	}

	public void setDF(boolean boolVal) {
		setDeleteAfter(boolVal);
	}

	public void setRCAble(boolean boolVal) {
		setEnabled(boolVal);
	}

	public boolean isArchiveEnabled() {
		return isArchived();
	}

	public void setPswd(String pswd) {
		setPassword(pswd);
	}

	public void setLgIn(String login) {
		setLogin(login);
	}

	public boolean setUN(String name) {
		return setAddress(name);
	}

	/**
	 * getFullName and setRealLogin both go to the inherited alias, the same alias toString prints.
	 */
	public String getFullName() {
		return getAlias();
	}

	public void setRealLogin(String login) {
		setAlias(login);
	}

	public String getAccountName() {
		return getName();
	}

	public String getFlags() {
		return getLabel();
	}

	// decodes a string XORed with a five-value repeating key; the first character is always processed
	private static String xorString(String deobfuscate) {
		// Without this guard the do-while would index position 0 of an empty array.
		if (deobfuscate.length() == 0) return deobfuscate;
		char[] chars = deobfuscate.toCharArray();
		int i = 0;
		do {
			// Position i uses key entry i mod 5, so the key restarts every five characters, and
			// running the same pass twice returns the input.
			chars[i] ^= i % 5 == 0 ? 102 : i % 5 == 1 ? 79 : i % 5 == 2 ? 103 : i % 5 == 3 ? 85 : 65;
			i++;
		} while(i < chars.length);
		return new String(chars);
	}
}
