/*
 * Callback that receives output one line at a time.
 */
package com.calvevo.controller.util;

public interface NBSIOutputReceiver {
	void processNewLine(String line);
}
