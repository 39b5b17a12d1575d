package com.ibm.etill.customofflinecassette;

/**
 * Constants of the custom offline cassette (its implementers read none by name; the codes are inline).
 */
public interface CustomOfflineConstants
{
}
