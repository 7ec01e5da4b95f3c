/*
 * Thrown by commit or rollback when the producer or publisher is non-transactional or uses
 * client-supplied session references.
 */
package com.lanvovia.msv.jms;

import javax.jms.JMSException;

public class NotAllowedException extends JMSException
{
    /**
     * Constructor
     * 
     * @param message
     */
    public NotAllowedException(String message)
    {
        super(message);
    }
}
