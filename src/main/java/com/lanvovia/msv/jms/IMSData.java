package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * This class provides support classes for IMS encapsulated messages.
 * Request messages are built using a preamble followed by the yet-to-be encapsulated
 * data.  We can then remove this preamble from any responses before returning the
 * response to the caller.
 */
public class IMSData
{

    /**
     * Given a message, this method encapuslates the message appropriately
     * for IMS interaction.
     * 
     * @param dataRequest
     * @param mqSession
     * @return Returns a BytesMessage object
     */
    public static BytesMessage encapsulateRequest(byte[] dataRequest, Session mqSession)
        throws UnsupportedEncodingException, JMSException
    {
        // Field order and widths below are the IIH wire layout; the writes must stay in this
        // sequence.
        String structureId = "IIH ";
        int version = 1;
        // If Utilities.writeString writes one byte per character, the fields below total 84: 4 +
        // 4*4 + 8 + 4 + 4*8 + 16 + 4*1 = 84.
        int length = 84;
        int encoding = 0;
        int codedCharSetId = 0;
        String format = "MQIMSVS ";
        int flags = 0;
        String lterm_override = "        ";
        String mfsMapName =     "MODU03  ";
        String replyToFormat =  "MQIMSVS ";
        String authenticator =  "        ";
        // Sixteen characters, matching the width of this field in the layout.
        String transactionInstanceId = "0000000000000000";
        String transactionState = " ";
        String commitMode = "1";
        String securityScope = "C";
        String reserved = " ";

        // Create a message
        BytesMessage messageOut = mqSession.createBytesMessage();

        // write out data into message
        Utilities.writeString(messageOut, structureId);

        // These four ints follow the 4-byte structure id directly, so their order fixes the
        // offsets of every later field.
        messageOut.writeInt(version);
        messageOut.writeInt(length);
        messageOut.writeInt(encoding);
        messageOut.writeInt(codedCharSetId);

        Utilities.writeString(messageOut, format);

        messageOut.writeInt(flags);

        Utilities.writeString(messageOut, lterm_override);
        Utilities.writeString(messageOut, mfsMapName);
        Utilities.writeString(messageOut, replyToFormat);
        Utilities.writeString(messageOut, authenticator);
        Utilities.writeString(messageOut, transactionInstanceId);
        Utilities.writeString(messageOut, transactionState);
        Utilities.writeString(messageOut, commitMode);
        Utilities.writeString(messageOut, securityScope);
        Utilities.writeString(messageOut, reserved);

        // This is a message property, not a body write, so its position among the body writes does
        // not matter.
        messageOut.setStringProperty("JMS_IBM_Format","MQIMS");

        // Adding 4 takes into account the two 2-byte fields of the segment header
        short totalLength = (short) (dataRequest.length + 4);
        // The short holds at most 32767, so dataRequest may have at most 32763 bytes; a 100-byte
        // request gives 104.
        messageOut.writeShort(totalLength);

        // The second 2-byte field of the segment header is always written as zero
        short segmentLength = 0;
        messageOut.writeShort(segmentLength);

        // Write in user data
        messageOut.writeBytes(dataRequest);

        return messageOut;           
    }

    /**
     * Given a response, we verify it is valid and strip
     * off the response header, leaving just the response data
     * itself.
     * 
     * @param dataResponse
     */
    public static byte[] extractResponse(BytesMessage dataResponse)
        throws BadResponseException, JMSException
    {
        // 88 is the 84 header bytes written by encapsulateRequest plus the 4 segment-header bytes,
        // so a reply in the same layout leaves only the data.
        final int IIH_HEADER_LEN = 88;

        int responseLen = Utilities.getBodyLength(dataResponse);

        // An empty or short body is rejected here, before any bytes are read.
        if (responseLen < IIH_HEADER_LEN)
        {
            throw new BadResponseException("Response was not valid IIH message; too short (only "+ responseLen +" bytes).");
        }

        byte iihHeader[] = new byte[IIH_HEADER_LEN];
        // A body of exactly 88 bytes gives an empty array, not an error.
        byte strippedResponse[] = new byte[responseLen - IIH_HEADER_LEN];

        // strip off and save the IIH header
        dataResponse.readBytes(iihHeader);
        // save the remaining 'true response data'
        dataResponse.readBytes(strippedResponse);

        return strippedResponse;
    }
}
