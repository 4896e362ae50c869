/*
 * Checked exception, with or without a message, declared by HttpRelay's send and receive methods.
 */
package kha.prog.proxy;

class RetryRequestException extends Exception {

	RetryRequestException() {}

	RetryRequestException(String s) {
		super(s);
	}
}
