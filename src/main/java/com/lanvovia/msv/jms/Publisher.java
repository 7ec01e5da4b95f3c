package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * One unidentified publisher serves every topic; the topic name is resolved on each publish.
 */
public class Publisher
{
    /**
     * Every String payload is encoded with this charset before publishing.
     */
    private final static String ASCII_CHARSET = "US-ASCII";

    // Default priority value
    public final static int DEFAULT_PRIORITY = 5;

    // Default expiration
    public final static int DEFAULT_EXPIRE_MS = -1;

    /**
     * True when built from caller-supplied objects; cleanup then closes only the publisher.
     */
    private boolean useClientReferences;
    /**
     * Always false when useClientReferences is true.
     */
    private boolean transactional;
    private boolean persistent;
    /**
     * Passed as the time-to-live on every publish; changes apply to later publishes only.
     */
    private long expireMs;
    /**
     * Used by the publish overloads that take no priority; every setter validates it, so it stays
     * within 0-9.
     */
    private int priority;
    private TopicConnection connection;
    private TopicSession session;
    private TopicPublisher publisher;

    /**
     * Constructor
     * 
     * This initializes a publisher with default non-transactional behavior, non-persistent
     * delivery mode, DEFAULT_EXPIRE_MS expiration, and priority level of 5.
     * 
     * @param jndiProviderURL
     * @param initialContextName
     * @param topicConnectionFactoryName
     * @throws NamingException
     * @throws JMSException 
     */
    public Publisher(String jndiProviderURL,
                     String initialContextName, 
                     String topicConnectionFactoryName)
        throws NamingException, JMSException
    {
        // Defaults: non-transactional, non-persistent, DEFAULT_EXPIRE_MS and DEFAULT_PRIORITY.
        initializeSession(jndiProviderURL, 
                          initialContextName, 
                          topicConnectionFactoryName, 
                          false, 
                          false,
                          DEFAULT_EXPIRE_MS,
                          DEFAULT_PRIORITY);
    }

    /**
     * Constructor
     * 
     * @param jndiProviderURL
     * @param initialContextName
     * @param topicConnectionFactoryName
     * @param transactional
     * @param persistent
     * @param expireMs Units are in milliseconds.
     * @param priority Must be in the range 0-9.
     * @throws NamingException
     * @throws JMSException 
     */
    public Publisher(String jndiProviderURL, 
                    String initialContextName, 
                    String topicConnectionFactoryName, 
                    boolean transactional,
                    boolean persistent,
                    long expireMs,
                    int priority)
        throws NamingException, JMSException
    {
        // An out-of-range priority throws before any JNDI or JMS work is done.
        initializeSession(jndiProviderURL, 
                          initialContextName, 
                          topicConnectionFactoryName, 
                          transactional,
                          persistent,
                          expireMs,
                          priority);
    }

    /**
     * Constructor
     * 
     * @param connection
     * @param session
     * @param persistent
     * @param expireMs
     * @param priority
     * @throws JMSException
     */
    public Publisher(TopicConnection connection, 
                     TopicSession session, 
                     boolean persistent,
                     long expireMs,
                     int priority)
        throws JMSException
    {
        // Always non-transactional; the caller controls its own session's transactions.
        initializeSession(connection, session, persistent, expireMs, priority);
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
     * Indicates whether this publisher is publishing using persistent
     * delivery mode or not.
     * 
     * @return true if using persistent delivery mode
     */
    public boolean usesPersistentDelivery()
    {
        return persistent;
    }

    /**
     * Accessor to see how long the message will last before being
     * possibly removed (in milliseconds).
     * 
     * @return the expiration value used when publishing
     */
    public long getExpireMs()
    {
        return expireMs;
    }

    /**
     * Accessor method to set the time to live value for a published message.
     * 
     * @param expireMs
     */
    public void setExpireMs(long expireMs)
    {
        this.expireMs = expireMs;
    }

    /**
     * Accessor method
     * 
     * @return
     */
    public long getPriority()
    {
        // Returns the stored default priority, not the priority of the last publish.
        return priority;
    }

    /**
     * Accessor method
     * 
     * @param priority
     * @throws JMSException 
     */
    public void setPriority(int priority)
        throws JMSException
    {
        // Validated before assignment, so a rejected value leaves the current priority unchanged.
        validatePriority(priority);
        this.priority = priority;
    }

    /**
     * Cleans up the resources used for interacting with the message queue.
     * 
     * @throws JMSException
     */
    public void cleanup()
        throws JMSException
    {
        try
        {
            // Close publisher
            publisher.close();
        }
        finally
        {
            // close session and connection only if we own the lifecycles of these
            if (useClientReferences == false)
            {
                // The publisher is closed first; if that close throws, the session and
                // connection are closed all the same.
                session.close();
                connection.close();
            }
        }
    }

    /**
     * Accessor method to commit transaction.
     * 
     * @throws NotAllowedException Thrown if this is a non-transactional publisher or a publisher using client references.
     * @throws JMSException
     */
    public void commit()
        throws NotAllowedException, JMSException
    {
        // The non-transactional check runs first, so its message wins when both conditions hold.
        if (transactional == false)
        {
            throw new NotAllowedException("Cannot commit for a non-transactional publisher.");
        }
        if (useClientReferences == true)
        {
            throw new NotAllowedException("Cannot commit for publisher using client references.");
        }
        // In a transacted session, published messages are delivered only after this commit.
        session.commit();
    }

    /**
     * Accessor method to rollback transaction.
     * 
     * @throws NotAllowedException Thrown if this is a non-transactional publisher or a publisher using client references.
     * @throws JMSException
     */
    public void rollback()
        throws NotAllowedException, JMSException
    {
        if (transactional == false)
        {
            throw new NotAllowedException("Cannot rollback for a non-transactional publisher.");
        }
        if (useClientReferences == true)
        {
            throw new NotAllowedException("Cannot rollback for publisher using client references.");
        }
        // Discards every message published since the last commit or rollback.
        session.rollback();
    }

    /**
     * This initializes all of the necessary jms components for this class.
     * 
     * @param jndiProviderURL
     * @param initialContextName
     * @param topicConnectionFactoryName
     * @param transactional If true, explicit commit/rollback is required.
     * @param persistent
     * @param expireMs
     * @param priority
     * @throws NamingException
     * @throws JMSException
     */
    private void initializeSession(String jndiProviderURL, 
                                   String initialContextName, 
                                   String topicConnectionFactoryName, 
                                   boolean transactional,
                                   boolean persistent,
                                   long expireMs,
                                   int priority)
        throws NamingException, JMSException
    { 
        // Checked before any field is set or the connection opened, so a bad priority leaves
        // nothing to clean up.
        validatePriority(priority);
        useClientReferences = false;
        this.transactional = transactional;
        this.persistent = persistent;
        this.expireMs = expireMs;
        this.priority = priority;

        Hashtable<String,String> jndiNamingProperties = new java.util.Hashtable<String,String>();
        jndiNamingProperties.put(Context.INITIAL_CONTEXT_FACTORY, initialContextName);
        jndiNamingProperties.put(Context.PROVIDER_URL, jndiProviderURL);
        // A JNDI referral raises an exception instead of being followed.
        jndiNamingProperties.put(Context.REFERRAL, "throw");

        Context jndiContext = new InitialDirContext(jndiNamingProperties);

        try
        {
            TopicConnectionFactory topicConnectionFactory;
            topicConnectionFactory = (TopicConnectionFactory) jndiContext.lookup(topicConnectionFactoryName);

            connection = topicConnectionFactory.createTopicConnection();

            connection.start();

            // When transactional is true the acknowledge mode is ignored by JMS.
            session = connection.createTopicSession(this.transactional, Session.AUTO_ACKNOWLEDGE);

            // unidentified publisher; the topic is given on each publish
            publisher = session.createPublisher(null);
        }
        catch (JMSException e)
        {
            // clean up resources
            if (publisher != null)
            {
                // Closed in reverse order of creation, each in its own try so one failed close
                // does not skip the rest.
                try { publisher.close(); } catch (Exception e2) {}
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
            publisher = null;

            throw e;
        }
        finally
        {
            // The JNDI context is only needed for the factory lookup; it is closed on both paths.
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
     * @param persistent
     * @param expireMs
     * @param priority
     * @throws JMSException
     */
    private void initializeSession(TopicConnection connection, 
                                   TopicSession session, 
                                   boolean persistent,
                                   long expireMs,
                                   int priority)
        throws JMSException
    {
        // Validated before any field is assigned, so a bad priority leaves this object untouched.
        validatePriority(priority);

        useClientReferences = true;
        // Forced false so commit and rollback always throw in this mode.
        transactional = false;
        this.persistent = persistent;
        this.expireMs = expireMs;
        this.priority = priority;

        // These stay owned by the caller; cleanup will not close them.
        this.connection = connection;
        this.session = session;

        // unidentified publisher; the topic is given on each publish
        publisher = this.session.createPublisher(null);
    }

    /**
     * Publishes a messages with specified priority.
     * 
     * This is the primary publish method.
     * 
     * @param topicName
     * @param messageBytes
     * @param priority
     * @throws UnsupportedEncodingException
     * @throws JMSException 
     */
    public void publishMessage(String topicName, byte[] messageBytes, int priority)
        throws UnsupportedEncodingException, JMSException
    {
        // Checked on every call because an explicit priority bypasses the validated stored one.
        validatePriority(priority);

        // The delivery mode, priority and time-to-live passed to publish below apply to this
        // message in place of the publisher's own defaults.
        BytesMessage messageOut = encapsulatePayload(messageBytes, session);

        // obtain the topic by name
        Topic topic = session.createTopic(topicName);

        // select delivery mode as configured for this publisher
        int deliveryMode = persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;

        // publish the message
        publisher.publish(topic, messageOut, deliveryMode, priority, expireMs);
    }

    /**
     * Publishes a messages with default priority.
     * 
     * This is a secondary publish method.
     * 
     * @param topicName
     * @param payload
     * @throws UnsupportedEncodingException
     * @throws JMSException 
     */
    public void publishMessage(String topicName, byte[] payload)
        throws UnsupportedEncodingException, JMSException
    {
        // call primary publish method (using default priority)
        publishMessage(topicName, payload, priority);
    }

    /**
     * Publish message with specified priority
     * 
     * @param topicName
     * @param payload
     * @param priority
     * @throws UnsupportedEncodingException
     * @throws JMSException
     */
    public void publishMessage(String topicName, String payload, int priority)
        throws UnsupportedEncodingException, JMSException
    {
        // convert String to byte array using the supplied ascii character set.
        byte[] payloadBytes = payload.getBytes(ASCII_CHARSET);

        // call primary publish method
        publishMessage(topicName, payloadBytes, priority);
    }

    /**
     * Publish message with default priority
     * 
     * @param topicName
     * @param payload
     * @throws UnsupportedEncodingException
     * @throws JMSException
     */
    public void publishMessage(String topicName, String payload)
        throws UnsupportedEncodingException, JMSException
    {
        // convert String to byte array using the supplied ascii character set.
        byte[] payloadBytes = payload.getBytes(ASCII_CHARSET);

        // call primary publish method (using default priority)
        publishMessage(topicName, payloadBytes, priority);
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

    /**
     * This validates a specified JMS priority value is within the range
     * 0 -- 9 inclusive.
     * 
     * @param priority
     * @throws JMSException
     */
    private void validatePriority(int priority)
        throws JMSException
    {
        // 0 and 9 are accepted; -1 and 10 are rejected.
        if ((priority < 0) || (priority > 9))
        {
            throw new JMSException("Priority value "+ priority +" invalid; must be on range 0-9.");
        }
    }
}
