package com.ibm.etill.visanetcassette.link;

/**
 * This interface provides constants used for communicating with the VisaNet
 * IP Service, VirtualNet.
 */
public interface VisaNetLLPConstants {
    
    //Start & End bytes of a packet including the STX and ETX.
    public static final int PACKET_LLP_START_BYTES = 1;
    /**
     * These counts are bytes around a packet and include the STX and ETX framing bytes.
     */
    public static final int PACKET_LLP_END_BYTES   = 2;
    
    //Start & End bytes of a packet for FHMS logic. Not including STX or ETX.
    public static final int PACKET_LLP_START_BYTES_FHMS = 3;
    /**
     * These counts exclude STX and ETX and apply only to the FHMS form.
     */
    public static final int PACKET_LLP_END_BYTES_FHMS   = 1;
    
    public static final int VISANET_EXPECTED_RETRY_COUNT = 3;

    // ****************************** Miscellaneous Position-Neutral Constants ******************************

    public static final int SECONDS = 1000;                      // 1000 Milliseconds    
    /**
     * The timeout is in milliseconds: 15 * 1000 = 15000.
     */
    public static final int TIMEOUT_FIRST_ENQ_RECEIVED = 15 * SECONDS;
    
    public static final int MAX_RESPONSE_PACKET_SIZE = 1000;

    //Each 7-bit value with its even parity bit set, indexed by the value.
    public static final byte[] EVEN_PARITY_VALUES = {
       (byte)0x00, (byte)0x81, (byte)0x82, (byte)0x03, (byte)0x84, (byte)0x05, (byte)0x06, (byte)0x87,
       (byte)0x88, (byte)0x09, (byte)0x0A, (byte)0x8B, (byte)0x0C, (byte)0x8D, (byte)0x8E, (byte)0x0F,
       (byte)0x90, (byte)0x11, (byte)0x12, (byte)0x93, (byte)0x14, (byte)0x95, (byte)0x96, (byte)0x17,
       (byte)0x18, (byte)0x99, (byte)0x9A, (byte)0x1B, (byte)0x9C, (byte)0x1D, (byte)0x1E, (byte)0x9F,
       (byte)0xA0, (byte)0x21, (byte)0x22, (byte)0xA3, (byte)0x24, (byte)0xA5, (byte)0xA6, (byte)0x27,
       (byte)0x28, (byte)0xA9, (byte)0xAA, (byte)0x2B, (byte)0xAC, (byte)0x2D, (byte)0x2E, (byte)0xAF,
       (byte)0x30, (byte)0xB1, (byte)0xB2, (byte)0x33, (byte)0xB4, (byte)0x35, (byte)0x36, (byte)0xB7,
       (byte)0xB8, (byte)0x39, (byte)0x3A, (byte)0xBB, (byte)0x3C, (byte)0xBD, (byte)0xBE, (byte)0x3F,
       (byte)0xC0, (byte)0x41, (byte)0x42, (byte)0xC3, (byte)0x44, (byte)0xC5, (byte)0xC6, (byte)0x47,
       (byte)0x48, (byte)0xC9, (byte)0xCA, (byte)0x4B, (byte)0xCC, (byte)0x4D, (byte)0x4E, (byte)0xCF,
       (byte)0x50, (byte)0xD1, (byte)0xD2, (byte)0x53, (byte)0xD4, (byte)0x55, (byte)0x56, (byte)0xD7,
       (byte)0xD8, (byte)0x59, (byte)0x5A, (byte)0xDB, (byte)0x5C, (byte)0xDD, (byte)0xDE, (byte)0x5F,
       (byte)0x60, (byte)0xE1, (byte)0xE2, (byte)0x63, (byte)0xE4, (byte)0x65, (byte)0x66, (byte)0xE7,
       (byte)0xE8, (byte)0x69, (byte)0x6A, (byte)0xEB, (byte)0x6C, (byte)0xED, (byte)0xEE, (byte)0x6F,
       (byte)0xF0, (byte)0x71, (byte)0x72, (byte)0xF3, (byte)0x74, (byte)0xF5, (byte)0xF6, (byte)0x77,
       (byte)0x78, (byte)0xF9, (byte)0xFA, (byte)0x7B, (byte)0xFC, (byte)0x7D, (byte)0x7E, (byte)0xFF };

    public static final byte STX = (byte)0x02;
    public static final byte ETX = (byte)0x03;
    public static final byte EOT = (byte)0x04;
    public static final byte ENQ = (byte)0x05;
    public static final byte ACK = (byte)0x06;
    public static final byte BEL = (byte)0x07;
    public static final byte DLE = (byte)0x10;
    public static final byte DC2 = (byte)0x12;
    public static final byte NAK = (byte)0x15;
    public static final byte ETB = (byte)0x17;
    
    //These bytes have the parity value accounted for.
    public static final byte STX_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[STX];
    public static final byte ETX_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[ETX];    
    public static final byte EOT_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[EOT];
    public static final byte ENQ_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[ENQ];
    public static final byte ACK_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[ACK];
    
    public static final byte BEL_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[BEL];

    public static final byte DLE_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[DLE];
    public static final byte DC2_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[DC2];
    
    public static final byte NAK_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[NAK];
    public static final byte ETB_WITH_PARITY = VisaNetLLPConstants.EVEN_PARITY_VALUES[ETB];
    

    // ****************************** States for State Machine ******************************
    
    public static final int STATE_READY_FOR_NEW_PACKET   = 1; //Read all junk data. Eveything up to and including the STX
    public static final int STATE_MID_PACKET             = 2; //Reading data after the STX and before ETX and format byte
    public static final int STATE_ETX_RECEIVED           = 3; //ETX received not format and parity byte.

    
    // ****************************** Property Names and Content Types ******************************    

    public static final String SOCKS_PROXY_HOST       = "socksProxyHost";
    public static final String SOCKS_PROXY_PORT       = "socksProxyPort";
  
    
    /**
     * VirtualNetSSL compares these content types ignoring case, so the mixed case here does not
     * need to match the header exactly.
     */
    public static final String AUTH_CONTENT_TYPE                = "x-Visa-II/x-auth";
    public static final String AUTH_RESPONSE_CONTENT_TYPE_FHMS  = "text/x-visa-ii/x-auth";
    
    public static final String SETTLE_CONTENT_TYPE              = "x-Visa-II/x-settle";
    public static final String SETTLE_RESPONSE_CONTENT_TYPE_FHMS= "text/x-visa-ii/x-settle";

    
}
