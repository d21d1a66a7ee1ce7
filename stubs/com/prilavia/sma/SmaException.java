// Stand-in for the platform's messaging exception, not the real platform.
package com.prilavia.sma;

public class SmaException extends Exception {

	public SmaException(String message) {
		super(message);
	}
}
