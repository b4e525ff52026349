/*
 * Marks a failure that happened while a request was canceled. The request types wrap the original
 * exception as its cause.
 */
package com.tordatra.agility.rci;

class RadioTransactionCanceled extends Exception {
	public RadioTransactionCanceled() {
		super("Canceled!");
	}

	public RadioTransactionCanceled(String message) {
		super(message);
	}

	public RadioTransactionCanceled(String message, Throwable cause) {
		super(message, cause);
	}

	public RadioTransactionCanceled(Throwable cause) {
		super("Canceled!", cause);
	}
}
