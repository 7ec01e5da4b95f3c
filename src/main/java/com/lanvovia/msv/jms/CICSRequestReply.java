package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.naming.NamingException;

/**
 * Class enabling message calls to manage CICS transactions and programs.
 */
public class CICSRequestReply extends RequestReply {

	/**
	 * Selects how the reply is parsed: program replies are returned whole, while transaction
	 * replies lose their 240 leading header bytes.
	 */
	private static final int PROGRAM_DATA     = 1;
	private static final int TRANSACTION_DATA = 2;

	/**
	 * Constructor for class.
	 *
	 * @param jndiProviderURL URL of the JMS Naming and Directory server
	 * @param initialContextName Name of initial ldap context
	 * @param queueFactoryName Name of queue factory
	 * @param requestQueueName Queue to send message to
	 * @throws NamingException Unable to setup naming
	 * @throws JMSException Unable to setup session
	 */
	public CICSRequestReply(String jndiProviderURL,
					  String initialContextName,
					  String queueFactoryName,
					  String requestQueueName)
					throws NamingException,
						   JMSException {
		super(jndiProviderURL, initialContextName, queueFactoryName, requestQueueName);
	}

	/**
	 * Constructor for class.
	 *
	 * @param jndiProviderURL URL of the JMS Naming and Directory server
	 * @param initialContextName Name of initial ldap context
	 * @param queueFactoryName Name of queue factory
	 * @param requestQueueName Queue to send message to
	 * @param replyQueueName Queue to receive message from
	 * @throws NamingException Unable to setup naming
	 * @throws JMSException Unable to setup session
	 */
	public CICSRequestReply(String jndiProviderURL,
					  String initialContextName,
					  String queueFactoryName,
					  String requestQueueName,
					  String replyQueueName)
					throws NamingException,
						   JMSException {
		super(jndiProviderURL, initialContextName, queueFactoryName, requestQueueName, replyQueueName);
	}

	/**
	 * Constructor for class.
	 *
	 * @param connection Queue connection object
	 * @param session Queue session object
	 * @param requestQueue Queue to transmit message to
	 * @param replyQueue Queue to receive message from
	 * @throws JMSException Unable to setup session
	 */
	public CICSRequestReply(QueueConnection connection,
							QueueSession session,
							Queue requestQueue,
							Queue replyQueue)
					throws JMSException {
		// Use the client references to retrieve existing session stuff
		super(connection, session, requestQueue, replyQueue);
	}

	/**
	 * Initiates a CICS program call via MQSeries and returns the response.
	 * Will pause for a maximum of timeout milliseconds to receive the reply.
	 *
	 * @param program Name of the program to be called
	 * @param requestBytes Call data as byte array to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @return Response from the program called
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public byte[] programRequest(String program, byte [] requestBytes, long timeout)
						throws UnsupportedEncodingException,
							   NoResponseException,
							   BadResponseException,
							   JMSException {
		BytesMessage requestMessage = CICSData.encapsulateProgramRequest(program, requestBytes, session);
		// Program calls never skip empty replies, because nonStandard is always false on this
		// path.
		return cicsRequest(requestMessage, timeout, false, PROGRAM_DATA);
	}

	/**
	 * Initiates a CICS program call via MQSeries and returns the response.
	 * Will pause for a default of 10 seconds if a reply is not received.
	 *
	 * @param program Name of the program to be called
	 * @param requestBytes Call data as byte array to be sent to program.
	 * @return Response from the program called
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public byte[] programRequest(String program, byte [] requestBytes)
						throws UnsupportedEncodingException,
							   NoResponseException,
							   BadResponseException,
							   JMSException {
		// Ten thousand milliseconds, the same default the transaction overloads use.
		return programRequest(program, requestBytes, DEFAULT_TIMEOUT);
	}

	/**
	 * Initiates a CICS program call via MQSeries and returns the response.
	 * Will pause for a maximum of timeout milliseconds to receive the reply.
	 *
	 * @param program Name of the program to be called
	 * @param requestString Call data as ASCII String to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @return Response from the program called
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public String programRequest(String program, String requestString, long timeout)
						throws UnsupportedEncodingException,
							   NoResponseException,
							   BadResponseException,
							   JMSException {
		final String ENCODING = "US-ASCII";
		// Characters with no US-ASCII mapping are replaced rather than causing an error.
		byte [] requestBytes = requestString.getBytes(ENCODING);
		byte [] replyBytes = programRequest(program, requestBytes, timeout);
		// The reply is decoded in US-ASCII, as the request was encoded.
		return new String(replyBytes, ENCODING);
	}

	/**
	 * Initiates a CICS program call via MQSeries and returns the response.
	 * Will pause for a default of 10 seconds if a reply is not received.
	 *
	 * @param program Name of the program to be called
	 * @param requestString Call data as ASCII String to be sent to program.
	 * @return Response from the program called
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public String programRequest(String program, String requestString)
						throws UnsupportedEncodingException,
							   NoResponseException,
							   BadResponseException,
							   JMSException {
		return programRequest(program, requestString, DEFAULT_TIMEOUT);
	}

	/**
	 * Initiates a CICS transaction via MQSeries and returns the response.
	 * Will pause for a maximum of timeout milliseconds to receive the reply.
	 *
	 * @param transaction Name of the transaction to be called
	 * @param requestBytes Transaction data as byte array to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @param ignoreEmpty Indicates whether an empty response should cause an exception to be thrown
	 * @return Response from the transaction call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public byte[] transactionRequest(String transaction, byte [] requestBytes,
									 long timeout, boolean ignoreEmpty)
							throws UnsupportedEncodingException,
								   NoResponseException,
								   BadResponseException,
								   JMSException {
		BytesMessage requestMessage = CICSData.encapsulateTransactionRequest(transaction, requestBytes, session);
		return cicsRequest(requestMessage, timeout, ignoreEmpty, TRANSACTION_DATA);
	}

	/**
	 * Initiates a CICS transaction via MQSeries and returns the response.
	 * Will pause for a maximum of timeout milliseconds to receive the reply.
	 *
	 * @param transaction Name of the transaction to be called
	 * @param requestBytes Transaction data as byte array to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @return Response from the transaction call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public byte[] transactionRequest(String transaction, byte [] requestBytes, long timeout)
							throws UnsupportedEncodingException,
								   NoResponseException,
								   BadResponseException,
								   JMSException {
		// Without ignoreEmpty, a header-only reply reaches the caller as an
		// EmptyResponseException.
		return transactionRequest(transaction, requestBytes, timeout, false);
	}

	/**
	 * Initiates a CICS transaction via MQSeries and returns the response.
	 * Will pause for a default of 10 seconds if a reply is not received.
	 *
	 * @param transaction Name of the transaction to be called
	 * @param requestBytes Transaction data as byte array to be sent to program.
	 * @return Response from the transaction call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public byte[] transactionRequest(String transaction, byte [] requestBytes)
							throws UnsupportedEncodingException,
								   NoResponseException,
								   BadResponseException,
								   JMSException {
		// Uses a 10-second wait and reports empty replies as exceptions.
		return transactionRequest(transaction, requestBytes, DEFAULT_TIMEOUT, false);
	}

	/**
	 * Initiates a CICS transaction via MQSeries and returns the response.
	 * Will pause for a maximum of timeout milliseconds to receive the reply.
	 *
	 * @param transaction Name of the transaction to be called
	 * @param requestString Transaction data as ASCII String to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @param ignoreEmpty Indicates whether an empty response should cause an exception to be thrown
	 * @return Response from the transaction call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public String transactionRequest(String transaction, String requestString, long timeout,
									 boolean ignoreEmpty)
							throws UnsupportedEncodingException,
								   NoResponseException,
								   BadResponseException,
								   JMSException {
		final String ENCODING = "US-ASCII";
		byte [] requestBytes = requestString.getBytes(ENCODING);
		byte [] replyBytes = transactionRequest(transaction, requestBytes, timeout, ignoreEmpty);
		// As with program calls, the reply is decoded in US-ASCII.
		return new String(replyBytes, ENCODING);
	}

	/**
	 * Initiates a CICS transaction via MQSeries and returns the response.
	 * Will pause for a maximum of timeout milliseconds to receive the reply.
	 *
	 * @param transaction Name of the transaction to be called
	 * @param requestString Transaction data as ASCII String to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @return Response from the transaction call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public String transactionRequest(String transaction, String requestString, long timeout)
							throws UnsupportedEncodingException,
								   NoResponseException,
								   BadResponseException,
								   JMSException {
		return transactionRequest(transaction, requestString, timeout, false);
	}

	/**
	 * Initiates a CICS transaction via MQSeries and returns the response.
	 * Will pause for a default of 10 seconds if a reply is not received.
	 *
	 * @param transaction Name of the transaction to be called
	 * @param requestString Transaction data as ASCII String to be sent to program.
	 * @return Response from the transaction call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	public String transactionRequest(String transaction, String requestString)
							throws UnsupportedEncodingException,
								   NoResponseException,
								   BadResponseException,
								   JMSException {
		return transactionRequest(transaction, requestString, DEFAULT_TIMEOUT, false);
	}

	/**
	 * Initiates a CICS transaction or program call via MQSeries and returns
	 * the response.  Will pause for a default maximum of timeout
	 * milliseconds to receive the reply.
	 *
	 * @param requestMessage Call data to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @param nonStandard Indicates whether an empty response should cause an exception to be thrown
	 * @param dataType Indicates data response will be a command response or transaction response message
	 * @return Response from the CICS call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	private byte[] cicsRequest(BytesMessage requestMessage, long timeout, boolean nonStandard,
							   int dataType)
			throws UnsupportedEncodingException,
				   NoResponseException,
				   BadResponseException,
				   JMSException {
		// A temporary queue gives each call its own reply queue and receiver. The other path
		// shares the instance's reply queue and receiver across calls.
		if (useTemporaryQueues) {
			return cicsRequestUsingTempQueue(requestMessage, timeout, nonStandard, dataType);
		} else {
			return cicsRequestUsingSpecificQueue(requestMessage, timeout, nonStandard, dataType);
		}
	}

	/**
	 * Initiates a CICS transaction or program call via MQSeries and returns
	 * the response.  The response will be returned via the specified reply queue.
	 *
	 * Will pause for a default maximum of timeout milliseconds to receive
	 * the reply.
	 *
	 * @param requestMessage Call data to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @param nonStandard Indicates whether an empty response should cause an exception to be thrown
	 * @param dataType Indicates data response will be a command response or transaction response message
	 * @return Response from the CICS call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	private byte[] cicsRequestUsingSpecificQueue(BytesMessage requestMessage, long timeout,
							boolean nonStandard, int dataType)
				throws UnsupportedEncodingException,
					   NoResponseException,
					   BadResponseException,
					   JMSException {

		// The shared queueSender, queueReceiver and replyQueue fields are used as they are;
		// nothing is created or closed here.
		return makeCicsRequest(requestMessage, timeout, nonStandard, dataType,
							   queueSender, queueReceiver, replyQueue);
	}

	/**
	 * Initiates a CICS transaction or program call via MQSeries and returns
	 * the response.  The response will be returned via a newly created
	 * temporary queue
	 *
	 * Will pause for a default maximum of timeout milliseconds to receive
	 * the reply.
	 *
	 * @param requestMessage Call data to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @param nonStandard Indicates whether an empty response should cause an exception to be thrown
	 * @param dataType Indicates data response will be a command response or transaction response message
	 * @return Response from the CICS call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	private byte[] cicsRequestUsingTempQueue(BytesMessage requestMessage, long timeout,
							boolean nonStandard, int dataType)
				throws UnsupportedEncodingException,
					   NoResponseException,
					   BadResponseException,
					   JMSException {

		TemporaryQueue tempQueue = null;
		QueueReceiver tempReceiver = null;
		try {
			// The temporary queue and its receiver exist only for this call and are released in
			// the finally block, whether the request returns or throws.
			tempQueue = session.createTemporaryQueue();
			// Get the Queue Receiver...
			tempReceiver = session.createReceiver(tempQueue);
			return makeCicsRequest(requestMessage, timeout, nonStandard, dataType,
								   queueSender, tempReceiver, tempQueue);
		} finally {
			// The receiver is closed before the queue is deleted, because JMS refuses to delete a
			// temporary queue that still has a consumer.
			if (tempReceiver != null) {
				tempReceiver.close();
			}
			if (tempQueue != null) {
				tempQueue.delete();
			}
		}
	}

	/**
	 * Sends the CICS request and returns the response.
	 *
	 * @param requestMessage Call data to be sent to program.
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @param nonStandard Indicates whether an empty response should cause an exception to be thrown
	 * @param dataType Indicates data response will be a command response or transaction response message
	 * @param queueSender Queue sender object used to transmit request
	 * @param queueReceiver Queue receiver object used to collect response
	 * @param replyQueue Queue the response should be sent to
	 * @return Response from the CICS call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	private byte[] makeCicsRequest(BytesMessage requestMessage, long timeout,
							boolean nonStandard, int dataType,
							QueueSender queueSender,
							QueueReceiver queueReceiver,
							Destination replyQueue)
				throws UnsupportedEncodingException,
					   NoResponseException,
					   BadResponseException,
					   JMSException {

		// The reply destination sent with the request must be the queue that queueReceiver reads,
		// or the reply will never be seen by this call.
		sendMessage(requestMessage, queueSender, replyQueue);

		// The standard path makes a single receive. In the other path empty transaction replies
		// are discarded until a real reply arrives or the time runs out.
		if (!nonStandard) {
			return receiveSimpleResponse(queueReceiver, timeout, dataType);
		} else {
			return receiveSpecialResponse(queueReceiver, timeout, dataType);
		}
	}

	/**
	 * Receive the CICS call response using the standard transaction processing approach.
	 *
	 * @param queueReceiver Queue to receive response from
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @param dataType Indicates data response will be a command response or transaction response message
	 * @return Response from the CICS call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	private byte[] receiveSimpleResponse(QueueReceiver queueReceiver,
										 long timeout, int dataType)
						throws UnsupportedEncodingException,
							   NoResponseException,
							   BadResponseException,
							   JMSException {

		// An EmptyResponseException from extraction is not caught here. It is a
		// BadResponseException, so callers catching that also catch empty replies.
		BytesMessage bytesMessage = receiveResponse(queueReceiver, timeout);

		return (dataType == PROGRAM_DATA) ? CICSData.extractProgramResponse(bytesMessage)
									      : CICSData.extractTransactionResponse(bytesMessage);
	}

	/**
	 * Receive the CICS call response using the non-standard transaction processing approach,
	 * skipping empty responses until a non-empty one arrives or the timeout expires.
	 *
	 * @param queueReceiver Queue to receive response from
	 * @param timeout Length of time (in milliseconds) call should wait for the reply.
	 * @param dataType Indicates data response will be a command response or transaction response message
	 * @return Response from the CICS call
	 * @throws UnsupportedEncodingException Invalid encoding specified
	 * @throws NoResponseException No response received from transaction call
	 * @throws BadResponseException Invalid response received from transaction call
	 * @throws JMSException JMS error occurred sending request
	 */
	private byte[] receiveSpecialResponse(QueueReceiver queueReceiver,
										  long timeout, int dataType)
						throws UnsupportedEncodingException,
							   NoResponseException,
							   BadResponseException,
							   JMSException {

			// The deadline is fixed once, so each retry waits only for the time left, not a fresh
			// full timeout. With a timeout of 10000, an empty reply after 3000 ms leaves 7000 ms
			// for the next receive.
			long startTime = new Date().getTime();
			long endTime = startTime + timeout;
			long currentTime = startTime;

			while (true) {
				try {
					// On the first pass this is the full timeout. On later passes it is always
					// positive, because the loop throws as soon as currentTime reaches endTime.
					long adjustedTimeout = endTime - currentTime;

					BytesMessage bytesMessage = receiveResponse(queueReceiver, adjustedTimeout);

					// The time is taken before extraction, because extraction is what throws on an
					// empty reply. Taken after it, currentTime would stay at startTime, and the
					// loop would wait the full timeout again and never reach its deadline.
					currentTime = (new Date()).getTime();
					return (dataType == PROGRAM_DATA) ? CICSData.extractProgramResponse(bytesMessage)
												      : CICSData.extractTransactionResponse(bytesMessage);
				} catch (EmptyResponseException e) {
					// Only EmptyResponseException and its subclasses are retried; anything else
					// thrown in the try block ends the call. The NoResponseException reports the
					// original timeout, not the time left.
					if (currentTime >= endTime) {
						throw new NoResponseException("No reply received after waiting " +
												timeout + " milliseconds.");
					}
				}
			}
	}
}
