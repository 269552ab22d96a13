/*
 * Describes one unit of session start-up work: a tag, a label, a progress weight, optional and
 * retry settings, and a Runnable that doWork runs. doWork counts each attempt against maxRetries,
 * marks the stage in progress before running the worker, and marks it failed once the limit is
 * passed; reset clears the count. Status and message change only through setStatus, which copies
 * both from a GDSessionStageResult.
 */
package com.galvivan.basecomponents;

public class GDSessionStage {
    private double weight         = 1.0;     // Corresponding to overall work required. This attribute may be used to calculate progress
    private boolean isOptional    = false;
    private boolean ignoreIfCompleted = false;
    /**
     * Attempt limit: with the default 1, the first doWork runs the worker and every later call
     * fails until reset.
     */
    private int     maxRetries    = 1;
    private int     retries       = 0;

    private final String stageTag;
    private final String stageLabel;
    private String statusMessage;
    protected final Runnable worker;
    private GDSession.GDSessionStageStatus status;

    public GDSessionStage(String tag, String label, Runnable work) {
        stageTag   = tag;
        stageLabel = label;
        worker     = work;
        status     = GDSession.GDSessionStageStatus.none;
    }

    public String tag()   { return stageTag; }
    public String getLabel() { return stageLabel; }
    public double getWeight() { return weight; }
    /**
     * Negative weights are clamped to 0; the setters return this so they can be chained.
     */
    public GDSessionStage setWeight(double w) { weight = (w >= 0 ? w : 0); return this; }
    public boolean isMandatory() { return !isOptional; }
    public String getStatusMessage() { return statusMessage; }
    public GDSessionStage setIsOptional(boolean v) { isOptional = v; return this; }

    public boolean doIgnoreIfCompleted() { return ignoreIfCompleted; }
    public GDSessionStage setIgnoreIfCompleted(boolean v) { ignoreIfCompleted = v; return  this; }

    public void reset() { retries = 0; }
    public GDSessionStage setMaxRetries(int v) { maxRetries = v; return this; }

    public GDSession.GDSessionStageStatus getStatus() { return status; }
    public void setStatus(GDSession.GDSessionStageResult result) { status = result.status; statusMessage = result.message; }

    /**
     * Returns false only when the retry limit is exceeded. A missing worker marks the stage failed
     * but still returns true, and a worker that runs yields true whatever it does.
     */
    public boolean doWork() {
        retries += 1;
        if (worker != null) {
            if (retries <= maxRetries) {
                setStatus(GDSession.sessionStageResult(GDSession.GDSessionStageStatus.inProgress, null));
                startRunner();
            }
            else {
                setStatus(GDSession.sessionStageResult(GDSession.GDSessionStageStatus.failed, "Passed max retries (" + maxRetries + ")"));
                return false;
            }
        }
        else {
            // If no worker defined - we will signal the session manager to "keep rolling"
            setStatus(GDSession.sessionStageResult(GDSession.GDSessionStageStatus.failed, "Stage worker undefined"));
        }

        return true;
    }

    /**
     * Runs the worker on the calling thread; a subclass can override this to change how the work
     * starts.
     */
    protected void startRunner() {
        worker.run();
    }

    @Override
    public String toString() {
        String txt = "Stage " + stageTag + " (";
        if (isOptional)
            txt += "optional ";
        txt += "weight: " + weight + "): status " + status;
        if (statusMessage != null  &&  !statusMessage.isEmpty()) {
            txt += " - " + statusMessage;
        }

        return txt;
    }
}
