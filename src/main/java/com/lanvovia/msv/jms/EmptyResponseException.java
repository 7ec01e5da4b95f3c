package com.lanvovia.msv.jms;

/**
 * Exception thrown when a response message with no payload is received.
 */
public class EmptyResponseException extends BadResponseException {

	/**
	 * Default constructor.
	 *
	 * @param reason Specifies the reason the exception occurred
	 */
	public EmptyResponseException(String reason) {
		// As a BadResponseException subclass, it is also caught by handlers for bad responses.
		super(reason);
	}
}
