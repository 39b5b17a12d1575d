package com.ibm.etill.offlinecardcassette;

/**
 * Constants of the offline card cassette (its implementers read none by name; the codes are inline).
 */
public interface OfflineCardConstants
{
}
