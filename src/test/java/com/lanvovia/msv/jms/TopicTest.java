/*
 * Checks Publisher and Subscriber on the in-JVM broker. Each subscriber opens before anything is
 * published on its topic, since a non-durable subscriber gets only what arrives while it is open;
 * each test uses its own topic.
 */
package com.lanvovia.msv.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Publisher and Subscriber on the in-JVM broker.
 */
public class TopicTest
{
    /**
     * Keeps the broker alive for the class between the objects' own connections.
     */
    @ClassRule
    public static final Broker BROKER = new Broker();

    /**
     * id names the subscription; with durable set, the broker keeps messages for that id while the
     * subscriber is closed.
     */
    private static Subscriber subscriber(String id, String topicName, boolean transactional, boolean durable)
        throws Exception
    {
        return new Subscriber(Broker.URL, Broker.CONTEXT, Broker.TOPIC_FACTORY, id, topicName, transactional, durable);
    }

    @Test
    public void publishAndReceiveBytesAndString() throws Exception
    {
        Subscriber subscriber = new Subscriber(Broker.URL, Broker.CONTEXT, Broker.TOPIC_FACTORY, "plain", "PLAIN.TOPIC");
        Publisher publisher = new Publisher(Broker.URL, Broker.CONTEXT, Broker.TOPIC_FACTORY);
        publisher.publishMessage("PLAIN.TOPIC", new byte[] {4, 5, 6});
        publisher.publishMessage("PLAIN.TOPIC", "some news");
        assertArrayEquals(new byte[] {4, 5, 6}, subscriber.getMessage(1000));
        assertEquals("some news", subscriber.getMessageString(1000));
        publisher.cleanup();
        subscriber.cleanup();
    }

    @Test
    public void publisherRefusesPriorityOutsideZeroToNine() throws Exception
    {
        // JMS priorities run from 0 to 9, so 10 as the constructor's last argument and -1 on a
        // publish must both throw JMSException.
        assertThrows(JMSException.class,
                     () -> new Publisher(Broker.URL, Broker.CONTEXT, Broker.TOPIC_FACTORY, false, false, 0, 10));
        Publisher publisher = new Publisher(Broker.URL, Broker.CONTEXT, Broker.TOPIC_FACTORY);
        assertThrows(JMSException.class, () -> publisher.publishMessage("PLAIN.TOPIC", "low", -1));
        publisher.cleanup();
    }

    @Test
    public void durableSubscriberGetsWhatWasPublishedWhileClosedUntilUnsubscribed() throws Exception
    {
        // Opening and closing once registers the durable subscription, so the message published
        // next is held for it.
        subscriber("durable", "DURABLE.TOPIC", false, true).cleanup();
        Publisher publisher = new Publisher(Broker.URL, Broker.CONTEXT, Broker.TOPIC_FACTORY);
        publisher.publishMessage("DURABLE.TOPIC", "while closed");
        Subscriber subscriber = subscriber("durable", "DURABLE.TOPIC", false, true);
        assertEquals("while closed", subscriber.getMessageString(1000));
        // cleanup(true) also unsubscribes, so the next message has no subscription to wait in, and
        // the new subscription under the same id starts empty.
        subscriber.cleanup(true);

        publisher.publishMessage("DURABLE.TOPIC", "after unsubscribe");
        Subscriber again = subscriber("durable", "DURABLE.TOPIC", false, true);
        assertThrows(NoResponseException.class, () -> again.getMessage(200));
        // Unsubscribing again leaves no durable subscription on the broker.
        again.cleanup(true);
        publisher.cleanup();
    }

    @Test
    public void transactionalPublishAndReceive() throws Exception
    {
        Subscriber subscriber = subscriber("transactional", "TX.TOPIC", true, false);
        Publisher publisher = new Publisher(Broker.URL, Broker.CONTEXT, Broker.TOPIC_FACTORY, true, false, 0, 4);
        // Rollback drops the publish and commit releases it; the subscriber is transacted too, so
        // its rollback hands the message back and only its commit consumes it.
        publisher.publishMessage("TX.TOPIC", "dropped");
        publisher.rollback();
        publisher.publishMessage("TX.TOPIC", "kept");
        assertThrows(NoResponseException.class, () -> subscriber.getMessage(200));
        publisher.commit();
        assertEquals("kept", subscriber.getMessageString(1000));
        subscriber.rollback();
        assertEquals("kept", subscriber.getMessageString(5000));
        subscriber.commit();
        assertThrows(NoResponseException.class, () -> subscriber.getMessage(200));
        publisher.cleanup();
        subscriber.cleanup();
    }

    @Test
    public void callersConnectionAndSessionAreUsedAndLeftOpen() throws Exception
    {
        TopicSession session = BROKER.connection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Both share the caller's non-transacted session, so commit and rollback are refused;
        // creating a message after cleanup shows the session stayed open.
        Subscriber subscriber = new Subscriber(BROKER.connection(), session, "caller", "CALLER.TOPIC", false);
        Publisher publisher = new Publisher(BROKER.connection(), session, false, 0, 4);
        publisher.publishMessage("CALLER.TOPIC", "on the caller's session");
        assertEquals("on the caller's session", subscriber.getMessageString(1000));
        assertThrows(NotAllowedException.class, publisher::commit);
        assertThrows(NotAllowedException.class, subscriber::rollback);
        publisher.cleanup();
        subscriber.cleanup();
        assertNotNull(session.createBytesMessage());
        session.close();
    }
}
