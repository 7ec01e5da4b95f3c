import backends.BackEndStandIn;

import com.lanvovia.msv.jms.CICSRequestReply;
import com.lanvovia.msv.jms.Consumer;
import com.lanvovia.msv.jms.IMSRequestReply;
import com.lanvovia.msv.jms.Producer;
import com.lanvovia.msv.jms.Publisher;
import com.lanvovia.msv.jms.Subscriber;
import com.lanvovia.msv.jms.UNIXRequestReply;

/**
 * Puts a message on a queue and gets it back, publishes one on a topic and receives it, and
 * sends one request to each back end, printing what comes back. The message text is the first
 * argument, or a default. Runs on the in-JVM ActiveMQ broker, with the back ends' stand-ins.
 */
public class Example
{
    private static final String URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";
    private static final String CONTEXT = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
    private static final String QUEUE_FACTORY = "QueueConnectionFactory";

    public static void main(String[] args) throws Exception
    {
        String text = args.length > 0 ? args[0] : "hello from the example";

        // The broker lives while a connection is open: the stand-ins hold theirs to the end.
        BackEndStandIn ims = new BackEndStandIn(BackEndStandIn.Kind.IMS, URL, CONTEXT, QUEUE_FACTORY, "dynamicQueues/IMS.BRIDGE");
        BackEndStandIn cics = new BackEndStandIn(BackEndStandIn.Kind.CICS, URL, CONTEXT, QUEUE_FACTORY, "dynamicQueues/CICS.BRIDGE");
        BackEndStandIn unix = new BackEndStandIn(BackEndStandIn.Kind.UNIX, URL, CONTEXT, QUEUE_FACTORY, "dynamicQueues/UNIX.SERVICE");
        try
        {
            Producer producer = new Producer(URL, CONTEXT, QUEUE_FACTORY, "dynamicQueues/EXAMPLE.QUEUE");
            Consumer consumer = new Consumer(URL, CONTEXT, QUEUE_FACTORY, "dynamicQueues/EXAMPLE.QUEUE");
            producer.putMessage(text);
            System.out.println("queue: " + consumer.getMessageString());
            producer.cleanup();
            consumer.cleanup();

            Subscriber subscriber = new Subscriber(URL, CONTEXT, "TopicConnectionFactory", "example-subscriber", "EXAMPLE.TOPIC");
            Publisher publisher = new Publisher(URL, CONTEXT, "TopicConnectionFactory");
            publisher.publishMessage("EXAMPLE.TOPIC", text);
            System.out.println("topic: " + subscriber.getMessageString());
            publisher.cleanup();
            subscriber.cleanup();

            IMSRequestReply imsRequest = new IMSRequestReply(URL, CONTEXT, QUEUE_FACTORY, "dynamicQueues/IMS.BRIDGE");
            System.out.println("IMS reply: " + imsRequest.request(text));
            imsRequest.cleanup();

            CICSRequestReply cicsRequest = new CICSRequestReply(URL, CONTEXT, QUEUE_FACTORY, "dynamicQueues/CICS.BRIDGE");
            System.out.println("CICS program reply: " + cicsRequest.programRequest("EXAMPROG", text));
            System.out.println("CICS transaction reply: " + cicsRequest.transactionRequest("EXTR", text));
            cicsRequest.cleanup();

            UNIXRequestReply unixRequest = new UNIXRequestReply(URL, CONTEXT, QUEUE_FACTORY, "dynamicQueues/UNIX.SERVICE");
            System.out.println("UNIX reply: " + unixRequest.request(text));
            unixRequest.cleanup();
        }
        finally
        {
            ims.close();
            cics.close();
            unix.close();
        }
    }
}
