package com.ibm.etill.setcassette.parms;

/** 
 *  Class FlushCertCacheParms
 *  Parameters for flushing the certificate cache.
 */
public final class FlushCertCacheParms
{

}
