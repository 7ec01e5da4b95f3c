package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * This class operates as a JMS message producer.
 * It operates as a standalone; that is, there are no reply or acknowledgment
 * checks.
 */
public class Producer
{
	/**
	 * Every String payload is encoded with this charset before sending.
	 */
	private final static String ASCII_CHARSET = "US-ASCII";

	/**
	 * True when built from caller-supplied objects; then cleanup leaves the session and connection
	 * open and commit/rollback are refused.
	 */
	private boolean useClientReferences;
	/**
	 * Always false when useClientReferences is true.
	 */
	private boolean transactional;
	private QueueConnection connection;
	private QueueSession session;
	private Queue sendQueue;
	private QueueSender queueSender;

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
	public Producer(String jndiProviderURL, 
					String initialContextName, 
					String queueConnectionFactoryName, 
					String jmsQueueName)
		throws NamingException, JMSException
	{
		// Non-transactional, so each send is delivered without a commit.
		initializeSession(jndiProviderURL, 
						  initialContextName, 
						  queueConnectionFactoryName, 
						  jmsQueueName,
						  false);
	}

	/**
	 * Constructor
	 * 
	 * @param jndiProviderURL
	 * @param initialContextName
	 * @param queueConnectionFactoryName
	 * @param jmsQueueName
	 * @param transactional If true, explicit commit/rollbacks are required. If false, no rollback/commit is allowed after sending message.
	 * @throws NamingException
	 * @throws JMSException 
	 */
	public Producer(String jndiProviderURL, 
					String initialContextName, 
					String queueConnectionFactoryName, 
					String jmsQueueName,
					boolean transactional)
		throws NamingException, JMSException
	{
		initializeSession(jndiProviderURL, 
						  initialContextName, 
						  queueConnectionFactoryName, 
						  jmsQueueName,
						  transactional);
	}

	/**
	 * Constructor
	 * 
	 * @param connection
	 * @param session
	 * @param sendQueue
	 * @throws JMSException
	 */
	public Producer(QueueConnection connection, QueueSession session, Queue sendQueue)
		throws JMSException
	{
		// Always non-transactional; the caller commits its own session if that session is
		// transacted.
		initializeSession(connection, session, sendQueue);
	}

	/**
	 * Accessor to determine if this is using explicit commits/rollbacks or not.
	 * 
	 * @return True implies that explicit commit/rollback is required.
	 */
	public boolean isTransactional()
	{
		return transactional;
	}

	/**
	 * Cleans up the resources used for interacting with the message queue.
	 * 
	 * @throws JMSException
	 */
	public void cleanup() throws JMSException
	{
		try
		{
			// close the sender
			queueSender.close();
		}
		finally
		{
			// close session and connection only if we own the lifecycles of these
			if (useClientReferences == false)
			{
				// The sender is closed first; if that close throws, the session and connection
				// are closed all the same.
				session.close();
				connection.close();
			}
		}
	}

	/**
	 * Accessor method to commit transaction.
	 * 
	 * @throws NotAllowedException Thrown if called for a non-transactional producer or a producer using client references (producer itself is not responsible for commit/rollback).
	 * @throws JMSException
	 */
	public void commit() throws NotAllowedException, JMSException
	{
		// The non-transactional check runs first, so its message wins when both conditions hold.
		if (transactional == false)
		{
			throw new NotAllowedException("Cannot commit for a non-transactional producer.");
		}
		if (useClientReferences == true)
		{
			throw new NotAllowedException("Cannot commit for producer using client references.");
		}
		// In a transacted session, sent messages are delivered only after this commit.
		session.commit();
	}

	/**
	 * Accessor method to rollback transaction.
	 * 
	 * @throws NotAllowedException Thrown if called for a non-transactional producer or a producer using client references (producer itself is not responsible for commit/rollback).
	 * @throws JMSException
	 */
	public void rollback() throws NotAllowedException, JMSException
	{
		if (transactional == false)
		{
			throw new NotAllowedException("Cannot rollback for a non-transactional producer.");
		}
		if (useClientReferences == true)
		{
			throw new NotAllowedException("Cannot rollback for producer using client references.");
		}
		// Discards every message sent since the last commit or rollback.
		session.rollback();
	}

	/**
	 * This initializes all of the necessary jms components for this class.
	 * 
	 * @param jndiProviderURL
	 * @param initialContextName
	 * @param queueConnectionFactoryName
	 * @param jmsQueueName
	 * @param transactional If true, explicit commit/rollback is required.
	 * @throws NamingException
	 * @throws JMSException
	 */
	private void initializeSession(String jndiProviderURL, 
								   String initialContextName, 
								   String queueConnectionFactoryName, 
								   String jmsQueueName,
								   boolean transactional)
		throws NamingException, JMSException
	{ 
		// The ownership flags are set before any lookup, so they hold even if setup fails.
		useClientReferences = false;
		this.transactional = transactional;
		Hashtable<String,String> jndiNamingProperties = new java.util.Hashtable<String,String>();
		jndiNamingProperties.put(Context.INITIAL_CONTEXT_FACTORY, initialContextName);
		jndiNamingProperties.put(Context.PROVIDER_URL, jndiProviderURL);
		// A JNDI referral raises an exception instead of being followed.
		jndiNamingProperties.put(Context.REFERRAL, "throw");

		Context jndiContext = new InitialDirContext(jndiNamingProperties);

		try
		{
			QueueConnectionFactory queueConnectionFactory;
			queueConnectionFactory = (QueueConnectionFactory)
			                         jndiContext.lookup(queueConnectionFactoryName);

			connection = queueConnectionFactory.createQueueConnection();

			connection.start();

			// When transacted is true the acknowledge mode is ignored by JMS.
			session = connection.createQueueSession(this.transactional,
			                                        Session.AUTO_ACKNOWLEDGE);

			sendQueue = (Queue) jndiContext.lookup(jmsQueueName);

			queueSender = session.createSender(sendQueue);
		}
		catch (Exception e)
		{
			// clean up resources, also after a failed queue lookup or cast
			if (queueSender != null)
			{
				// Closed in reverse order of creation, each in its own try so one failed close
				// does not skip the rest.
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
			sendQueue = null;
			queueSender = null;

			throw e;
		}
		finally
		{
			// The JNDI context is needed only for the lookups; it is closed on both paths, and the
			// JMS objects stay usable.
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
	 * @throws JMSException
	 */
	private void initializeSession(QueueConnection connection, 
								   QueueSession session, 
								   Queue sendQueue)
		throws JMSException
	{
		// Caller owns connection and session; only the sender created below is closed by cleanup.
		useClientReferences = true;
		this.connection = connection;
		this.session = session;
		this.sendQueue = sendQueue;
		queueSender = this.session.createSender(this.sendQueue);
		// Forced false so commit and rollback always throw in this mode.
		transactional = false;
	}

	/**
	 * Sends a message onto a queue at the default priority.
	 * 
	 * @param payload
	 * @throws UnsupportedEncodingException
	 * @throws JMSException 
	 */
	public void putMessage(byte[] payload)
		throws UnsupportedEncodingException, JMSException
	{
		// The sender's default priority is used, since this class never changes it.
		BytesMessage messageOut = encapsulatePayload(payload, session);

		// send the message to the default queue
		queueSender.send(messageOut);
	}

	/**
	 * Sends a message onto a queue at specified priority
	 * 
	 * @param payload
	 * @param priority
	 * @throws UnsupportedEncodingException
	 * @throws JMSException 
	 */
	public void putMessage(byte[] payload, int priority)
		throws UnsupportedEncodingException, JMSException
	{
		// Unlike Publisher, this class does not range-check the priority.
		BytesMessage messageOut = encapsulatePayload(payload, session);

		// send the message to the default queue at the given priority; send() would stamp the
		// sender's own priority over one set on the message
		queueSender.send(messageOut, queueSender.getDeliveryMode(), priority, queueSender.getTimeToLive());
	}

	/**
	 * This version uses the default priority
	 * 
	 * @param payload
	 * @throws UnsupportedEncodingException
	 * @throws JMSException 
	 */
	public void putMessage(String payload)
		throws UnsupportedEncodingException, JMSException
	{
		// convert String to byte array using the supplied ascii character set.
		byte[] payloadBytes = payload.getBytes(ASCII_CHARSET);

		// Characters outside US-ASCII become '?' bytes; a null payload throws
		// NullPointerException.
		putMessage(payloadBytes);
	}

	/**
	 * This version modifies the priority to its specified value.
	 * 
	 * @param payload
	 * @param priority
	 * @throws UnsupportedEncodingException
	 * @throws JMSException 
	 */
	public void putMessage(String payload, int priority)
		throws UnsupportedEncodingException, JMSException
	{
		// convert String to byte array using the supplied ascii character set.
		byte[] payloadBytes = payload.getBytes(ASCII_CHARSET);

		putMessage(payloadBytes, priority);
	}

	/**
	 * This encapsulates the payload within a BytesMessage.
	 * 
	 * @param payload
	 * @param session
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws JMSException 
	 */
	protected BytesMessage encapsulatePayload(byte[] payload, Session session)
		throws UnsupportedEncodingException, JMSException
	{
		// Overridable so subclasses can add framing; an empty payload gives an empty body.
		BytesMessage messageOut = session.createBytesMessage();
		// write out data into message
		messageOut.writeBytes(payload);

		return messageOut;
	}
}
