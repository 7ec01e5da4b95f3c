package com.lanvovia.msv.jms;

import javax.jms.JMSException;

/**
 * Exception thrown when invalid response message received.
 */
public class BadResponseException extends JMSException {

	/**
	 * Default constructor.
	 *
	 * @param reason Specifies the reason the exception occurred
	 */
	public BadResponseException(String reason) {
		// The reason becomes the JMSException message; no vendor error code is set.
		super(reason);
	}

}
