package com.ibm.etill.kitcashcassette;

/**
 * Constants for KitCash Terminal Admin requests and config records.
 */
public interface KitCashCassetteAdminConstants {
    /**
     * Name of the table holding the KitCash configuration records.
     */
    String KITCASHCASSETTE_TABLE = "KITCASHCONFIG";
    
    /** Column name for protocol port */
    String COL_PROTOCOLPORT = "PROTOCOLPORT";
    
    /** XDM name for protocol port config value */
    String XDM_PROTOCOLPORT = "protocolport";
}
