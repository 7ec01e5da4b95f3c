/*
 * Checks Producer and Consumer on the in-JVM broker. Each test reads back what it put, through the
 * library pair or through a plain JMS session on the broker rule's connection, so one side of the
 * exchange does not depend on the library. Each test uses its own queue name, so a message left
 * behind cannot reach another test while the broker lives for the whole class.
 */
package com.lanvovia.msv.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.NamingException;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Producer and Consumer on the in-JVM broker.
 */
public class QueueTest
{
    /**
     * Holds one connection open for the whole class, so the non-persistent broker and any message
     * still queued outlive the library objects that open and close their own connections.
     */
    @ClassRule
    public static final Broker BROKER = new Broker();

    /**
     * Adds the dynamicQueues/ prefix, which makes ActiveMQ's JNDI context create the queue on
     * lookup; a plain session reaches the same queue by the bare name.
     */
    private static Producer producer(String queueName, boolean transactional) throws Exception
    {
        return new Producer(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, "dynamicQueues/" + queueName, transactional);
    }

    private static Consumer consumer(String queueName, boolean transactional) throws Exception
    {
        return new Consumer(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, "dynamicQueues/" + queueName, transactional);
    }

    @Test
    public void putAndGetBytesAndString() throws Exception
    {
        Producer producer = new Producer(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, "dynamicQueues/PUT.GET");
        Consumer consumer = new Consumer(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, "dynamicQueues/PUT.GET");
        producer.putMessage(new byte[] {1, 2, 3});
        producer.putMessage("some text");
        assertArrayEquals(new byte[] {1, 2, 3}, consumer.getMessage(1000));
        assertEquals("some text", consumer.getMessageString(1000));
        producer.cleanup();
        consumer.cleanup();
    }

    @Test
    public void bodyOverOneReadBlockComesBackWhole() throws Exception
    {
        // The 2500 bytes span more than one read block, and the values cycle through 0 to 250, so
        // a block that is dropped, repeated or out of place changes the result.
        byte[] body = new byte[2500];
        for (int i = 0; i < body.length; i++)
        {
            body[i] = (byte) (i % 251);
        }
        Producer producer = producer("LONG", false);
        Consumer consumer = consumer("LONG", false);
        producer.putMessage(body);
        assertArrayEquals(body, consumer.getMessage(1000));
        producer.cleanup();
        consumer.cleanup();
    }

    @Test
    public void textMessageComesBackAsItsBytes() throws Exception
    {
        // A plain JMS TextMessage, not one put by Producer, checks that getMessage returns the
        // text's US-ASCII bytes.
        Session session = BROKER.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createProducer(session.createQueue("TEXT")).send(session.createTextMessage("plain text"));
        Consumer consumer = consumer("TEXT", false);
        assertArrayEquals("plain text".getBytes("US-ASCII"), consumer.getMessage(1000));
        consumer.cleanup();
        session.close();
    }

    @Test
    public void emptyQueueAndOtherMessageTypesAreRefused() throws Exception
    {
        Consumer consumer = consumer("ODD", false);
        // Nothing is queued yet, so the 200 ms wait ends in NoResponseException; the MapMessage
        // that follows is neither bytes nor text and gives BadResponseException.
        assertThrows(NoResponseException.class, () -> consumer.getMessage(200));
        Session session = BROKER.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createProducer(session.createQueue("ODD")).send(session.createMapMessage());
        assertThrows(BadResponseException.class, () -> consumer.getMessage(1000));
        consumer.cleanup();
        session.close();
    }

    @Test
    public void consumerWhoseQueueIsNotFoundClosesItsConnection() throws Exception
    {
        // Comparing the broker's client count before and after shows that the failed constructor
        // closes the connection it opened; without the dynamicQueues/ prefix the JNDI lookup
        // fails.
        int clients = Broker.service().getBroker().getClients().length;
        assertThrows(NamingException.class,
                     () -> new Consumer(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, "NO.SUCH.QUEUE", false));
        assertEquals(clients, Broker.service().getBroker().getClients().length);
    }

    @Test
    public void putMessageWithPriorityDeliversAtThatPriority() throws Exception
    {
        Producer producer = producer("PRIORITY", false);
        producer.putMessage("urgent", 9);
        Session session = BROKER.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        // Reads with a plain consumer, because only the raw Message carries the JMS priority.
        Message message = session.createConsumer(session.createQueue("PRIORITY")).receive(1000);
        assertEquals(9, message.getJMSPriority());
        producer.cleanup();
        session.close();
    }

    @Test
    public void transactionalSendIsDeliveredOnCommitAndDroppedOnRollback() throws Exception
    {
        Producer producer = producer("TX.SEND", true);
        Consumer consumer = consumer("TX.SEND", false);
        producer.putMessage("dropped");
        producer.rollback();
        producer.putMessage("kept");
        // The rolled-back message is gone and the kept one stays hidden until commit; the last
        // empty read shows that exactly one message went through.
        assertThrows(NoResponseException.class, () -> consumer.getMessage(200));
        producer.commit();
        assertEquals("kept", consumer.getMessageString(1000));
        assertThrows(NoResponseException.class, () -> consumer.getMessage(200));
        producer.cleanup();
        consumer.cleanup();
    }

    @Test
    public void transactionalReceiveIsGivenBackOnRollback() throws Exception
    {
        Producer producer = producer("TX.GET", false);
        Consumer consumer = consumer("TX.GET", true);
        producer.putMessage("twice");
        assertEquals("twice", consumer.getMessageString(1000));
        // Rollback returns the received message to the queue, and the longer wait leaves time for
        // its redelivery; only commit removes it.
        consumer.rollback();
        assertEquals("twice", consumer.getMessageString(5000));
        consumer.commit();
        assertThrows(NoResponseException.class, () -> consumer.getMessage(200));
        producer.cleanup();
        consumer.cleanup();
    }

    @Test
    public void commitAndRollbackRefusedWhenNotTransactional() throws Exception
    {
        Producer producer = producer("NO.TX", false);
        Consumer consumer = consumer("NO.TX", false);
        // Both objects are non-transacted, so each of the four calls must throw
        // NotAllowedException.
        assertThrows(NotAllowedException.class, producer::commit);
        assertThrows(NotAllowedException.class, producer::rollback);
        assertThrows(NotAllowedException.class, consumer::commit);
        assertThrows(NotAllowedException.class, consumer::rollback);
        producer.cleanup();
        consumer.cleanup();
    }

    @Test
    public void callersConnectionAndSessionAreUsedAndLeftOpen() throws Exception
    {
        QueueSession session = BROKER.connection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("CALLER");
        Producer producer = new Producer(BROKER.connection(), session, queue);
        Consumer consumer = new Consumer(BROKER.connection(), session, queue);
        producer.putMessage("on the caller's session");
        assertEquals("on the caller's session", consumer.getMessageString(1000));
        // The caller's session is non-transacted, so commit and rollback are refused here too.
        assertThrows(NotAllowedException.class, producer::commit);
        assertThrows(NotAllowedException.class, consumer::rollback);
        producer.cleanup();
        consumer.cleanup();
        // Sending and receiving on the same session after cleanup shows that cleanup left the
        // caller's session and connection open.
        session.createSender(queue).send(session.createTextMessage("still open"));
        assertNotNull(session.createReceiver(queue).receive(1000));
        session.close();
    }
}
