package com.ibm.etill.framework.payapi;

/**
 * Marker for the classes that report the framework's return codes; the codes
 * themselves are written inline.
 */
public interface FrameworkReturnCodes
{
}
