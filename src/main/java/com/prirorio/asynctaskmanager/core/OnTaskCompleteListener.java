/*
 * Declares a callback that receives a Task once it has completed.
 */
package com.prirorio.asynctaskmanager.core;

public interface OnTaskCompleteListener {

    void onTaskComplete(Task task);
}
