/*
 * Contract every slot meets: advance a frame, wrap that step as a Callable, and release resources.
 */
package com.torletro.cesar.slot;

import java.io.IOException;
import java.util.concurrent.Callable;

public interface Slot {
	public void release();
	public boolean nextFrame() throws IOException;
	public Callable<Boolean> asCallable();
}
