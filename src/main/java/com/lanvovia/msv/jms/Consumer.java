package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Class enabling the retrieval of messages from a MQSeries queue.
 */
public class Consumer {

	/**
	 * The default wait in milliseconds for the no-argument receive methods.
	 */
	public static final long DEFAULT_TIMEOUT = 10000L;

	/**
	 * Set when the connection and session came from the caller. In that case cleanup leaves them
	 * open, and commit and rollback are refused.
	 */
	private boolean useClientReferences;
	private boolean transactional;

	private QueueConnection connection;
	private QueueSession session;
	private Queue receiveQueue;
	private QueueReceiver queueReceiver;

	/**
	 * Constructor for class, which retrieves all the required JMS information
	 * using LDAP.
	 *
	 * @param jndiProviderURL URL of the JMS Naming and Directory server
	 * @param initialContextName Name of initial ldap context
	 * @param queueFactoryName Name of queue factory
	 * @param queueName Name of queue to retrieve messages from
	 * @throws NamingException Unable to setup naming
	 * @throws JMSException Unable to setup session
	 */
	public Consumer(String jndiProviderURL, String initialContextName,
					String queueFactoryName, String queueName)
				throws NamingException,
					   JMSException {

		// Set up the session from LDAP info
		initializeSession(jndiProviderURL, initialContextName,
						  queueFactoryName, queueName, false);
	}

	/**
	 * Constructor for class, which retrieves all the required JMS information
	 * using LDAP.
	 *
	 * @param jndiProviderURL URL of the JMS Naming and Directory server
	 * @param initialContextName Name of initial ldap context
	 * @param queueFactoryName Name of queue factory
	 * @param queueName Name of queue to retrieve messages from
	 * @param transactional Represents whether this will be a transactional session
	 * @throws NamingException Unable to setup naming
	 * @throws JMSException Unable to setup session
	 */
	public Consumer(String jndiProviderURL, String initialContextName,
					String queueFactoryName, String queueName, boolean transactional)
				throws NamingException,
					   JMSException {

		// Set up the session from LDAP info
		initializeSession(jndiProviderURL, initialContextName,
						  queueFactoryName, queueName, transactional);
	}

	/**
	 * Constructor for class, which receives the JMS information as
	 * method parameters.
	 *
	 * @param connection Queue connection object
	 * @param session Queue session object
	 * @param receiveQueue Queue to receive messages from
	 * @throws JMSException Unable to setup session
	 */
	public Consumer(QueueConnection connection, QueueSession session, Queue receiveQueue)
				throws JMSException {

		// Use the client references to retrieve existing session stuff

		initializeSession(connection, session, receiveQueue);
	}

	/**
	 * Returns indicator of whether session used by this consumer is
	 * using transactions.
	 *
	 * @return true (for transactional session), false (for non-transactional)
	 */
	public boolean isTransactional() {

		return transactional;
	}

	/**
	 * Closes the consumer
	 */
	public void cleanup()
					throws JMSException {

		try {
			// The receiver is always closed, because every constructor path creates its own.
			queueReceiver.close();
		} finally {

			/* Only close the session info if we created it; otherwise
			 * the calling program owns the resources. They are closed
			 * even when the receiver's close failed.
			 */

			if (!useClientReferences) {
				session.close();
				connection.close();
			}
		}
	}

	/**
	 * Performs a commit for all the messages which have been received
	 * using this consumer
	 */
	public void commit()
					throws NotAllowedException,
						   JMSException {

		if (!transactional) {
			throw new NotAllowedException("Cannot commit for a non-transactional consumer.");
		}

		// With client references, transactional is always false, so the check above already
		// rejects the call before this one runs.
		if (useClientReferences) {
			throw new NotAllowedException("Cannot commit for consumer using client references.");
		}

		session.commit();
	}

	/**
	 * Performs a rollback for all the messages which have been received
	 * using this consumer
	 */
	public void rollback()
					throws NotAllowedException,
						   JMSException {

		if (!transactional) {
			throw new NotAllowedException("Cannot rollback for a non-transactional consumer.");
		}

		if (useClientReferences) {
			throw new NotAllowedException("Cannot rollback for consumer using client references.");
		}

		session.rollback();
	}

	private void initializeSession(String jndiProviderURL, String initialContextName,
							       String queueFactoryName, String queueName, boolean transactional)
						throws NamingException,
						       JMSException {

		// Get session ready
		this.useClientReferences = false;
		this.transactional = transactional;

		// Set up the environment for creating the initial context
		Hashtable<String, String> environment = new Hashtable<String, String>();

		// initialContextName is used as the JNDI context factory class name, not as a context
		// path.
		environment.put(Context.INITIAL_CONTEXT_FACTORY, initialContextName);
		environment.put(Context.PROVIDER_URL, jndiProviderURL);

		// Directory referrals raise a ReferralException instead of being followed.
		environment.put(Context.REFERRAL, "throw");

		// Create the initial context
		Context context = new InitialDirContext(environment);

		try {

			// Look up the queue connection factory using the JNDI name
			QueueConnectionFactory connectionFactory =
							(QueueConnectionFactory) context.lookup(queueFactoryName);

			// Create the Connection to MQSeries using the Connection Factory
			connection = connectionFactory.createQueueConnection();
			// The connection must be started before receive can deliver any messages.
			connection.start();

			// Create the Session to MQSeries using the Connection
			session = connection.createQueueSession(this.transactional, Session.AUTO_ACKNOWLEDGE );

			// Get the Queue to receive messages from using JNDI
			receiveQueue = (Queue) context.lookup(queueName);

			// Get the Queue Receiver...
			queueReceiver = session.createReceiver(receiveQueue);

		} catch (Exception e) {

			// Try to close any extant resources incase partial session establishment
			// was successful; a failed queue lookup or cast comes here too.

			if (queueReceiver != null) {
				// Close errors are ignored so that the original exception is the one rethrown.
				try {
					queueReceiver.close();
				} catch (Exception exception) {
					// Ignore error
				}
			}

			if (session != null) {
				try {
					session.close();
				} catch (Exception exception) {
					// Ignore error
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (Exception exception) {
					// Ignore error
				}
			}

			// Nothing built before the failure stays referenced once the constructor throws.
			connection = null;
			session = null;
			receiveQueue = null;
			queueReceiver = null;

			throw e;
		} finally {

			// ... and close the JNDI Context
			try{ context.close(); } catch(Exception e) {  }
		}
	}

	private void initializeSession(QueueConnection connection, QueueSession session, Queue receiveQueue)
						throws JMSException {

		useClientReferences = true;
		// A client-supplied session counts as non-transactional whatever its real mode, so commit
		// and rollback always throw.
		transactional = false;

		this.connection   = connection;
		this.session      = session;
		this.receiveQueue = receiveQueue;

		// Only this receiver belongs to the consumer; the connection and session stay with the
		// caller.
		queueReceiver = session.createReceiver(receiveQueue);
	}

	/**
	 * Retrieve a message from the receive queue during the timeout interval, throwing
	 * an exception if nothing is found.
	 *
	 * @param timeout Maximum amount of time (in milliseconds) to wait for a message
	 * @return Byte array containing message
	 * @throws NoResponseException No message found in queue
	 * @throws BadResponseException Invalid message type found in queue
	 * @throws JMSException Error retrieving message from queue
	 */
	public byte[] getMessage(long timeout)
					throws NoResponseException,
						   BadResponseException,
						   JMSException {

		// In JMS, a timeout of 0 waits indefinitely. A null result means the wait ended without a
		// message.
		Message message = queueReceiver.receive(timeout);

		if (message == null) {
			throw new NoResponseException("No message received after waiting " +
					timeout + " milliseconds.");
		}

		return extractPayload(message);
	}

	/**
	 * Retrieve a message from the receive queue, throwing an exception if
	 * the default timeout of 10 seconds expires and nothing is found.
	 *
	 * @return Byte array containing message
	 * @throws NoResponseException No message found in queue
	 * @throws BadResponseException Invalid message type found in queue
	 * @throws JMSException Error retrieving message from queue
	 */
	public byte[] getMessage()
					throws NoResponseException,
						   BadResponseException,
						   JMSException {

		return getMessage(DEFAULT_TIMEOUT);
	}

	/**
	 * Retrieve a message as a string from the receive queue during
	 * the timeout interval, throwing an exception if nothing is found.
	 *
	 * @param timeout Maximum amount of time (in milliseconds) to wait for a message
	 * @return String containing message
	 * @throws NoResponseException No message found in queue
	 * @throws BadResponseException Invalid message type found in queue
	 * @throws JMSException Error retrieving message from queue
	 */
	public String getMessageString(long timeout)
					throws NoResponseException,
						   BadResponseException,
						   JMSException {

		byte [] message = getMessage(timeout);
		// The message is decoded with the platform default charset.
		return new String(message);
	}

	/**
	 * Retrieve a message as a string from the receive queue,
	 * throwing an exception if the default timeout of 10 seconds expires
	 * and nothing is found.
	 *
	 * @return String containing message
	 * @throws NoResponseException No message found in queue
	 * @throws BadResponseException Invalid message type found in queue
	 * @throws JMSException Error retrieving message from queue
	 */
	public String getMessageString()
					throws NoResponseException,
						   BadResponseException,
						   JMSException {

		return getMessageString(DEFAULT_TIMEOUT);
	}

	/**
	 * Retrieves the message content in byte[] format.
	 *
	 * @param message Message to be processed
	 * @return Byte array containing message
	 * @throws BadResponseException Invalid message type found in queue
	 * @throws JMSException Error retrieving message from queue
	 */
	protected byte[] extractPayload(Message message)
					throws BadResponseException,
						   JMSException {

		// This method is protected, so subclasses can pass any message; a null message fails here
		// with a clear message.
		if (message == null) {
			throw new NullPointerException("message was null.");
		}

		if (message instanceof BytesMessage) {

			return Utilities.getBodyBytes((BytesMessage) message);

		} else if (message instanceof TextMessage) {

			try {
				TextMessage textMessage = (TextMessage) message;
				// Text is converted by writing it into a scratch message from this consumer's
				// session, so the session must still be open. The resulting bytes are whatever
				// Utilities.writeString produces.
				BytesMessage bytesMessage = session.createBytesMessage();
				Utilities.writeString(bytesMessage, textMessage.getText());
				return Utilities.getBodyBytes(bytesMessage);
			} catch (UnsupportedEncodingException e) {
				throw new BadResponseException("Unable to convert message to byte array: " + e);
			}

		} else {
			// Only bytes and text messages are handled; any other message type is rejected.
			throw new BadResponseException("Could not handle message class: " +
										   message.getClass().getName());
		}
	}
}
