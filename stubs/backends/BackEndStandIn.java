/*
 * STAND-IN, not part of the library. It stands in for the back ends that answer the library's
 * requests and that are not here: the MQ IMS bridge (IMSRequestReply), the MQ CICS bridge
 * (CICSRequestReply) and the UNIX service (UNIXRequestReply). One instance listens on one request
 * queue of the broker and answers every request on its JMSReplyTo with the request data
 * upper-cased, framed the way the library's extract code expects, and with the request's message
 * ID as its correlation ID. Used by the tests and the example only.
 */
package backends;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class BackEndStandIn implements MessageListener
{
    /** The back end that an instance stands in for. */
    public enum Kind { IMS, CICS, UNIX }

    /** IIH header, then the 2-byte length and the 2 zero bytes of the segment header. */
    private static final int IMS_PREFIX_LEN = 88;
    /** CIH header, then the fixed part of the request vector, then the 4-character transaction name. */
    private static final int CIH_LEN = 180;
    private static final int TRANSACTION_DATA_OFFSET = CIH_LEN + 36 + 4;
    /** The vector block that leads the data of a transaction reply. */
    private static final int REPLY_VECTOR_LEN = 60;
    /** The program name at the head of a CICS program request. */
    private static final int PROGRAM_NAME_LEN = 8;

    private final Kind kind;
    private final QueueConnection connection;
    private final QueueSession session;
    private final QueueSender replySender;
    private volatile boolean emptyReplyFirst;

    /**
     * Starts listening on the request queue, looked up through JNDI as the library does.
     */
    public BackEndStandIn(Kind kind,
                          String jndiProviderURL,
                          String initialContextName,
                          String queueConnectionFactoryName,
                          String requestQueueName)
        throws NamingException, JMSException
    {
        this.kind = kind;
        Hashtable<String,String> environment = new Hashtable<String,String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, initialContextName);
        environment.put(Context.PROVIDER_URL, jndiProviderURL);
        Context context = new InitialContext(environment);
        try
        {
            QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup(queueConnectionFactoryName);
            connection = factory.createQueueConnection();
            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            replySender = session.createSender(null);
            session.createReceiver((Queue) context.lookup(requestQueueName)).setMessageListener(this);
            connection.start();
        }
        finally
        {
            context.close();
        }
    }

    /**
     * CICS only: when true, each transaction reply is led by a reply that holds the 180-byte CIH
     * header alone, as the bridge can send.
     */
    public void setEmptyReplyFirst(boolean emptyReplyFirst)
    {
        this.emptyReplyFirst = emptyReplyFirst;
    }

    public void close() throws JMSException
    {
        connection.close();
    }

    public void onMessage(Message request)
    {
        try
        {
            BytesMessage in = (BytesMessage) request;
            byte[] body = new byte[(int) in.getBodyLength()];
            in.readBytes(body);
            ByteBuffer frame = ByteBuffer.wrap(body);
            switch (kind)
            {
                case IMS:
                    // The length field counts the data and its own 4 bytes.
                    byte[] imsData = slice(body, IMS_PREFIX_LEN, IMS_PREFIX_LEN - 4 + frame.getShort(IMS_PREFIX_LEN - 4));
                    ByteBuffer imsReply = ByteBuffer.allocate(IMS_PREFIX_LEN + imsData.length);
                    imsReply.put(body, 0, IMS_PREFIX_LEN - 4).putShort((short) (imsData.length + 4)).putShort((short) 0);
                    reply(request, imsReply.put(upperCase(imsData)).array());
                    break;
                case CICS:
                    if ("MQCICS  ".equals(request.getStringProperty("JMS_IBM_Format")))
                    {
                        byte[] transactionData = slice(body, TRANSACTION_DATA_OFFSET, body.length);
                        byte[] header = slice(body, 0, CIH_LEN);
                        if (emptyReplyFirst)
                        {
                            reply(request, header);
                        }
                        // The reply vector block is left as zero bytes; the library skips it.
                        ByteBuffer cicsReply = ByteBuffer.allocate(CIH_LEN + REPLY_VECTOR_LEN + transactionData.length);
                        cicsReply.put(header).position(CIH_LEN + REPLY_VECTOR_LEN);
                        reply(request, cicsReply.put(upperCase(transactionData)).array());
                    }
                    else
                    {
                        reply(request, upperCase(slice(body, PROGRAM_NAME_LEN, body.length)));
                    }
                    break;
                case UNIX:
                    // The length field counts the data and the 4 header bytes; the reply is framed
                    // the same way.
                    byte[] unixData = upperCase(slice(body, 4, frame.getShort(0)));
                    reply(request, ByteBuffer.allocate(4 + unixData.length).putShort((short) (unixData.length + 4))
                                             .putShort((short) 0).put(unixData).array());
                    break;
            }
        }
        catch (JMSException | RuntimeException e)
        {
            // A request that can't be read gets no reply, so the caller times out.
            System.err.println(kind + " stand-in: request not answered: " + e);
        }
    }

    private void reply(Message request, byte[] data) throws JMSException
    {
        BytesMessage reply = session.createBytesMessage();
        reply.writeBytes(data);
        reply.setJMSCorrelationID(request.getJMSMessageID());
        replySender.send(request.getJMSReplyTo(), reply);
    }

    private static byte[] slice(byte[] body, int from, int to)
    {
        return Arrays.copyOfRange(body, from, to);
    }

    private static byte[] upperCase(byte[] data)
    {
        return new String(data, StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
    }
}
