/*
 * Keeps one ProgressDialog and at most one Task reference for as long as the manager lives.
 * setupTask fills the task's request fields, makes this manager its progress tracker and executes
 * it. Each onProgress shows the dialog and replaces its text. Completion and a cancel through the
 * dialog both pass the task to the listener and then drop the reference, so a later retainTask
 * returns null. retainTask and handleRetainedTask must be called on the old and the new manager in
 * that order.
 */
package com.prirorio.asynctaskmanager.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs one Task at a time behind a cancelable progress dialog and hands the finished (or
 * cancelled) task to the listener. A task kept across a configuration change is reattached
 * through retainTask and handleRetainedTask.
 */
public final class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener {

    private final OnTaskCompleteListener mTaskCompleteListener;
    private final ProgressDialog mProgressDialog;
    private Task mAsyncTask;

    public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
        mTaskCompleteListener = taskCompleteListener;
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        // The dialog is cancelable, so a back press on it reaches onCancel below and stops the
        // task.
        mProgressDialog.setOnCancelListener(this);
    }

    public void setupTask(Task asyncTask, String searchUrl, String pageUrl, Object pic, Object nopic) {
        mAsyncTask = asyncTask;
        mAsyncTask.searchUrl = searchUrl;
        mAsyncTask.pageUrl = pageUrl;
        mAsyncTask.pic = pic;
        mAsyncTask.nopic = nopic;
        // The tracker is set before execute, so progress reported from the start of the task
        // reaches this manager.
        mAsyncTask.setProgressTracker(this);
        mAsyncTask.execute();
    }

    @Override
    public void onProgress(String message) {
        // The dialog is shown only on the first progress report, so a task that never reports
        // never shows it.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        mProgressDialog.setMessage(message);
    }

    @Override
    public void onComplete() {
        mProgressDialog.dismiss();
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        // The listener runs before the reference is cleared, so it still sees the task through
        // this manager.
        mAsyncTask = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener gets the cancelled task too and must tell it apart from a finished one.
        mAsyncTask.cancel(true);
        mTaskCompleteListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    /**
     * Detaches the running task, if any, so the next activity can take it over.
     */
    public Object retainTask() {
        if (mAsyncTask != null) {
            // With the tracker cleared, the task stops driving this manager's dialog, and the
            // reference is kept and returned for the next manager.
            mAsyncTask.setProgressTracker(null);
            mProgressDialog.dismiss();
        }
        return mAsyncTask;
    }

    public void handleRetainedTask(Object instance) {
        // A null instance or any other type leaves this manager without a task.
        if (instance instanceof Task) {
            mAsyncTask = (Task) instance;
            mAsyncTask.setProgressTracker(this);
        }
    }
}
