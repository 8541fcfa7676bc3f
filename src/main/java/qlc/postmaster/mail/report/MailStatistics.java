/*
 * Accumulates mail traffic figures in plain int and long fields: sent, failed and received counts
 * and totals, bytes sent, and queue, retry and abort figures. It also holds a change flag, a name,
 * a description, and start and end times. Each figure has an add method that sums into it, a
 * getter, and a setter that overwrites it. The alias methods near the end route other names onto
 * the same fields, so two aliases can feed one counter. resetCounters clears the sent, fail,
 * receive and byte fields, and resetAll clears the queue, retry and abort fields before calling
 * it.
 */
package qlc.postmaster.mail.report;

import java.util.Calendar;
import java.util.Date;

public class MailStatistics {

        private int sentCount;
        private int failCount;
        private long sentTotal;
        private long failTotal;
        private int recvCount;
        private int bytesSent;
        private long recvTotal;
        private long bytesSentTotal;
        private int queueCount;
        private int queueBytes;
        private long queueTotal;
        private long queueBytesTotal;
        private int retryCount;
        private int abortCount;
        private long retryTotal;
        private long abortTotal;
        private Calendar calendar;
        private Calendar startTime;
        private Calendar endTime;
        private boolean flag = false;
        private String name;
        private String description;

        /**
         * Neither argument is kept: with either constructor all counters start at zero, the flag
         * at false, and name, description and times at null.
         */
        public MailStatistics(String name, Date date) {}

        public MailStatistics() {}

        /**
         * int fields such as bytesSent wrap around on overflow under Java int arithmetic, while
         * the long totals have far more room.
         */
        public void addBytesSent(int val) {
                this.bytesSent += val;
        }

        public void addBytesSentTotal(long val) {
                this.bytesSentTotal += val;
        }


        public void addRecvCount(int count) {
                this.recvCount += count;
        }

        public void addRecvTotal(long total) {
                this.recvTotal += total;
        }


        public void addFailCount(int count) {
                this.failCount += count;
        }

        public void addFailTotal(long total) {
                this.failTotal += total;
        }


        public void addSentCount(int count) {
                this.sentCount += count;
        }

        public void addSentTotal(long total) {
                this.sentTotal += total;
        }




        public int getSentCount() {
                return sentCount;
        }

        public int getFailCount() {
                return failCount;
        }

        public long getSentTotal() {
                return sentTotal;
        }

        public long getFailTotal() {

                return failTotal;
        }


        public int getRecvCount() {
                return recvCount;
        }

        public int getBytesSent() {
                return bytesSent;
        }


        public long getRecvTotal() {
                return recvTotal;
        }

        public long getBytesSentTotal() {
                return bytesSentTotal;
        }


        /**
         * Setters overwrite a figure outright, unlike the add methods, which sum into it.
         */
        public void setSentCount(int i) {
                sentCount = i;
        }

        public void setFailCount(int i) {
                failCount = i;
        }

        public void setSentTotal(long i) {

                sentTotal = i;
        }

        public void setFailTotal(long i) {
                failTotal = i;
        }

        public void setRecvCount(int i) {
                recvCount = i;
        }

        public void setBytesSent(int i) {
                bytesSent = i;
        }

        public void setRecvTotal(long i) {
                recvTotal = i;
        }

        public void setBytesSentTotal(long i) {

                bytesSentTotal = i;
        }



        /**
         * Abort, retry and queue add methods sum into their fields the same way; the count fields
         * are int and the totals long.
         */
        public void addAbortCount(int val) {
                this.abortCount += val;
        }

        public void addAbortTotal(long val) {
                this.abortTotal += val;
        }

        public void addRetryCount(int val) {
                this.retryCount += val;
        }

        public void addRetryTotal(long val) {
                this.retryTotal += val;
        }

        public void addQueueBytes(int val) {
                this.queueBytes += val;
        }

        public void addQueueBytesTotal(long val) {
                this.queueBytesTotal += val;
        }

        public void addQueueCount(int val) {
                this.queueCount += val;
        }

        public void addQueueTotal(long val) {
                this.queueTotal += val;
        }



        public int getQueueCount() {
                return queueCount;
        }
        public int getQueueBytes() {

                return queueBytes;
        }
        public long getQueueTotal() {
                return queueTotal;
        }
        public long getQueueBytesTotal() {

                return queueBytesTotal;
        }

        public int getRetryCount() {
                return retryCount;
        }
        public int getAbortCount() {

                return abortCount;
        }
        public long getRetryTotal() {
                return retryTotal;
        }
        public long getAbortTotal() {
                return abortTotal;
        }


        public void setQueueCount(int val) {
                queueCount = val;
        }

        public void setQueueBytes(int val) {
                queueBytes = val;
        }
        public void setQueueTotal(long val) {
                queueTotal = val;
        }
                public void setQueueBytesTotal(long val) {
                queueBytesTotal = val;
        }

        public void setRetryCount(int val) {
                retryCount = val;
        }
        public void setAbortCount(int val) {

                abortCount = val;
        }
        public void setRetryTotal(long val) {
                retryTotal = val;
        }
        public void setAbortTotal(long val) {

                abortTotal = val;
        }



        public boolean isFlag() {
                return flag;
        }

        public void setFlag(boolean flag) {
                this.flag = flag;
        }



        /**
         * Times are stored by reference, so later changes to the Calendar a caller passed in show
         * through these getters.
         */
        public Calendar getStartTime() {
                return startTime;
        }

        public Calendar getEndTime() {
                return endTime;
        }

        public void setEndTime(Calendar endTime) {
                this.endTime = endTime;
        }

        public void setStartTime(Calendar startTime) {
                this.startTime = startTime;
        }


        public void setName(String name) {
                this.name = name;
        }

        public String getName() {
                return name;
        }
        public void setDescription(String description) {
                this.description = description;
        }
        public String getDescription() {
                return description;
        }
        /**
         * Clears only the eight sent, fail, receive and byte fields; queue, retry, abort, flag,
         * name, description and times are left as they are.
         */
        public void resetCounters() {

        this.sentCount = 0;
        this.failCount = 0;
        this.sentTotal = 0;
        this.failTotal = 0;
        this.recvCount = 0;
        this.bytesSent = 0;
        this.recvTotal = 0;
        this.bytesSentTotal = 0;

        }
        /**
         * Clears the queue, abort and retry fields, then delegates the rest to resetCounters, so
         * every numeric figure ends at zero; the flag, name, description and times are kept.
         */
        public void resetAll() {
                this.queueCount = 0;
        this.queueTotal = 0L;
        this.queueBytes = 0;
        this.queueBytesTotal = 0L;
        this.abortCount = 0;
        this.abortTotal = 0L;
        this.retryCount = 0;
        this.retryTotal = 0L;
                resetCounters();
        }


        /**
         * The alias methods from here on store nothing of their own and each forwards to one add
         * method. For example, addSentMessages(2) and addLocalSenderMessages(3) both raise
         * sentCount, by 5 in total.
         */
        public void addSentMessages(int count) {
                addSentCount(count);
        }

        public void addSentBytes(int bytes) {
                addBytesSent(bytes);
        }

        public void addMessages(int count) {
                addRecvCount(count);
        }

        /**
         * addBytes feeds recvTotal, a long total rather than a byte field, and its int argument
         * widens to long.
         */
        public void addBytes(int bytes) {
                addRecvTotal(bytes);
        }

        public void addLocalSenderMessages(int count) {
                addSentCount(count);
        }

        public void addLocalSenderBytes(long bytes) {
                addSentTotal(bytes);
        }

        public void addLocalDeliveryMessages(int count) {
                addRecvCount(count);
        }

        public void addLocalDeliveryBytes(long bytes) {
                addRecvTotal(bytes);
        }

        /**
         * Remote sender figures land in the queue count and total, and remote delivery figures in
         * the retry count and total.
         */
        public void addRemoteSenderMessages(int count) {
                addQueueCount(count);
        }

        public void addRemoteSenderBytes(long bytes) {
                addQueueTotal(bytes);
        }

        public void addRemoteDeliveryMessages(int count) {
                addRetryCount(count);
        }

        public void addRemoteDeliveryBytes(long bytes) {
                addRetryTotal(bytes);
        }

        /**
         * setChanged and setModified both write the single flag, so the later call wins.
         */
        public void setChanged(boolean changed) {
                setFlag(changed);
        }

        public void setModified(boolean modified) {
                setFlag(modified);
        }

        /**
         * Inbound getters read the receive fields and outbound getters read the sent fields; they
         * have no storage of their own.
         */
        public int getInboundCount() {
                return getRecvCount();
        }

        public long getInboundTotal() {
                return getRecvTotal();
        }

        public int getOutboundCount() {
                return getSentCount();
        }

        public long getOutboundTotal() {
                return getSentTotal();
        }
}
