package com.galvevik.vera.core.models.groupcalls;

/**
 * The group call history as the server gives it (GET history/GroupCallHistory): one thread per
 * caller and group, the latest first. Each thread gathers the calls of one caller to one of the
 * user's groups until someone of the group marks it processed. See GroupCallsLogs.
 */
public class GroupCalls {

    public static final String THREAD_PROCESSED = "PROCESSED";
    public static final String THREAD_NOT_PROCESSED = "NOT_PROCESSED";
    public static final String THREAD_IN_PROGRESS = "IN_PROGRESS";

    public int count;
    public GroupCallsDetail[] items = new GroupCallsDetail[0];

    /**
     * What a row of the thread list shows: the caller, the group, and the latest call.
     */
    public static class Summary {
        public String threadId;
        /**
         * The latest call, in milliseconds since the epoch, as text.
         */
        public String timestamp;
        /**
         * The first call of the thread, in milliseconds since the epoch, as text.
         */
        public String creationTimeStamp;
        public String remoteNumberE164;
        public String remoteNumber;
        /**
         * "EXTERNAL_NUMBER" for a number outside the enterprise.
         */
        public String remoteType;
        public String remoteLabel;
        public String groupLabel;
        public String groupAddressNumber;
        /**
         * The agent who took the latest call, if any.
         */
        public String agentLabel;
        public String agentAddressNumber;
        public int nbCalls;
        public int talkDurationSecond;
        public boolean isMissed;
        public boolean isRejected;
        public boolean isIncoming;
        /**
         * THREAD_PROCESSED, THREAD_NOT_PROCESSED or THREAD_IN_PROGRESS.
         */
        public String threadState;

        /**
         * @return 1 processed, 2 not processed, 3 in progress (a call of the thread is going on).
         */
        public short getThreadStatus() {
            if (THREAD_PROCESSED.equals(threadState)) {
                return 1;
            }
            if (THREAD_IN_PROGRESS.equals(threadState)) {
                return 3;
            }
            return 2;
        }
    }

    /**
     * One call of a thread.
     */
    public static class Occurence {
        public String timestamp;
        public int talkDurationSecond;
        public boolean isIncoming;
        public String agentLabel;
        public String agentAddressNumber;
    }

    /**
     * Posted when the group call history cannot be fetched.
     */
    public static class EventFailed {
    }
}
