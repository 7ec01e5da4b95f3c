package com.lanvovia.msv.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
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
    /** No back end listens here; a test puts the reply on the reply queue itself. */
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
     * Puts a reply on the named queue before the request is made, as a back end would answer.
     */
    private static void putReply(String queueName, boolean text, byte[] body) throws JMSException
    {
        Session session = BROKER.connection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeBytes(body);
        session.createProducer(session.createQueue(queueName))
               .send(text ? session.createTextMessage(new String(body)) : bytes);
        session.close();
    }

    @Test
    public void imsRequestWithTemporaryReplyQueue() throws Exception
    {
        IMSRequestReply requester = new IMSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, IMS_QUEUE);
        assertEquals("ACCOUNT 42", requester.request("account 42"));
        assertArrayEquals(new byte[] {'A', 7, 'B'}, requester.request(new byte[] {'a', 7, 'b'}, 2000));
        requester.cleanup();
    }

    @Test
    public void imsRequestWithNamedReplyQueue() throws Exception
    {
        IMSRequestReply requester = new IMSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY,
                                                        IMS_QUEUE, "dynamicQueues/IMS.REPLY");
        assertEquals("FIRST", requester.request("first", 2000));
        assertEquals("SECOND", requester.request("second", 2000));
        requester.cleanup();
    }

    @Test
    public void imsReplyShorterThanHeaderIsBad() throws Exception
    {
        putReply("IMS.SHORT.REPLY", false, new byte[87]);
        IMSRequestReply requester = new IMSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY,
                                                        UNANSWERED_QUEUE, "dynamicQueues/IMS.SHORT.REPLY");
        assertThrows(BadResponseException.class, () -> requester.request("too short", 2000));
        requester.cleanup();
    }

    @Test
    public void cicsProgramAndTransactionRequests() throws Exception
    {
        CICSRequestReply requester = new CICSRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY, CICS_QUEUE);
        assertEquals("PROGRAM DATA", requester.programRequest("PROGRAM1", "program data", 2000));
        assertEquals("TRANSACTION DATA", requester.transactionRequest("TRN1", "transaction data", 2000));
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
        putReply("UNIX.TEXT.REPLY", true, "text reply".getBytes("US-ASCII"));
        UNIXRequestReply requester = new UNIXRequestReply(Broker.URL, Broker.CONTEXT, Broker.QUEUE_FACTORY,
                                                          UNANSWERED_QUEUE, "dynamicQueues/UNIX.TEXT.REPLY");
        assertEquals("text reply", requester.request("anything", 2000));
        requester.cleanup();
    }

    @Test
    public void callersConnectionSessionAndQueuesAreUsedAndLeftOpen() throws Exception
    {
        QueueSession session = BROKER.connection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue replyQueue = session.createQueue("CALLER.REPLY");
        UNIXRequestReply requester = new UNIXRequestReply(BROKER.connection(), session, session.createQueue("UNIX.SERVICE"), replyQueue);
        assertEquals("ON THE CALLER'S SESSION", requester.request("on the caller's session", 2000));
        requester.cleanup();
        assertNotNull(session.createBytesMessage());
        session.close();
    }
}
