package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.naming.NamingException;

/**
 * UNIXRequestReply class, an implementation of the RequestReply class.  This class is specifically aimed at
 * the UNIX host of JMS applications, implementing the special handling needed for these
 * applications.
 */
public class UNIXRequestReply extends RequestReply {

    /**
     * Constructor for a RequestReply, given the parameters required to get access to a queue
     * from a JMS host.  This is an application managed connection.
     *
     * @param jndiProviderURL   The URL of the JNDI provider, ie., "host:port/objectstore"
     * @param initialContextName The name specifying which JNDI (Java Naming and Directory Interface)
     *                          InitialContext class to use, usually something like "com.ibm.jndi.LDAPCtxFactory".
     * @param queueFactoryName  The name of the JMS QueueConnectionFactory to use
     *                          to obtain JMS sessions from the specified JMS messaging host, typically something like "MY_FACTORY".
     * @param requestQueueName  The name of the queue for providing a request and receiving a reply.
     * @exception NamingException  Thrown if the specified queue host cannot be contacted, or
     *                             if the specified queue factory cannot be retrieved.
     * @exception JMSException     Thrown if authentication fails, or if any other JMS exception is thrown.
     */
    public UNIXRequestReply(String jndiProviderURL, String initialContextName,
                            String queueFactoryName, String requestQueueName)
            throws NamingException, JMSException {
        super(jndiProviderURL, initialContextName, queueFactoryName, requestQueueName);
    }


    /**
     * Constructor for a RequestReply, given the parameters required to get access to a queue
     * from a JMS host.  This is an application managed connection.
     *
     * @param jndiProviderURL   The URL of the JNDI provider, ie., "host:port/objectstore"
     * @param initialContextName The name specifying which JNDI (Java Naming and Directory Interface)
     *                          InitialContext class to use, usually something like "com.ibm.jndi.LDAPCtxFactory".
     * @param queueFactoryName  The name of the JMS QueueConnectionFactory to use
     *                          to obtain JMS sessions from the specified JMS messaging host, typically something like "MY_FACTORY".
     * @param requestQueueName  The name of the queue for providing a request.
     * @param replyQueueName    The name of the queue for receiving a reply.
     * @exception NamingException  Thrown if the specified queue host cannot be contacted, or
     *                             if the specified queue factory cannot be retrieved.
     * @exception JMSException     Thrown if authentication fails, or if any other JMS exception is thrown.
     */
    public UNIXRequestReply(String jndiProviderURL, String initialContextName,
                            String queueFactoryName, String requestQueueName, String replyQueueName)
            throws NamingException, JMSException {
        super(jndiProviderURL, initialContextName, queueFactoryName, requestQueueName, replyQueueName);
    }


    /**
     * Constructor for a RequestReply:
     *
     * @param connection        The JMS QueueConnection to use.
     * @param session           The JMS QueueSession to use.
     * @param requestQueue      The queue for providing a request.
     * @param replyQueue        The queue for receiving a reply.
     * @exception JMSException     Thrown if any general JMS exception is thrown.
     */
    public UNIXRequestReply(QueueConnection connection, QueueSession session,
                            Queue requestQueue, Queue replyQueue)
            throws JMSException {
        super(connection, session, requestQueue, replyQueue);
    }


    /**
     * Given a byte array with a request for a service, send the request to the appropriate queue and return
     * the expected response.  This is the UNIX queue-specific version of the request method
     * and it handles UNIX special processing on the request.  The reply is returned as a byte[].
     *
     * @param requestBytes  Byte array with the request to send.
     * @param timeout       Time to wait in milliseconds for a response once the request is made.
     * @return A byte array containing the response.
     *
     * @exception NoResponseException  Raised if no message received within the specified timeout value.
     * @exception BadResponseException  Raised if the service responds but the response is not valid.
     * @exception UnsupportedEncodingException  Raised if the encoding is not supported;
     * @exception JMSException Raised if any JMS exceptions are thrown.
     */
    public byte[] request(byte[] requestBytes, long timeout)
            throws UnsupportedEncodingException,
            NoResponseException, BadResponseException, JMSException {

        // UNIX specific code to prepend the length header.
        // Convert byte[] to a BytesMessage for use in the generalized request method.
        BytesMessage requestMessage = session.createBytesMessage();
        // The header declares the total frame length: payload plus the two shorts. For example, a
        // 20-byte request writes 24 as the first short. The cast wraps for payloads above 32763
        // bytes, so 32764 bytes gives 32768, which becomes -32768.
        short length = (short) (requestBytes.length + 4);  // Add room for length short and junk short.
        requestMessage.writeShort(length);
        // The second header short is always written as zero.
        requestMessage.writeShort((short) 0);
        requestMessage.writeBytes(requestBytes);

        // Pass the message to the generalizedRequest method.
        BytesMessage replyMessage = generalizedRequest(requestMessage, timeout);

        // Convert the BytesMessage response to a byte[]
        int replyLen = Utilities.getBodyLength(replyMessage);
        if (replyLen < 4) {
            throw new BadResponseException("Response was not valid IVR message; too short (only "
                    + replyLen + " bytes).");
        }
        // getBodyLength leaves the reply reset to its first byte. The reply is framed like the
        // request, so its length short and second short are read past, and a reply of the header
        // alone yields an empty array.
        replyMessage.readShort();
        replyMessage.readShort();
        byte[] replyBA = new byte[replyLen - 4];
        replyMessage.readBytes(replyBA);

        return replyBA;
    }


    /**
     * Given a byte[] with a request/command, send the request/command to the appropriate queue and return
     * the expected response.  This is the UNIX queue-specific version of the request method
     * and it handles UNIX special processing on the request. A timeout of 10000 milliseconds is used for the request.
     *
     * @param requestBytes  Byte[] with the request/command to send.
     * @return A byte[] containing the expected Message response.
     *
     * @exception NoResponseException  Raised if no message received within the specified timeout value.
     * @exception BadResponseException  Raised if the service responds but the response is not valid.
     * @exception UnsupportedEncodingException  Raised if the String encoding is not supported;
     * @exception JMSException Raised if any JMS exceptions are thrown.
     */
    public byte[] request(byte[] requestBytes)
            throws UnsupportedEncodingException,
            NoResponseException, BadResponseException, JMSException {
        return request(requestBytes, DEFAULT_TIMEOUT);
    }


    /**
     * Given a String with a request/command, send the request/command to the appropriate queue and return
     * the expected response as a String.  A byte array is constructed from the request
     * string in US-ASCII, then the request is sent using the method request(byte[], long).  The response is then
     * converted back to a String.  This is the UNIX queue-specific version of the request method
     * and it handles UNIX special processing on the request.
     *
     * @param requestString  String with the request/command to send.
     * @param timeout       Time to wait in milliseconds for a response once the request is made.
     * @return A String containing the response.
     *
     * @exception NoResponseException  Raised if no message received within the specified timeout value.
     * @exception BadResponseException  Raised if the service responds but the response is not valid.
     * @exception UnsupportedEncodingException  Raised if the String encoding is not supported;
     * @exception JMSException Raised if any JMS exceptions are thrown.
     */
    public String request(String requestString, long timeout)
            throws UnsupportedEncodingException,
            NoResponseException, BadResponseException, JMSException {
        // Characters outside US-ASCII are sent as '?'.
        byte[] requestBA = requestString.getBytes(ASCII_CHARSET);

        byte[] response = request(requestBA, timeout);

        // The reply is decoded in US-ASCII, as the request was encoded.
        return new String(response, ASCII_CHARSET);
    }


    /**
     * Given a String with a request/command, send the request/command to the appropriate queue and return
     * the expected response as a String.  A byte array is constructed from the request
     * string then the request is sent using the method request(byte[], long).  The response is then
     * converted back to a String.  This is the UNIX queue-specific version of the request method
     * and it handles UNIX special processing on the request.  Note that this String request is encoded in
     * US-ASCII.  A timeout of 10000 milliseconds is used for the wait for the response.
     *
     * @param requestString  String with the request/command to send.
     * @return A String containing the response.
     *
     * @exception NoResponseException  Raised if no message received within the specified timeout value.
     * @exception BadResponseException  Raised if the service responds but the response is not valid.
     * @exception UnsupportedEncodingException  Raised if the String encoding is not supported;
     * @exception JMSException Raised if any JMS exceptions are thrown.
     */
    public String request(String requestString)
            throws UnsupportedEncodingException,
            NoResponseException, BadResponseException, JMSException {
        return request(requestString, DEFAULT_TIMEOUT);
    }


}
