package com.lanvovia.msv.jms;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Class with utilities for manipulating Bytes message objects and arrays.  Strings are converted
 * to bytes using the US ASCII charset.
 */

public class  Utilities {


    /** The US-ASCII character set string. */
    private static final String ASCII_CHARSET = "US-ASCII";


    /**
     * Utility to convert a String to bytes and write it to the BytesMessage.
     *
     * @param bytesMessage  A Bytes message to which the converted String is written.
     * @param stringData    A String containing the data to convert.
     *
     * @exception UnsupportedEncodingException  If the encoding for US-ASCII is not supported.  This
     *                          should not happen in real life!
     * @exception JMSException If any JMS exceptions are thrown.
     */
    public static void writeString(BytesMessage bytesMessage, String stringData)
            throws UnsupportedEncodingException, JMSException {
        // Unmappable characters become '?'. A null string throws NullPointerException.
        byte[] byteData = stringData.getBytes(ASCII_CHARSET);
        bytesMessage.writeBytes(byteData);
    }

    /**
     * Determine the length of the body of the Bytes message in bytes.
     *
     * @param bytesMessage  A JMS BytesMessage message.
     * @return The integer length of the message body.
     *
     * @exception JMSException Thrown if any general JMS exceptions are thrown while the length is being determined.
     */
    public static int getBodyLength(BytesMessage bytesMessage) throws JMSException {

        // Read block length is the size of the block allocated for checking the total length
        // of the message.
        int READ_BLOCK_LEN_BA = 1000;
        // The block size only sets how many reads occur. A 2500-byte body reads 1000, 1000, 500. A
        // 2000-byte body reads 1000, 1000, then -1.
        byte[] tempBytes = new byte[READ_BLOCK_LEN_BA];

        int readLen = 0;
        int replyLen = 0;
        // This counts from the first byte regardless of earlier reads and also makes a
        // just-written message readable.
        bytesMessage.reset();
        do {
            readLen = bytesMessage.readBytes(tempBytes);
            if (readLen > 0) {
                replyLen = replyLen + readLen;
            }
            // At the end of the message, you may get less than the read block length
            // or you may even get -1 for the end of message.
        } while (readLen >= READ_BLOCK_LEN_BA);
        // The cursor is returned to the start for the caller's read.
        bytesMessage.reset();
        return replyLen;
    }


    /**
     * Given a BytesMessage object, convert the message body to a byte array.
     *
     * @param bytesMessage  A JMS BytesMessage.
     * @return A byte array length of the length of the message body;
     *          the array contains the bytes from the body of the message.
     * @exception JMSException Thrown if any general JMS exceptions are thrown.
     */
    public static byte[] getBodyBytes(BytesMessage bytesMessage) throws JMSException {

        int len = getBodyLength(bytesMessage);
        byte[] bytes = new byte[len];
        bytesMessage.readBytes(bytes);
        return bytes;
    }

}
