package com.ibm.etill.ldbcardcassette;

/**
 * Constants shared by the LdbCard cassette classes. The classes write their return codes,
 * table names and message numbers inline, so no member is asked for here.
 */
public interface LdbCardConstants
{
}
