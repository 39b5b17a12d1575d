package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.io.UnsupportedEncodingException;

/**
 * Validates a string keyword: one value, not empty unless null values are allowed,
 * printable ASCII for the ASCII and ISO8859_1 encodings, and a length between
 * minLength and maxLength characters.
 */
public class StringValidator extends ParameterValidator
{
    protected int     minLength;
    protected int     maxLength;
    protected String  encoding;

    private static String ISO8859_1 = "ISO8859_1";

    /**
     * encoding is a charset name. "ASCII" and "ISO8859_1" are matched exactly as written, so
     * "US-ASCII" takes the general path without the printable check.
     */
    public StringValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                           int minLength, int maxLength, String encoding)
    {
        super(parameterName, returnCode, nullValuesAllowed);
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.encoding  = encoding;
    }

    /**
     * Turns the keyword value (its bytes carried one to a char, ISO8859_1) into a
     * string of the validator's encoding.
     */
    protected String decode(String value) throws ETillAbortOperation
    {
        byte[] bytes;
        try
        {
            // Turns the chars back into the bytes they carry, one byte per char.
            bytes = value.getBytes(ISO8859_1);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ETillFrameworkException(ISO8859_1 + " is not supported!");
        }

        // The byte count is checked first, before any decoding is done.
        if (bytes.length > maxLength)
        {
            // For multibyte encodings, the byte count can be larger than the char count. For
            // example, with maxLength 4, two 3-byte UTF-8 characters are 6 bytes and fail here,
            // though they are only 2 chars.
            ErrorLog.logError("PMFramework", "0108", null, parameterName,
                              Integer.toString(bytes.length), Integer.toString(maxLength));
            throw new ETillAbortOperation((short) 5, returnCode);
        }

        try
        {
            // ASCII or ISO8859_1 encoded strings must contain only printable ASCII bytes
            if (encoding.equals("ASCII") || encoding.equals(ISO8859_1))
            {
                for (int i = 0; i < bytes.length; i++)
                {
                    // Java bytes are signed, so bytes 0x80 to 0xFF are negative and fail the <
                    // 0x20 test.
                    if (bytes[i] < 0x20 || bytes[i] > 0x7F)
                        throw new ETillAbortOperation((short) 6, returnCode);
                }
                // Every byte now lies between 0x20 and 0x7F, so ASCII decoding gives exactly one
                // char per byte.
                return new String(bytes, "ASCII");
            }
            // Other encodings are decoded with no check on the characters.
            return new String(bytes, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            // An encoding name the platform does not know gives secondary code 400, not this
            // validator's returnCode.
            throw new ETillAbortOperation((short) 6, (short) 400);
        }
    }

    /**
     * Checks the length of the decoded value, in characters.
     * @return the value
     */
    protected Object validateValue(String value) throws ETillAbortOperation
    {
        // The length counts chars after decoding. For ASCII and ISO8859_1 this equals the byte
        // count checked in decode.
        int valueLength = value.length();

        if (valueLength < minLength)
        {
            ErrorLog.logError("PMFramework", "0104", null, parameterName,
                              Integer.toString(valueLength), Integer.toString(minLength));
            throw new ETillAbortOperation((short) 4, returnCode);
        }
        if (valueLength > maxLength)
        {
            ErrorLog.logError("PMFramework", "0108", null, parameterName,
                              Integer.toString(valueLength), Integer.toString(maxLength));
            throw new ETillAbortOperation((short) 5, returnCode);
        }
        return value;
    }
}
