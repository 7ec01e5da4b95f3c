package com.lanvovia.msv.jms;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.rules.ExternalResource;

/**
 * The JNDI settings of the in-JVM ActiveMQ broker that stands in for the MQ queue manager, and a
 * plain connection to it, open for a whole test class: while one is open the broker keeps its
 * messages.
 */
final class Broker extends ExternalResource
{
    static final String URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";
    static final String CONTEXT = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
    static final String QUEUE_FACTORY = "QueueConnectionFactory";
    static final String TOPIC_FACTORY = "TopicConnectionFactory";

    private ActiveMQConnection connection;

    @Override
    protected void before() throws JMSException
    {
        connection = (ActiveMQConnection) new ActiveMQConnectionFactory(URL).createConnection();
        connection.start();
    }

    @Override
    protected void after()
    {
        try
        {
            connection.close();
        }
        catch (JMSException e)
        {
            throw new IllegalStateException(e);
        }
    }

    ActiveMQConnection connection()
    {
        return connection;
    }

    /** The broker itself, to count its client connections. */
    static BrokerService service()
    {
        return BrokerRegistry.getInstance().lookup("localhost");
    }
}
