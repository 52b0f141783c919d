/*
 * Timer tick that raises a reverse task's reported progress by one, capped at 99, so fake progress
 * never signals completion.
 */
package com.torletro.service;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask {

    final VideoConverterService.ReverseTask reverseTask;

    ProgressTimerTask(VideoConverterService.ReverseTask reverseTask) {
        this.reverseTask = reverseTask;
    }

    @Override
    public void run() {
        reverseTask.reportProgress(Math.min(reverseTask.progress + 1, 99));
    }
}
