/*
 * Keeps reliability and timing statistics for a series of attempts: counts of attempts, successes
 * and failures, the min, max and mean duration of timed successes, and the outcomes of the last
 * 100 attempts. Callers record onAttempt() before reporting the outcome, because the success and
 * failure counts never grow past totalAttempt. getFailureRate() reads the rolling window first and
 * uses the counters only when the window is empty. The copy constructor builds a shrunken history
 * that carries the source's average and outcome list forward.
 */
package rw.nzeyi.igisoro.http;

import java.util.LinkedList;

public class HicItem {
    private long timeout;
    private long totalAttempt;
    private long success;
    private long failure;
    private long minTime;
    private long maxTime;
    private long avgTime;
    /**
     * Size of the rolling outcome window and the modulus for the copy constructor's attempt
     * scaling.
     */
    private final long max = 100;
    /**
     * Oldest outcome first; true marks a success.
     */
    private LinkedList<Boolean> results = new LinkedList<>();

    public HicItem(long timeout){
        this.timeout = timeout;
        this.totalAttempt = 0;
        this.success = 0;
        this.failure = 0;
        this.minTime = 0;
        this.maxTime = 0;
        this.avgTime = 0;
    }

    public HicItem(HicItem fromHicItem){
        this.timeout = fromHicItem.getTimeout();
        // Scales the history to at most 100 attempts while keeping the ratios, e.g. 250 attempts
        // with 200 successes become 50 attempts with 50*200/250 = 40 successes, and 200 become 100.
        this.totalAttempt = (fromHicItem.getTotalAttempt() - 1) % max + 1;
        // Integer division truncates, so 50*201/250 gives 40. A source with 0 attempts scales to
        // (-1 % 100) + 1 = 0 attempts, and the guard keeps both counts at 0.
        this.success = fromHicItem.getTotalAttempt() <= 0 ? 0 : (this.totalAttempt * fromHicItem.getSuccess()) / fromHicItem.getTotalAttempt();
        this.failure = fromHicItem.getTotalAttempt() <= 0 ? 0 : (this.totalAttempt * fromHicItem.getFailure()) / fromHicItem.getTotalAttempt();
        // Individual times are not kept, so min, max and mean all start from the source's mean.
        this.minTime = fromHicItem.getAvgTime();
        this.maxTime = fromHicItem.getAvgTime();
        this.avgTime = fromHicItem.getAvgTime();
        // The list object itself is shared, so outcomes recorded on either item appear in both
        // failure rates.
        this.results = fromHicItem.getResults();
    }

    protected void onAttempt(){
        this.totalAttempt++;
    }

    protected void onSuccess(){
        // Without a matching onAttempt() the count stays put, but the outcome still enters the
        // window.
        if (this.success < this.totalAttempt) {
            this.success++;
        }
        if (this.results.size() < max) {
            this.results.add(true);
        } else {
            try {
                this.results.remove();
            } catch (Exception e){}
            this.results.add(true);
        }
    }

    protected void onSuccess(long processTime){
        if (this.success < this.totalAttempt) {
            // The first success sets the minimum, which starts at 0.
            this.minTime = processTime < this.minTime || this.success == 0 ? processTime : this.minTime;
            this.maxTime = processTime > this.maxTime ? processTime : this.maxTime;
            // Running mean in integer arithmetic: a mean of 100 over 2 successes plus a new 400
            // gives (200 + 400) / 3 = 200.
            this.avgTime = ((this.avgTime * this.success) + processTime) / (this.success + 1);

            this.success++;
        }

        if (this.results.size() < max) {
            this.results.add(true);
        } else {
            try {
                this.results.remove();
            } catch (Exception e){}
            this.results.add(true);
        }
    }

    protected void onSuccess(long timeStart, long timeNow){
        if (this.success < this.totalAttempt) {
            // Same statistics as the single-time overload, with the duration taken as the
            // difference of the two timestamps.
            final long processTime = timeNow - timeStart;
            this.minTime = processTime < this.minTime || this.success == 0 ? processTime : this.minTime;
            this.maxTime = processTime > this.maxTime ? processTime : this.maxTime;
            this.avgTime = ((this.avgTime * this.success) + processTime) / (this.success + 1);

            this.success++;
        }

        if (this.results.size() < max) {
            this.results.add(true);
        } else {
            try {
                this.results.remove();
            } catch (Exception e){}
            this.results.add(true);
        }
    }

    protected void onFailure(){
        if (this.failure < this.totalAttempt) {
            this.failure++;
        }
        if (this.results.size() < max) {
            this.results.add(false);
        } else {
            try {
                this.results.remove();
            } catch (Exception e){}
            this.results.add(false);
        }
    }

    public double getFailureRate(){
        int resultsSize = this.results.size();
        if (resultsSize > 0) {
            int failures = 0;
            for (Boolean result : this.results) {
                if (!result) failures++;
            }
            // For example, a window of true, false, true, true gives 1 / 4 = 0.25.
            return (failures * 1.0) / resultsSize;
        }
        // Used only with an empty window; the result is 0 when nothing was attempted.
        return this.totalAttempt > 0 ? (this.failure * 1.0) / this.totalAttempt : 0;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTotalAttempt() {
        return totalAttempt;
    }

    public void setTotalAttempt(long totalAttempt) {
        this.totalAttempt = totalAttempt;
    }

    public long getSuccess() {
        return success;
    }

    public void setSuccess(long success) {
        this.success = success;
    }

    public long getFailure() {
        return failure;
    }

    public void setFailure(long failure) {
        this.failure = failure;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public long getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(long avgTime) {
        this.avgTime = avgTime;
    }

    public LinkedList<Boolean> getResults() {
        return results;
    }

    public void setResults(LinkedList<Boolean> results) {
        this.results = results;
    }
}
