package com.lanvovia.msv.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import backends.BackEndStandIn;

/**
 * IMSRequestReply, CICSRequestReply and UNIXRequestReply against the back ends' stand-ins on the
 * in-JVM broker.
 */
public class RequestReplyTest
{
    private static final String IMS_QUEUE = "dynamicQueues/IMS.BRIDGE";
    private static final String CICS_QUEUE = "dynamicQueues/CICS.BRIDGE";
    private static final String UNIX_QUEUE = "dynamicQueues/UNIX.SERVICE";
    /** No back end listens here. */
    private static final String UNANSWERED_QUEUE = "dynamicQueues/UNANSWERED";

    @ClassRule
    public static final Broker BROKER = new Broker();

    private static BackEndStandIn ims;
    private static BackEndStandIn cics;
    private static BackEndStandIn unix;

    @BeforeClass
    public static void startBackEnds() throws Exception
    {
        ims = new BackEndStandIn(BackEndStandIn.Kind.IMS, Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, IMS_QUEUE);
        cics = new BackEndStandIn(BackEndStandIn.Kind.CICS, Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, CICS_QUEUE);
        unix = new BackEndStandIn(BackEndStandIn.Kind.UNIX, Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, UNIX_QUEUE);
    }

    @AfterClass
    public static void stopBackEnds() throws JMSException
    {
        ims.close();
        cics.close();
        unix.close();
    }

    /**
     * Puts a reply to an earlier request on the named queue, as a back end that answers late would.
     */
    private static void putLateReply(String queueName, byte[] body) throws JMSException
    {
        Session session = BROKER.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        BytesMessage reply = session.createBytesMessage();
        reply.writeBytes(body);
        // No request sent by the test carries this ID, so the requester must pass over the
        // message.
        reply.setJMSCorrelationID("ID:earlier-request");
        session.createProducer(session.createQueue(queueName)).send(reply);
        session.close();
    }

    /**
     * Answers every request on the named queue with the given body, as a back end would, until the
     * returned session is closed.
     */
    private static Session answer(String queueName, boolean text, byte[] body) throws JMSException
    {
        Session session = BROKER.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The producer has no destination, so each send names the request's reply queue.
        MessageProducer replies = session.createProducer(null);
        session.createConsumer(session.createQueue(queueName)).setMessageListener(request -> {
            try
            {
                BytesMessage bytes = session.createBytesMessage();
                bytes.writeBytes(body);
                // With text set, the reply is a TextMessage holding the same characters instead of
                // the bytes message.
                Message reply = text ? session.createTextMessage(new String(body, "US-ASCII")) : bytes;
                reply.setJMSCorrelationID(request.getJMSMessageID());
                replies.send(request.getJMSReplyTo(), reply);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        return session;
    }

    @Test
    public void imsRequestWithTemporaryReplyQueue() throws Exception
    {
        IMSRequestReply requester = new IMSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, IMS_QUEUE);
        assertEquals("ACCOUNT 42", requester.request("account 42"));
        // Upper-casing in US-ASCII leaves byte 7 unchanged, so only the letters of binary data
        // change.
        assertArrayEquals(new byte[] {'A', 7, 'B'}, requester.request(new byte[] {'a', 7, 'b'}, 2000));
        requester.cleanup();
    }

    @Test
    public void imsRequestWithNamedReplyQueue() throws Exception
    {
        IMSRequestReply requester = new IMSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY,
                                                        IMS_QUEUE, "dynamicQueues/IMS.REPLY");
        assertEquals("FIRST", requester.request("first", 2000));
        // The stale reply waits on the named reply queue ahead of the second request's reply;
        // getting SECOND shows that replies are matched by correlation ID, not taken in order.
        putLateReply("IMS.REPLY", new byte[93]);
        assertEquals("SECOND", requester.request("second", 2000));
        requester.cleanup();
    }

    @Test
    public void replyShorterThanItsHeaderIsBad() throws Exception
    {
        Session backEnd = answer("SHORT.REPLIES", false, new byte[87]);
        IMSRequestReply ims = new IMSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, "dynamicQueues/SHORT.REPLIES");
        assertThrows(BadResponseException.class, () -> ims.request("too short", 2000));
        ims.cleanup();
        backEnd.close();
        backEnd = answer("SHORT.REPLIES", false, new byte[3]);
        UNIXRequestReply unix = new UNIXRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, "dynamicQueues/SHORT.REPLIES");
        assertThrows(BadResponseException.class, () -> unix.request("too short", 2000));
        unix.cleanup();
        backEnd.close();
    }

    @Test
    public void cicsProgramAndTransactionRequests() throws Exception
    {
        CICSRequestReply requester = new CICSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, CICS_QUEUE);
        assertEquals("PROGRAM DATA", requester.programRequest("PROGRAM1", "program data", 2000));
        assertEquals("TRANSACTION DATA", requester.transactionRequest("TRN1", "transaction data", 2000));
        assertEquals("SHORT ID", requester.transactionRequest("TR1", "short id", 2000));
        requester.cleanup();
    }

    @Test
    public void cicsHeaderOnlyReplyIsEmptyUnlessIgnored() throws Exception
    {
        CICSRequestReply requester = new CICSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, CICS_QUEUE);
        cics.setEmptyReplyFirst(true);
        try
        {
            assertThrows(EmptyResponseException.class, () -> requester.transactionRequest("TRN1", "data", 2000));
            assertEquals("DATA", requester.transactionRequest("TRN1", "data", 2000, true));
        }
        finally
        {
            cics.setEmptyReplyFirst(false);
        }
        requester.cleanup();
    }

    @Test
    public void cicsNoReplyTimesOut() throws Exception
    {
        CICSRequestReply requester = new CICSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, UNANSWERED_QUEUE);
        // No listener reads UNANSWERED, so both forms must end in NoResponseException after 300
        // ms.
        assertThrows(NoResponseException.class, () -> requester.transactionRequest("TRN1", "data", 300));
        assertThrows(NoResponseException.class, () -> requester.transactionRequest("TRN1", "data", 300, true));
        requester.cleanup();
    }

    @Test
    public void unixRequest() throws Exception
    {
        UNIXRequestReply requester = new UNIXRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, UNIX_QUEUE);
        assertEquals("STATUS?", requester.request("status?", 2000));
        requester.cleanup();
    }

    @Test
    public void textReplyIsTakenAsItsBytes() throws Exception
    {
        Session backEnd = answer("TEXT.REPLIES", true, "text reply".getBytes("US-ASCII"));
        CICSRequestReply requester = new CICSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY,
                                                          "dynamicQueues/TEXT.REPLIES", "dynamicQueues/TEXT.REPLY");
        // answer does not upper-case, so the unchanged text shows that the TextMessage was taken
        // as its bytes.
        assertEquals("text reply", requester.programRequest("PROGRAM1", "anything", 2000));
        requester.cleanup();
        backEnd.close();
    }

    @Test
    public void callersConnectionSessionAndQueuesAreUsedAndLeftOpen() throws Exception
    {
        QueueSession session = BROKER.connection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue replyQueue = session.createQueue("CALLER.REPLY");
        UNIXRequestReply requester = new UNIXRequestReply(BROKER.connection(), session, session.createQueue("UNIX.SERVICE"), replyQueue);
        assertEquals("ON THE CALLER'S SESSION", requester.request("on the caller's session", 2000));
        requester.cleanup();
        // Using the reply queue after cleanup shows the caller's session and queue stayed open.
        session.createSender(replyQueue).send(session.createTextMessage("after cleanup"));
        assertNotNull(session.createReceiver(replyQueue).receive(1000));
        session.close();
    }
}
