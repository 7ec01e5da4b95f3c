/*
 * Signals that no matching reply arrived on the reply queue before the receive timeout ran out.
 */
package com.lanvovia.msv.jms;

import javax.jms.JMSException;

public class NoResponseException extends JMSException
{
    /**
     * Constructor
     * 
     * @param message
     */
    public NoResponseException(String message)
    {
        super(message);
    }
}
