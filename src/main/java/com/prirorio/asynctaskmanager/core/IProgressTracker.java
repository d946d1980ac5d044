/*
 * Callbacks a Task reports to; AsyncTaskManager implements them to drive its dialog and listener.
 */
package com.prirorio.asynctaskmanager.core;

public interface IProgressTracker {

    /**
     * Receives the task's latest progress text.
     */
    void onProgress(String message);

    /**
     * Called once the task has finished its work.
     */
    void onComplete();
}
