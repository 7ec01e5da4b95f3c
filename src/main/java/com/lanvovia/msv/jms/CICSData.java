package com.lanvovia.msv.jms;

import com.ibm.mq.MQC;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Class providing utility encapsulation services for CICS transaction and program calls.
 */
public class CICSData {

	/**
	 * Encapsulates a program data request into a JMS message.
	 *
	 * @param program Name of program to be called
	 * @param requestData Call data in bytes
	 * @param session Session used to create message
	 * @return Output message
	 * @throws UnsupportedEncodingException Problem creating message to send
	 * @throws JMSException JMS error encountered sending request
	 */
	public static BytesMessage encapsulateProgramRequest(String program,
														 byte [] requestData,
														 Session session)
											throws UnsupportedEncodingException,
												   JMSException {
		// The trailing spaces pad the format name to a fixed eight characters; dropping them
		// changes the value sent.
		final String FORMAT = "MQSTR   ";
		final int MESSAGE_TYPE = 1; // request message

		BytesMessage requestMessage = session.createBytesMessage();

		requestMessage.setStringProperty("JMS_IBM_Format", FORMAT);
		requestMessage.setIntProperty("JMS_IBM_MsgType", MESSAGE_TYPE);
		// Each program request asks for a new session correlation ID rather than carrying one
		// over.
		requestMessage.setJMSCorrelationIDAsBytes(MQC.MQCI_NEW_SESSION);

		// The program name and the call data are written back to back with no length word or
		// separator, so the receiver has to know where the name ends; nothing here pads or
		// truncates the name.
		Utilities.writeString(requestMessage, program);
		requestMessage.writeBytes(requestData);

		return requestMessage;
	}

	/**
	 * Obtain response from program data JMS message.
	 *
	 * @param replyMessage Reply message received
	 * @return Response bytes in message
	 * @throws BadResponseException Invalid response received
	 * @throws JMSException JMS error receiving response
	 */
	public static byte[] extractProgramResponse(BytesMessage replyMessage)
										throws BadResponseException, JMSException {
		// The whole body is returned as the response, because program replies carry no header to
		// strip. An empty body gives an empty array, not an exception.
		int replyLen = Utilities.getBodyLength(replyMessage);
		byte [] replyBytes = new byte [replyLen];
		replyMessage.readBytes(replyBytes);
		return replyBytes;
	}

    public static BytesMessage encapsulateTransactionRequest(String transaction,
                                                             byte [] requestData,
                                                             Session session)
                                    throws UnsupportedEncodingException,
                                           JMSException {

		// Constant values for CICS header fields
		final String STRUCTURE_ID						= "CIH ";
		final int VERSION 								= 2;
		// The fixed header fields come to 176 bytes, and the transaction name, padded or cut to
		// four bytes below, fills the remaining four.
		final int STRUCTURE_LENGTH 						= 180;
		final int ENCODING 								= 273;
		final int CODED_CHARSET_ID 						= 0; // indicates that the message has default coded character set identifier.
		final String FORMAT								= "CSQCBDCI";
		final int FLAGS 								= 0;
		final int RETURN_CODE 							= 0;
		final int COMP_CODE 							= 0;
		final int REASON 								= 0;
		final int UOW_CONTROL 							= 17;
		final int GET_WAIT_INTERVAL 					= -2;
		final int LINK_TYPE 							= 2;
		final int OUTPUT_DATA_LENGTH 					= -1;
		final int FACILITY_KEEP_TIME 					= 0;
		final int ADS_DESCRIPTOR 						= 0;
		final int CONVERSATIONAL_TASK 					= 0;
		final int TASK_END_STATUS 						= 0;
		final byte [] FACILITY 							= new byte [8];
		final String FUNCTION 							= "    ";
		final String ABEND_CODE 						= "    ";
		final String AUTHENTICATOR 						= "        ";
		final String RESERVED1 							= "        ";
		final String REPLY_TO_FORMAT 					= "CSQCBDCO";
		final String REMOTE_SYS_ID 						= "    ";
		final String REMOTE_TRANS_ID 					= "    ";
		final String FACILITY_LIKE 						= "    ";
		final String ATTENTION_ID 						= "''  ";
		final String START_CODE 						= "TD  ";
		final String CANCEL_CODE 						= "    ";
		final String NEXT_TRANSACTION_ID 				= "    ";
		final String RESERVED2		 					= "        ";
		final String RESERVED3 							= "        ";
		final int CURSOR_POSITION 						= 4;
		final int ERROR_OFFSET 							= 0;
		final int INPUT_ITEM 							= 0;
		final int RESERVED4 							= 0;

        // Constant values for CICS vectored data fields
        final int VECTOR_BASE_LENGTH                    = 4 + 8 + 24;
        final String VECTOR_DESCRIPTION                 = "0402";
        final String VECTOR_TYPE                        = "I   ";
        final String VECTOR_VERSION                     = "0000";
		final String TRANSMIT_SEND_AREAS				= "Y   ";
		final String BUFFER_INDICATOR					= "N   ";
		final String AID								= "''  "; // Default attention identifier for cics program
		final String C_POSITION							= "4   ";

		BytesMessage requestMessage = session.createBytesMessage();

		// Message properties

		requestMessage.setStringProperty("JMS_IBM_Format", "MQCICS  ");
		requestMessage.setIntProperty("JMS_IBM_MsgType", MQC.MQMT_REQUEST);
		requestMessage.setJMSCorrelationIDAsBytes(MQC.MQCI_NEW_SESSION);

		// CIH...header for CICS

		Utilities.writeString(requestMessage, STRUCTURE_ID);
		requestMessage.writeInt(VERSION);
		requestMessage.writeInt(STRUCTURE_LENGTH);
		requestMessage.writeInt(ENCODING);
		requestMessage.writeInt(CODED_CHARSET_ID);
		Utilities.writeString(requestMessage, FORMAT);
		requestMessage.writeInt(FLAGS);
		requestMessage.writeInt(RETURN_CODE);
		requestMessage.writeInt(COMP_CODE);
		requestMessage.writeInt(REASON);
		requestMessage.writeInt(UOW_CONTROL);
		requestMessage.writeInt(GET_WAIT_INTERVAL);
		requestMessage.writeInt(LINK_TYPE);
		requestMessage.writeInt(OUTPUT_DATA_LENGTH);
		requestMessage.writeInt(FACILITY_KEEP_TIME);
		requestMessage.writeInt(ADS_DESCRIPTOR);
		requestMessage.writeInt(CONVERSATIONAL_TASK);
		requestMessage.writeInt(TASK_END_STATUS);
		requestMessage.writeBytes(FACILITY);
		Utilities.writeString(requestMessage, FUNCTION);
		Utilities.writeString(requestMessage, ABEND_CODE);
		Utilities.writeString(requestMessage, AUTHENTICATOR);
		Utilities.writeString(requestMessage, RESERVED1);
		Utilities.writeString(requestMessage, REPLY_TO_FORMAT);
		Utilities.writeString(requestMessage, REMOTE_SYS_ID);
		Utilities.writeString(requestMessage, REMOTE_TRANS_ID);
		// The caller's transaction name is padded with spaces or cut to fill the four-byte
		// transaction slot of the header, and is sent in that form in the vector too.
		transaction = (transaction + "    ").substring(0, 4);
		Utilities.writeString(requestMessage, transaction);
		Utilities.writeString(requestMessage, FACILITY_LIKE);
		Utilities.writeString(requestMessage, ATTENTION_ID);
		Utilities.writeString(requestMessage, START_CODE);
		Utilities.writeString(requestMessage, CANCEL_CODE);
		Utilities.writeString(requestMessage, NEXT_TRANSACTION_ID);
		Utilities.writeString(requestMessage, RESERVED2);
		Utilities.writeString(requestMessage, RESERVED3);
		requestMessage.writeInt(CURSOR_POSITION);
		requestMessage.writeInt(ERROR_OFFSET);
		requestMessage.writeInt(INPUT_ITEM);
		requestMessage.writeInt(RESERVED4);

		// Vectored data

		requestMessage.writeInt(VECTOR_BASE_LENGTH + transaction.length() + requestData.length); // len

		// The vector length written just above counts 36 fixed bytes: the length word itself, the
		// seven four-byte fields below and the inner length word. To that it adds the name length
		// in characters and the data length. A four-character name with 100 data bytes gives 140.
		Utilities.writeString(requestMessage, VECTOR_DESCRIPTION);
		Utilities.writeString(requestMessage, VECTOR_TYPE);
		Utilities.writeString(requestMessage, VECTOR_VERSION);
		Utilities.writeString(requestMessage, TRANSMIT_SEND_AREAS);

		Utilities.writeString(requestMessage, BUFFER_INDICATOR);

		Utilities.writeString(requestMessage, AID); // Default attention identifier
		Utilities.writeString(requestMessage, C_POSITION); // Cursor position

		// Program vector
		requestMessage.writeInt(transaction.length() + requestData.length); // len
		// The inner length covers only the name and the data, so it is always 36 less than the
		// outer vector length.
		Utilities.writeString(requestMessage, transaction);

		// Input data
		requestMessage.writeBytes(requestData);

		return requestMessage;
	}

	/**
	 * Obtain response from transaction data JMS message.
	 *
	 * @param replyMessage Reply message received
	 * @return Response bytes in message
	 * @throws BadResponseException Invalid response received
	 * @throws EmptyResponseException Empty response received
	 * @throws JMSException JMS error receiving response
	 */
	public static byte[] extractTransactionResponse(BytesMessage replyMessage)
										throws BadResponseException,
											   EmptyResponseException,
											   JMSException {
        // Transaction replies are taken to start with a 180-byte CIH header followed by a 60-byte
        // vector block. Both are read past and discarded before the payload.
        final int CIH_BLOCK_LEN         = 180;
        final int VECTORING_BLOCK_LEN   = 60;
        final int TOTAL_HEADER_LEN      = CIH_BLOCK_LEN + VECTORING_BLOCK_LEN;
		int replyLen = Utilities.getBodyLength(replyMessage);
		// A reply of exactly 180 bytes holds the header and nothing else. It is reported as empty
		// rather than bad, so callers that ignore empty replies can keep waiting for the next
		// message.
		if (replyLen == CIH_BLOCK_LEN) {
			throw new EmptyResponseException("Empty response received (apparently " +
								replyLen + "-byte CIH header only).");
		}
		// Lengths 0 to 179 and 181 to 239 are rejected as malformed. A 240-byte reply passes and
		// yields an empty array, not an exception.
		if (replyLen < TOTAL_HEADER_LEN) {
			 throw new BadResponseException("Response was not valid CICS tran response; too short (only " +
                                            replyLen + " bytes).");
		}

		byte [] headerBytes = new byte [TOTAL_HEADER_LEN];
		byte [] replyBytes = new byte [replyLen - TOTAL_HEADER_LEN];
		// The header must be read first, because it moves the read position onto the payload.
		replyMessage.readBytes(headerBytes);
		replyMessage.readBytes(replyBytes);
		return replyBytes;
	}
}
