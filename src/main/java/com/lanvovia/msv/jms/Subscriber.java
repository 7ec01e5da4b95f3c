package com.lanvovia.msv.jms;

import com.ibm.mq.jms.MQTopic;
import com.ibm.msg.client.wmq.WMQConstants;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Subscriber class.  This is an implementation of the subscribe part of the Publish/Subscribe
 * design pattern.  A subscriber listens for publications on a topic in the Java Message Service (JMS)
 * and can pull messages off the topic on which it is listening.
 *
 * This sample Subscriber is designed with the IBM WebSphere MQ JMS implementation.
 * Potentially, it could be used with any other JMS service.  The application using a subscriber for JMS must only
 * know the J2EE Connection Factory, the JNDI Context factory, and the name of the topic from which this Subscriber
 * will pull messages.
 */
public class Subscriber {


    /** A default time to wait when getMessage is called but no time or timeout is specified
     *  in milliseconds.
     */
    public static final long DEFAULT_TIMEOUT = 10000;

    // Member variables:

    /** Client references OK? */
    private boolean useClientReferences;

    /** The topic on which to subscribe. */
    private String topicName;

    /** The name used for this subscriber. */
    private String subscriberId;

    /** The flag to denote if this is a transactional (true) or non-transactional (false) subscriber.
     * Transactions must be committed or rolled back to effect receipt of messages pulled by a transactional
     * subscriber.  Messages are consumed by a non-transactional subscriber upon receipt.
     */
    private boolean transactional;

    /** The flag to denote if this is a durable or non-durable subscriber. */
    private boolean durable;

    /** The TopicConnection associated with this subscriber. */
    private TopicConnection connection;

    /** The authenticated TopicSession for this subscriber's connection to the JMS host. */
    private TopicSession session;

    /** The JMS TopicSubscriber for this class. */
    private TopicSubscriber subscriber;

    /**
     * Constructor for a Subscriber, given the parameters required to get access to a topic
     * from a JMS host.  This is an application managed connection.  This type of connection
     * is always non-transactional.
     *
     * @param jndiProviderURL   The URL for the JNDI provider, ie., "host:port/objectstore".
     * @param initialContextName The name specifying which JNDI (Java Naming and Directory Interface) InitialContext class to use,
     *                          usually something like "com.ibm.jndi.LDAPCtxFactory"
     * @param topicFactoryName The name of the JMS TopicConnectionFactory to use
     *                         to obtain JMS sessions from the specified JMS messaging host, typically something like "MY_FACTORY".
     * @param subscriberId      The name this subscriber will use.
     * @param topicName         The name of the topic to associate this subscriber with.
     *
     * @exception NamingException  Thrown if the specified queue host cannot be contacted, or
     *                             if the specified topic factory cannot be retrieved.
     * @exception JMSException     Thrown if authentication fails, or if any other JMS exception is thrown.
     */
    public Subscriber(String jndiProviderURL, String initialContextName,
                      String topicFactoryName, String subscriberId, String topicName)
            throws NamingException, JMSException {
        // Both flags are passed as false, so this constructor always yields a non-transactional,
        // non-durable subscriber. That subscriber owns the connection and session it creates, and
        // cleanup closes them.
        initializeSession(jndiProviderURL, initialContextName, topicFactoryName, subscriberId, topicName, false, false);
    }


    /**
     * Constructor for a Subscriber, given the parameters required to get access to a topic
     * from a JMS host.  This is an application managed connection.
     *
     * @param jndiProviderURL   The URL for the JNDI provider, ie., "host:port/objectstore"
     * @param initialContextName The name specifying which JNDI (Java Naming and Directory Interface)
     *                        InitialContext class to use, usually something like "com.ibm.jndi.LDAPCtxFactory"
     * @param topicFactoryName  The name of the JMS TopicConnectionFactory to use
     *                         to obtain JMS sessions from the specified JMS messaging host, typically something like "MY_FACTORY"
     * @param subscriberId      The name this subscriber will use.
     * @param topicName         The name of the topic to associate this subscriber with.
     * @param transactional     The flag to denote if this is a transactional (true) or not (false)
     *                          subscriber.
     * @param durable           The flag to denote if this is a durable (true) or not (false)
     *                          subscriber.
     *
     * @exception NamingException  Thrown if the specified queue host cannot be contacted, or
     *                             if the specified topic factory cannot be retrieved.
     * @exception JMSException     Thrown if authentication fails, or if any other JMS exception is thrown.
     *
     */
    public Subscriber(String jndiProviderURL, String initialContextName,
                      String topicFactoryName, String subscriberId, String topicName, boolean transactional, boolean durable)
            throws NamingException, JMSException {
        // The connection and session created here belong to this instance. Cleanup closes them,
        // and commit and rollback are allowed when transactional is true.
        initializeSession(jndiProviderURL, initialContextName, topicFactoryName, subscriberId, topicName, transactional, durable);
    }


    /**
     * Constructor for a subscriber.
     *
     * @param connection        The JMS TopicConnection to use.
     * @param session           The JMS TopicSession to use.
     * @param subscriberId Name to use for this subscriber.
     * @param topicName         The name of the topic associated with this subscriber.
     * @param durable           True if a durable subscriber; false if not durable.
     * @exception JMSException     Thrown if any other general JMS exception is thrown.
     */
    public Subscriber(TopicConnection connection, TopicSession session,
                      String subscriberId, String topicName, boolean durable)
            throws JMSException {
        // The caller keeps ownership of the connection and session, so cleanup leaves both open
        // and commit and rollback are refused. The supplied session's own transacted mode is not
        // inspected. This subscriber always reports itself as non-transactional.
        initializeSession(connection, session, subscriberId, topicName, durable);
    }


    /**
     * Get the name of the subscriber.
     *
     * @return The subscriber id.
     */
    public String getSubscriberId() {
        return subscriberId;
    }


    /**
     * Get the name of the topic associated with this subscriber.
     *
     * @return The topic name.
     */
    public String getTopicName() {
        return topicName;
    }

    /**
     * Return true if this subscriber is a transactional subscriber.
     *
     * @return True if a transactional subscriber.
     */
    public boolean isTransactional() {
        return transactional;
    }


    /**
     * Return true if this subscriber is a durable subscriber.
     *
     * @return True if a durable subscriber.
     */
    public boolean isDurable() {
        return durable;
    }


    /**
     * Clean up the subscriber instance by closing the underlying JMS subscriber, connection and session.
     * If this is a durable subscriber, the caller can indicate if the subscriber should be unsubscribed.
     * Unsubscribing a durable subscriber prevents the JMS implementation from queueing up messages for the
     * subscriber when the subscriber is disconnected.
     *
     * @param unsubscribe  A value of true means unsubscribe the subscriber if this is a durable subscriber.
     * @exception JMSException Thrown if any JMS exceptions are thrown when trying to clean up this subscriber.
     */
    public void cleanup(boolean unsubscribe) throws JMSException {

        try {
            // The consumer is closed before unsubscribing because JMS does not allow a durable
            // subscription to be deleted while a consumer on it is still active.
            subscriber.close();
            // The unsubscribe flag is ignored for non-durable subscribers. The name passed here is
            // the same subscriber id that createSubscriber used for the durable subscription.
            if (unsubscribe && durable) {
                session.unsubscribe(subscriberId);
            }
        } finally {
            // With caller-supplied references only the subscriber is released, and the caller
            // must close the session and connection. Otherwise the session is closed before the
            // connection that created it, even when a step above failed.
            if (!useClientReferences) {
                session.close();
                connection.close();
            }
        }

    }


    /**
     * Clean up the subscriber instance by closing the underlying JMS subscriber, connection and session.
     * If this is a durable subscriber, the subscriber is not unsubscribed.  To unsubscribe a durable subscriber,
     * call Subscriber.cleanup(true).
     *
     * @exception JMSException Thrown if any JMS exceptions are thrown when trying to clean up this subscriber.
     */
    public void cleanup() throws JMSException {
        // Passing false keeps a durable subscription alive, so the broker goes on storing messages
        // for this subscriber id while it is disconnected.
        cleanup(false);
    }


    /**
     * This method commits all work accomplished with the underlying session.  This is used only
     * when the Subscriber's boolean variable transactional is TRUE.
     *
     * @exception NotAllowedException  Attempt to use commit when a non-transactional subscriber was constructed.
     * @exception  JMSException  Any JMS exception.
     */
    public void commit()
            throws NotAllowedException, JMSException {
        // A non-transacted JMS session cannot be committed or rolled back, so that case is
        // rejected before the session is touched.
        if (!transactional) {
            throw new NotAllowedException("Cannot commit for a non-transactional subscriber.");
        } else if (useClientReferences) {
            throw new NotAllowedException("Cannot commit for subscriber using client references.");
        }

        // The commit covers every message received on the session since the last commit or
        // rollback. Only then do those messages count as consumed.
        session.commit();
    }


    /**
     * This method rolls back all work accomplished with the underlying session.  This is used only
     * when the Subscriber's boolean variable transactional is TRUE.
     *
     * @exception NotAllowedException  Attempt to use rollback when a non-transactional subscriber was constructed.
     * @exception  JMSException  Any JMS exception.
     */
    public void rollback()
            throws NotAllowedException, JMSException {
        if (!transactional) {
            throw new NotAllowedException("Cannot rollback for a non-transactional subscriber.");
        } else if (useClientReferences) {
            throw new NotAllowedException("Cannot rollback for subscriber using client references.");
        }
        // Under JMS rules, messages received since the last commit are recovered and delivered
        // again.
        session.rollback();
    }


    /**
     * Initialize a subscriber.
     * @param jndiProviderURL   The URL for the JNDI provider, ie., "host:port/objectstore"
     * @param initialContextName The name specifying which JNDI (Java Naming and Directory Interface)
     *                        InitialContext class to use, usually something like "com.ibm.jndi.LDAPCtxFactory"
     * @param topicFactoryName  The name of the JMS TopicConnectionFactory to use
     *                          to obtain JMS sessions from the specified JMS messaging host, typically something like "MY_FACTORY".
     * @param subscriberId      The name this subscriber will use.
     * @param topicName         The name of the topic to associate this subscriber with.
     * @param transactional     The flag to denote if this is a transactional (true) or not (false)
     *                          subscriber.
     * @param durable           The flag to denote if this is a durable (true) or not (false)
     *                          subscriber.
     * @exception NamingException  Thrown if the specified queue host cannot be contacted, or
     *                             if the specified topic factory cannot be retrieved.
     * @exception JMSException     Thrown if authentication fails, or if any other JMS exception is thrown.
     *
     */
    private void initializeSession(String jndiProviderURL, String initialContextName,
                                   String topicFactoryName, String subscriberId, String topicName, boolean transactional, boolean durable)
            throws NamingException, JMSException {

        // This marks the instance as owner of the connection and session it builds, which cleanup,
        // commit and rollback depend on.
        useClientReferences = false;
        this.subscriberId = subscriberId;
        this.topicName = topicName;
        this.transactional = transactional;
        this.durable = durable;


        // Set up the JNDI namespace hash.
        Hashtable environment = new Hashtable();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, initialContextName);
        environment.put(Context.PROVIDER_URL, jndiProviderURL);
        // The value "throw" makes the directory context raise a ReferralException instead of
        // silently following or ignoring a referral.
        environment.put(Context.REFERRAL, "throw");


        // Get a context based on the environment.
        InitialDirContext context = new InitialDirContext(environment);

        // Only JMSException triggers the cleanup below. A NamingException from the lookup or a
        // ClassCastException from the cast propagates before any connection exists. The JNDI
        // context is closed in every case, after the factory has been used.
        try {
            // Retrieve a connection factory from the application context.
            TopicConnectionFactory factory = (TopicConnectionFactory) context.lookup(topicFactoryName);

            connection = factory.createTopicConnection();
            // JMS requires the client ID to be set immediately after the connection is created,
            // before any other use. A durable subscription is identified by client ID plus
            // subscription name, and here the subscriber id fills both roles.
            connection.setClientID(this.subscriberId);
            // The connection must be started or receive never delivers a message. Starting it
            // here, before the subscriber exists, lets the first receive return data.
            connection.start();

            // When transacted is true, JMS ignores the acknowledge mode. AUTO_ACKNOWLEDGE applies
            // only to non-transactional subscribers.
            session = connection.createTopicSession(this.transactional, Session.AUTO_ACKNOWLEDGE);
            // createSubscriber reads topicName, durable and subscriberId from the fields, so they
            // must be assigned before this call.
            subscriber = createSubscriber();
        }
        catch (JMSException e) {
            // Resources are closed in reverse order of creation. Failures while closing are
            // swallowed so the original JMSException is the one rethrown.
            if (subscriber != null) {
                try {
                    subscriber.close();
                } catch (Exception ex) { /* Don't care.  We don't want to throw this one.*/ }
            }
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ex) { /* Don't care.  We don't want to throw this one.*/ }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) { /* Don't care.  We don't want to throw this one.*/ }
            }
            connection = null;
            session = null;
            subscriber = null;
            throw e;
        }
        finally {
            try {
                context.close();
            }
            catch (Exception e2) {
                // Don't care.
            }
        }
    }


    /**
     * Initialize a subscriber.
     *
     * @param connection        The JMS TopicConnection to use.
     * @param session           The JMS TopicSession to use.
     * @param subscriberId  Name to use for this subscriber.
     * @param topicName         The name of the topic associated with this subscriber.
     * @param durable           True if a durable subscriber; false if not durable.
     * @exception JMSException     Thrown if any general JMS exceptions are thrown.
     */
    private void initializeSession(TopicConnection connection, TopicSession session,
                                   String subscriberId, String topicName, boolean durable)
            throws JMSException {

        useClientReferences = true;
        this.subscriberId = subscriberId;
        this.topicName = topicName;
        // This is forced to false whatever mode the supplied session was created in, so commit and
        // rollback stay unavailable.
        this.transactional = false;
        this.durable = durable;

        this.connection = connection;
        this.session = session;
        // The connection is never started here, so the caller must start it for receive to return
        // messages. A durable subscriber also needs the caller's connection to already carry a
        // client ID.
        subscriber = this.createSubscriber();
    }


    /**
     * Create the JMS subscriber for this class instance.
     *
     * @exception JMSException  Thrown if any JMS exception is thrown.
     */
    private TopicSubscriber createSubscriber() throws JMSException {

        // Create the target destination topic using the session for the specified topic name.
        Topic topic = session.createTopic(topicName);

        // Set the broker version for MQ topics.
        if (topic instanceof MQTopic) {
            // Only WebSphere MQ topics get the broker version setting. Topics from other JMS
            // providers are used unchanged.
            MQTopic mqTopic = (MQTopic) topic;
            mqTopic.setBrokerVersion(WMQConstants.WMQ_BROKER_V2);
        }

        if (durable) {
            // The subscriber id is the durable subscription name. Reconnecting with the same
            // client ID and name resumes delivery of messages stored while disconnected.
            return session.createDurableSubscriber(topic, subscriberId);
        }
        // For a non-durable subscriber, messages published while no subscriber is active are not
        // kept.
        return session.createSubscriber(topic);
    }


    /**
     * Get a message from the subscriber's topic using the specified timeout value (in milliseconds) and return
     * it as a byte array.
     *
     * @param timeout  Time in milliseconds to wait for a subscribed message from the topic before timing out.
     *
     * @return A byte array containing the body of the received message.
     *
     * @exception NoResponseException  Thrown if the timeout expires before any messages can be pulled from the topic.
     * @exception BadResponseException  Thrown if the service does not respond with a valid byte array but also does not fail.  Received message class is unknown
     * @exception JMSException Thrown if any JMS exception is thrown.
     */
    public byte[] getMessage(long timeout)
            throws NoResponseException, BadResponseException, JMSException {

        // receive returns null when the timeout expires or the consumer is closed. A timeout of 0
        // waits with no limit. For example, 10000 waits up to ten seconds.
        Message message = subscriber.receive(timeout);
        if (message == null)
            throw new NoResponseException("No message received after waiting "
                    + timeout + " milliseconds.");

        // Under AUTO_ACKNOWLEDGE the message is acknowledged once receive returns. In a
        // transactional subscriber it is consumed only when commit is called.
        return extractPayload(message);

    }


    /**
     * Get a message from the subscriber's topic using a default timeout value (in milliseconds) and return
     * it as a byte array.  The timeout value is specified here DEFAULT_TIMEOUT.
     *
     * @return A byte array containing the body of the received message.
     *
     * @exception NoResponseException  Thrown if the timeout expires before any messages can be pulled from the topic.
     * @exception BadResponseException  Thrown if the service does not respond with a valid byte array but also does not fail.  Received message class is unknown
     * @exception JMSException Thrown if any JMS exception is thrown.
     */
    public byte[] getMessage()
            throws NoResponseException, BadResponseException, JMSException {
        return getMessage(DEFAULT_TIMEOUT);
    }


    /**
     * Get a message from the subscriber's topic using the specified timeout value (in milliseconds) and return
     * it as a String.  The String is generated by reading the message as a byte array with the getMessage method,
     * then creating a String from that byte array.
     *
     * @param timeout  Time in milliseconds to wait for a subscribed message from the topic before timing out.
     * @return A String generated from the pulled message.
     *
     * @exception NoResponseException  Thrown if the timeout expires before any messages can be pulled from the topic.
     * @exception BadResponseException  Thrown if the service does not respond with a valid byte array but also does not fail.  Received message class is unknown
     * @exception JMSException Thrown if any general JMS exceptions are thrown.
     */
    public String getMessageString(long timeout)
            throws NoResponseException, BadResponseException, JMSException {
        byte[] message = getMessage(timeout);
        // This decodes with the platform default charset. Bytes taken from a TextMessage were
        // produced with US-ASCII by extractPayload.
        return new String(message);
    }


    /**
     * Get a message from the subscriber's topic using a default timeout value (in milliseconds) and return
     * it as a String.  The timeout value is DEFAULT_TIMEOUT.  The String is generated by reading the
     * message as a byte array with the getMessage method, then creating a String from that byte array.
     *
     * @return A String generated from the pulled message.
     *
     * @exception NoResponseException  Thrown if the timeout expires before any messages can be pulled from the topic.
     * @exception BadResponseException  Thrown if the service does not respond with a valid byte array but also does not fail.  Received message class is unknown.
     * @exception JMSException Thrown if any JMS exception is thrown.
     */
    public String getMessageString()
            throws NoResponseException, BadResponseException, JMSException {
        return getMessageString(DEFAULT_TIMEOUT);
    }


    /**
     * Given a message, extract the body of the message and return it as a byte array.
     *
     * @param message  The message to process.
     * @return A byte array containing the body of the message.
     *
     * @exception BadResponseException  Thrown if the service does not respond with a valid byte array but also does not fail.  Received message class is unknown.
     * @exception JMSException Thrown if any JMS exceptions are thrown.
     */
    protected byte[] extractPayload(Message message)
            throws BadResponseException, JMSException {

        if (message == null) {
            throw new NullPointerException("message was null.");
        }

        if (message instanceof BytesMessage) {
            // getBodyBytes resets the message and returns the whole body, whatever position a
            // previous read left it at.
            return Utilities.getBodyBytes((BytesMessage) message);
        } else if (message instanceof TextMessage) {
            try {
                TextMessage textMessage = (TextMessage) message;
                // Text goes through a scratch BytesMessage from this subscriber's session, so both
                // branches return bytes the same way. Characters outside US-ASCII become '?', and
                // null text fails with NullPointerException in writeString.
                BytesMessage bytesMessage = session.createBytesMessage();
                Utilities.writeString(bytesMessage, textMessage.getText());

                // getBodyBytes resets the freshly written message, which switches it from
                // write-only to read-only mode at the first byte. Without that reset the message
                // could not be read.
                return Utilities.getBodyBytes(bytesMessage);
            } catch (UnsupportedEncodingException e) {
                throw new BadResponseException("Unable to convert message to byte array: " + e);
            }
        } else {
            // Map, Object, Stream and plain Message types are all rejected here.
            throw new BadResponseException("Could not handle message class: "
                    + message.getClass().getName());
        }
    }

}
