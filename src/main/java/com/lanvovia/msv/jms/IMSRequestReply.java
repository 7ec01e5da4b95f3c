package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.naming.NamingException;

/**
 * Wraps each request in the IIH layout from IMSData and strips 88 bytes from each reply; queue
 * handling is inherited unchanged.
 */
public class IMSRequestReply extends RequestReply
{
    // ------------------------------------------------------------------------
    // Constructors 
    // ------------------------------------------------------------------------

    /**
     * Constructor
     * 
     * @param jndiProviderURL
     * @param initialContextName
     * @param queueConnectionFactoryName
     * @param jmsQueueName
     * @throws NamingException
     * @throws JMSException
     */
    public IMSRequestReply(String jndiProviderURL, 
                        String initialContextName, 
                        String queueConnectionFactoryName, 
                        String jmsQueueName)
        throws NamingException, JMSException
    {
        // Passes no reply queue name, so a temporary reply queue is created for each request.
        super(jndiProviderURL, initialContextName, queueConnectionFactoryName, jmsQueueName);
    }

    /**
     * Constructor
     * 
     * @param jndiProviderURL
     * @param initialContextName
     * @param queueConnectionFactoryName
     * @param jmsSendQueueName
     * @param jmsReceiveQueueName
     * @throws NamingException
     * @throws JMSException
     */
    public IMSRequestReply(String jndiProviderURL,
                           String initialContextName,
                           String queueConnectionFactoryName,
                           String jmsSendQueueName, 
                           String jmsReceiveQueueName)
        throws NamingException, JMSException
    {
        // A null jmsReceiveQueueName falls back to temporary reply queues, the same as the
        // four-argument constructor.
        super(jndiProviderURL, 
              initialContextName, 
              queueConnectionFactoryName, 
              jmsSendQueueName, 
              jmsReceiveQueueName);
    }

    /**
     * Constructor
     * 
     * @param queueConnection
     * @param queueSession
     * @param sendQueue
     * @param replyQueue
     * @throws JMSException
     */
    public IMSRequestReply(QueueConnection queueConnection, 
                           QueueSession queueSession, 
                           Queue sendQueue, 
                           Queue replyQueue)
        throws JMSException
    {
        // The caller keeps ownership of the connection and session; cleanup leaves both open.
        super(queueConnection, queueSession, sendQueue, replyQueue);
    }

    /**
     * Invoke a request, waiting up to the given timeout (milliseconds) for the reply.
     * 
     * @param dataRequest
     * @param timeout
     * @return
     * @throws NoResponseException
     * @throws JMSException
     * @throws UnsupportedEncodingException
     */
    public byte[] request(byte[] dataRequest, long timeout) 
        throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
    {
        // The message is created on the inherited session, the same one whose sender transmits it.
        BytesMessage messageOut = IMSData.encapsulateRequest(dataRequest, session);

        // Send the encapsulated request
        BytesMessage messageIn = generalizedRequest(messageOut, timeout);

        // Remove IMS envelope from payload
        byte[] result = IMSData.extractResponse(messageIn);

        // May be empty when the reply body was exactly the 88 header bytes.
        return result;
    }

    /**
     * Convenience method.  This sets the timeout to the default value, 10,000
     * milliseconds and defaults to using the other version of this method. 
     * 
     * @param dataRequest
     * @return
     * @throws NoResponseException
     * @throws JMSException
     * @throws UnsupportedEncodingException
     */
    public byte[] request(byte[] dataRequest)
        throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
    {
        // DEFAULT_TIMEOUT is 10000 ms, so this waits at most 10 seconds.
        return request(dataRequest, DEFAULT_TIMEOUT);
    }
    
    /**
     * Convenience method that makes a request by converting input String to a byte array
     * and converting the response byte array back to a String. 
     * 
     * The input String is converted to a byte array using the ASCII character set
     * and the response byte array is converted into a String using the same
     * character set.
     * 
     * @param dataRequest
     * @param timeout
     * @return
     * @throws NoResponseException
     * @throws JMSException
     * @throws UnsupportedEncodingException
     */
    public String request(String dataRequest, long timeout)
        throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
    {
        // US-ASCII is a standard charset, so the getBytes call below does not fail on encoding;
        // non-ASCII characters become '?' bytes. A null dataRequest throws NullPointerException
        // before anything is sent.
        byte[] result, request;

        // convert String to byte array
        request = dataRequest.getBytes(ASCII_CHARSET);

        // make request in byte array format
        result = request(request, timeout);

        // convert byte array to String, and return
        return new String(result, ASCII_CHARSET);
    }
    
    /**
     * Convenience method that makes a request by converting input String to a byte array
     * and converting the response byte array back to a String, using the default timeout. 
     * 
     * The input String is converted to a byte array using the ASCII character set
     * and the response byte array is converted into a String using the same
     * character set.
     * 
     * @param dataRequest
     * @return
     * @throws NoResponseException
     * @throws JMSException
     * @throws UnsupportedEncodingException
     */
    public String request(String dataRequest)
        throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
    {
        // Delegates to the timed String version, so the same conversions apply.
        return request(dataRequest, DEFAULT_TIMEOUT);
    }
}
