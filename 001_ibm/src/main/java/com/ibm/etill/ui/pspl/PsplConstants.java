package com.ibm.etill.ui.pspl;

/**
 * Marker interface shared by the PSPL classes.
 */
public interface PsplConstants {
}
