package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Sends a BytesMessage with JMSReplyTo set and waits for one reply, on either a temporary or a
 * shared reply queue.
 */
public class RequestReply
{
	protected final static String ASCII_CHARSET = "US-ASCII";
	/**
	 * Milliseconds, so the default wait is 10 seconds.
	 */
	protected final static long DEFAULT_TIMEOUT = 10000L;

	/**
	 * True: a new temporary reply queue per request. False: the shared replyQueue and
	 * queueReceiver are reused.
	 */
	protected boolean useTemporaryQueues;
	protected boolean useClientReferences;
	protected QueueConnection connection;
	protected QueueSession session;
	protected Queue requestQueue;
	protected QueueSender queueSender;
	protected Queue replyQueue;
	/**
	 * Null in temporary-queue mode; each request makes its own receiver.
	 */
	protected QueueReceiver queueReceiver;
	/**
	 * JMSMessageID of the last request sent; a reply on the shared reply queue carries it as its
	 * JMSCorrelationID.
	 */
	private String requestMessageId;

	/**
	 * Constructor 
	 * 
	 * This uses a temporary reply queue when making a request.
	 * 
	 * @param jndiProviderURL
	 * @param initialContextName
	 * @param queueConnectionFactoryName
	 * @param jmsQueueName
	 * @throws NamingException
	 * @throws JMSException
	 */
	public RequestReply(String jndiProviderURL, 
						String initialContextName, 
						String queueConnectionFactoryName, 
						String jmsQueueName)
		throws NamingException, JMSException
	{
		// A null reply queue name selects temporary reply queues.
		initializeSession(jndiProviderURL, 
						  initialContextName, 
						  queueConnectionFactoryName, 
						  jmsQueueName,
						  null);
	}

	/**
	 * Constructor 
	 * 
	 * This uses a common reply queue everytime a request is made.
	 * 
	 * @param jndiProviderURL
	 * @param initialContextName
	 * @param queueConnectionFactoryName
	 * @param jmsSendQueueName
	 * @param jmsReceiveQueueName If null, then a temporary reply queue is used.
	 * @throws NamingException
	 * @throws JMSException
	 */
	public RequestReply(String jndiProviderURL, 
						String initialContextName, 
						String queueConnectionFactoryName, 
						String jmsSendQueueName,
						String jmsReceiveQueueName)
		throws NamingException, JMSException
	{
		// A null jmsReceiveQueueName selects temporary reply queues.
		initializeSession(jndiProviderURL, 
						  initialContextName, 
						  queueConnectionFactoryName, 
						  jmsSendQueueName,
						  jmsReceiveQueueName);
	}

	/**
	 * Constructor.
	 * 
	 * This allows client to create the JMS objects themselves, and then this
	 * class uses those references.  It is up to the client to manage the lifecycles
	 * of the objects it passes into this constructor, unless this class creates
	 * these objects on behalf of the caller.
	 * 
	 * This uses a common reply queue everytime a request is made.
	 * 
	 * @param connection
	 * @param session
	 * @param sendQueue
	 * @param replyQueue
	 * @throws JMSException
	 */
	public RequestReply(QueueConnection connection, 
	                    QueueSession session, 
	                    Queue sendQueue, 
	                    Queue replyQueue)
		throws JMSException
	{
		// Always uses the supplied reply queue; no temporary queues are created.
		initializeSession(connection, session, sendQueue, replyQueue);
	}

	/**
	 * Cleanup resources used for interacting with the message queue.
	 * 
	 * @throws JMSException
	 */
	public void cleanup() throws JMSException
	{
		try
		{
			// close the sender, and the shared reply receiver, which we created on the caller's
			// session too
			queueSender.close();
			// In temporary-queue mode queueReceiver is null, so the guard also avoids a
			// NullPointerException.
			if (useTemporaryQueues == false)
			{
				queueReceiver.close();
			}
		}
		finally
		{
			// close session and connection only if we own the lifecycles of these, even when a
			// close above failed
			if (useClientReferences == false)
			{
				// Skipped for client references because the caller owns these objects.
				session.close();
				connection.close();
			}
		}
	}

	/**
	 * This initializes all of the necessary jms components for this class.
	 * 
	 * @param jndiProviderURL
	 * @param initialContextName
	 * @param queueConnectionFactoryName
	 * @param jmsSendQueueName
	 * @param jmsReceiveQueueName If NULL, a temporary reply queue is used.
	 * @throws NamingException
	 * @throws JMSException
	 */
	private void initializeSession(String jndiProviderURL, 
								   String initialContextName, 
								   String queueConnectionFactoryName, 
								   String jmsSendQueueName,
								   String jmsReceiveQueueName)
		throws NamingException, JMSException
	{ 
		// Temporary queues are the default until a reply queue name is found.
		useClientReferences = false;
		useTemporaryQueues = true;
		Hashtable<String,String> jndiNamingProperties = new java.util.Hashtable<String,String>();
		jndiNamingProperties.put(Context.INITIAL_CONTEXT_FACTORY, initialContextName);
		jndiNamingProperties.put(Context.PROVIDER_URL, jndiProviderURL);
		jndiNamingProperties.put(Context.REFERRAL, "throw");

		Context jndiContext = new InitialDirContext(jndiNamingProperties);

		try
		{
			// create and obtain connection to use
			QueueConnectionFactory queueConnectionFactory;
			queueConnectionFactory = (QueueConnectionFactory)
			                         jndiContext.lookup(queueConnectionFactoryName);
			connection = queueConnectionFactory.createQueueConnection();

			// A connection must be started before its receivers get messages. The session below is
			// non-transacted, so a sent request goes out at once instead of waiting for a commit.
			connection.start();

			// create session to use with queue connection
			session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

			// look up request queue
			requestQueue = (Queue) jndiContext.lookup(jmsSendQueueName);

			// create sender to use connector queue
			queueSender = session.createSender(requestQueue);

			// if specified, a common reply queue will be used for all requests made for this receiver
			if (jmsReceiveQueueName != null)
			{
				// Cleared only when a reply queue name is given.
				useTemporaryQueues = false;

				// look up reply queue
				replyQueue = (Queue) jndiContext.lookup(jmsReceiveQueueName);

				// create receiver for the reply queue
				queueReceiver = session.createReceiver(replyQueue);
			}
		}
		catch (Exception e)
		{
			// clean up resources, also after a failed queue lookup or cast
			if (queueReceiver != null)
			{
				// Closed in reverse order of creation, each in its own try so one failed close
				// does not skip the rest.
				try { queueReceiver.close(); } catch (Exception e2) {}
			}
			if (queueSender != null)
			{
				try { queueSender.close(); } catch (Exception e2) {}
			}
			if (session != null)
			{
				try { session.close(); } catch (Exception e2) {}
			}
			if (connection != null)
			{
				try { connection.close(); } catch (Exception e2) {}
			}
			// Fields are nulled so no half-built references survive; the original exception is
			// rethrown below.
			connection = null;
			session = null;
			requestQueue = null;
			queueSender = null;
			replyQueue = null;
			queueReceiver = null;

			throw e;
		}
		finally
		{
			// The JNDI context is only needed for the lookups; it is closed on both paths.
			try { jndiContext.close(); } catch (Exception e) {}
		}
	}

	/**
	 * This initializes all of the necessary jms components for this class
	 * with already established object references.  After this completes,
	 * no Naming provider connection is used.
	 * 
	 * @param connection
	 * @param session
	 * @param sendQueue
	 * @param replyQueue
	 * @throws JMSException
	 */
	private void initializeSession(QueueConnection connection, 
								   QueueSession  session, 
								   Queue sendQueue, 
								   Queue replyQueue)
		throws JMSException
	{
		useClientReferences = true;
		// Client references always use the supplied reply queue.
		useTemporaryQueues = false;

		// The caller keeps ownership; cleanup leaves this connection and session open.
		this.connection = connection;
		this.session = session;

		// use supplied request queue
		requestQueue = sendQueue;

		// create sender to use connector queue
		queueSender = this.session.createSender(requestQueue);

		// use supplied reply queue
		this.replyQueue = replyQueue;

		// create receiver for the reply queue
		queueReceiver = this.session.createReceiver(this.replyQueue);
	}

	/**
	 * This routes requests using either the temporary queue or shared queue depending
	 * on how this class was constructed.  The shared queue is ONLY used if its name 
	 * was specified on the constructor or client references were supplied.  If this
	 * was a dynamic located/deleted queue, null was used when specifying the queue name.
	 * 
	 * @param dataRequest
	 * @param timeout
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoResponseException
	 * @throws JMSException
	 */
	protected BytesMessage generalizedRequest(BytesMessage dataRequest, 
	                                          long timeout)
		throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
	{
		BytesMessage data;

		// Fixed at construction; no later call changes this mode.
		if (useTemporaryQueues == true)
		{
			// use a temporary queue to communicate with receiver
			data = requestUsingTempQueue(dataRequest, timeout);
		}
		else
		{
			// use the single reply queue specified when receiver was constructed
			data = requestUsingSpecificQueue(dataRequest, timeout);
		}

		return data;
	}

	/**
	 * This provides request/reply functionality using a queue specified
	 * when this instance was created.
	 * 
	 * @param dataRequest
	 * @param timeout
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoResponseException
	 * @throws JMSException
	 */
	private BytesMessage requestUsingSpecificQueue(BytesMessage dataRequest, 
	                                               long timeout)
		throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
	{
		// Replies are matched to the request by correlation ID in receiveResponse.
		return makeRequest(dataRequest, timeout, queueSender, queueReceiver, replyQueue);
	}

	/**
	 * This provides request/reply functionality using a temporary reply queue.
	 * The temporary queue and its receiver are closed and deleted upon
	 * completion of this request.
	 * 
	 * @param dataRequest
	 * @param timeout
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoResponseException
	 * @throws JMSException
	 */
	private BytesMessage requestUsingTempQueue(BytesMessage dataRequest, 
	                                           long timeout)
		throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
	{
		BytesMessage data = null;
		TemporaryQueue temporaryQueue = null;
		QueueReceiver tempQueueReceiver = null;

		// A new queue per request means only replies to this request can arrive on it.
		try
		{
			// create temporary reply queue
			temporaryQueue = session.createTemporaryQueue();

			// create receiver for this TEMPORARY queue
			tempQueueReceiver = session.createReceiver(temporaryQueue);

			// make request/reply based on supplied (and new) components
			data = makeRequest(dataRequest, timeout, queueSender, tempQueueReceiver, temporaryQueue);
		}
		finally
		{
			// clean up temporary queue and receiver resources
			if (tempQueueReceiver != null)
			{
				// The receiver is closed before the delete because JMS refuses to delete a
				// temporary queue that still has consumers.
				tempQueueReceiver.close();
			}
			// If close or delete throws here, that exception replaces any thrown by makeRequest.
			if (temporaryQueue != null)
			{
				temporaryQueue.delete();
			}
		} 

		return data;
	}

	/**
	 * Proxies the request based on the provided parameters.
	 * 
	 * @param dataRequest
	 * @param timeout
	 * @param queueSender
	 * @param queueReceiver
	 * @param replyQueue
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoResponseException
	 * @throws JMSException
	 */
	private BytesMessage makeRequest(BytesMessage dataRequest, 
	                                 long timeout, 
	                                 QueueSender queueSender, 
	                                 QueueReceiver queueReceiver, 
	                                 Destination replyQueue)
		throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
	{
		// The request is sent with JMSReplyTo set to replyQueue, then the reply is awaited on
		// queueReceiver, which must listen on that same queue.
		BytesMessage dataResponse;

		// Send the encapsulated dataRequest
		sendMessage(dataRequest, queueSender, replyQueue);

		// Listen for a response for timeout milliseconds
		dataResponse = receiveResponse(queueReceiver, timeout);

		return dataResponse;
	}

	/**
	 * Sends the given message to the given queue, with the given reply queue
	 * specified in the JMSReplyTo field of the message. 
	 * 
	 * @param dataRequest
	 * @param queueSender
	 * @param replyQueue
	 * @throws UnsupportedEncodingException
	 * @throws NoResponseException
	 * @throws JMSException
	 */
	protected void sendMessage(BytesMessage dataRequest, 
	                           QueueSender queueSender, 
	                           Destination replyQueue)
		throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
	{
		// tell other side how to contact us
		dataRequest.setJMSReplyTo(replyQueue);

		// send to the request queue
		queueSender.send(dataRequest);            
		requestMessageId = dataRequest.getJMSMessageID();
	}

	/**
	 * Waits for a response on the given queueReceiver for a given amount of
	 * time specified with the timeout parameter (measured in milliseconds).
	 * If no message response is received after the timeout period has expired,
	 * a NoResponseException is thrown.
	 * 
	 * On the shared reply queue, a message whose JMSCorrelationID is not the
	 * JMSMessageID of the last request sent is skipped.
	 * 
	 * If the response is a BytesMessage, it is returned as is.
	 * 
	 * If the response is a TextMessage, its text is written into a new
	 * BytesMessage which is returned.
	 * 
	 * Any other message type causes a BadResponseException.
	 * 
	 * @param queueReceiver
	 * @param timeout
	 * @return the response as a BytesMessage
	 * @throws NoResponseException
	 * @throws JMSException
	 * @throws UnsupportedEncodingException
	 */
	protected BytesMessage receiveResponse(QueueReceiver queueReceiver, 
	                                       long timeout)
		throws UnsupportedEncodingException, NoResponseException, BadResponseException, JMSException
	{
		BytesMessage dataResponse;

		// wait for next message or timeout (milliseconds)
		Message message = queueReceiver.receive(timeout);

		// On the shared reply queue, a late reply to an earlier request that timed out is skipped,
		// and the wait starts again.
		while ((message != null) && (useTemporaryQueues == false)
		       && !requestMessageId.equals(message.getJMSCorrelationID()))
		{
			message = queueReceiver.receive(timeout);
		}

		// receive returns null when the timeout expires; a timeout of 0 waits with no limit.
		if (message == null)
		{
			throw new NoResponseException("No reply received after waiting " + timeout + " milliseconds.");
		}

		// BytesMessage is checked first and returned unchanged.
		if (message instanceof BytesMessage)
		{
            dataResponse = (BytesMessage) message;
		}
		else if (message instanceof TextMessage)
		{
            // Convert to BytesMessage response
            TextMessage textMessage = (TextMessage) message;

            dataResponse = session.createBytesMessage();
            // The new message is created on this class's session, not the one that delivered the
            // reply.
            Utilities.writeString(dataResponse, textMessage.getText());
		}
		else
		{
			// Message types other than bytes or text are rejected, not converted.
			throw new BadResponseException("Could not handle response class: "+ message.getClass().getName());
		}

		return dataResponse;
	}
}
