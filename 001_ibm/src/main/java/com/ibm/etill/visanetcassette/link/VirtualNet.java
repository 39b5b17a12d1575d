package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.visanetcassette.protocol.VisaNetAuthRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchRequest;
import com.ibm.etill.visanetcassette.protocol.VisaNetBatchResponse;
import com.ibm.etill.visanetcassette.protocol.VisaNetFormatConstants;
import com.ibm.etill.visanetcassette.protocol.VisaNetRecord;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A connection to one VisaNet network (Vital or FHMS): authorizes and settles.
 * Also holds the packet framing shared by the TCP/IP and the gateway links.
 */
public abstract class VirtualNet implements VisaNetLLPConstants {

    protected VisaNetTCPParms tcpparms;
    /**
     * Volatile so a stop() from another thread is seen by a thread already in authorize or settle.
     */
    protected volatile boolean stopped = false;

    protected VirtualNet(VisaNetTCPParms tcpparms) {
        this.tcpparms = tcpparms;
    }

    public abstract VisaNetAuthResponse authorize(VisaNetAuthRequest request, boolean upperLevelRetryRequested)
        throws VisaNetNetworkingException;

    public abstract VisaNetBatchResponse settle(VisaNetBatchRequest request, boolean upperLevelRetryRequested)
        throws VisaNetNetworkingException;

    /** Stops the link; later requests fail with 30006. */
    public void stop() {
        stopped = true;
    }

    /** XOR of the 7-bit values of packet[offset .. offset+length-1], with even parity if asked. */
    public static byte computeLRC(byte[] packet, int offset, int length, boolean parity) {
        // Each byte is masked to 7 bits, so the XOR stays in 0..127, the range used to index
        // EVEN_PARITY_VALUES.
        int lrc = 0;
        for (int i = offset; i < offset + length; i++)
            lrc ^= (packet[i] & 0x7f);
        return parity ? EVEN_PARITY_VALUES[lrc] : (byte) lrc;
    }

    /**
     * Frames a packet made by getBytes(parity, 1, 2): STX first, the terminator (ETX or ETB)
     * second to last, the LRC over everything after the STX up to the terminator last;
     * all bytes but the LRC get even parity.
     */
    public static void finalizePacket(byte[] packet, byte terminator) {
        packet[0] = STX;
        // The terminator is set before the LRC because the LRC covers it: bytes 1 .. length-2 are
        // the data plus the terminator.
        packet[packet.length - 2] = terminator;
        // For data "AB" the packet is 5 bytes and the LRC is 'A' ^ 'B' ^ terminator, each taken as
        // 7 bits.
        packet[packet.length - 1] = computeLRC(packet, 1, packet.length - 2, false);
        // The loop stops before the last byte, so the LRC is the one byte sent without parity. The
        // packet needs at least 3 bytes.
        for (int i = 0; i < packet.length - 1; i++)
            packet[i] = EVEN_PARITY_VALUES[packet[i] & 0x7f];
    }

    /**
     * Packs the batch records into framed blocks of at most SETTLEMENT_BLOCK_SIZE data bytes,
     * records separated by GS, each block ending in ETB. The trailer goes alone in the last
     * block, which ends in ETX, so the host sees the end of the batch by the trailer's record type.
     */
    public static Vector createSettlementBlocks(VisaNetBatchRequest request) {
        VisaNetRecord[] records = request.getAllRecords();
        Vector blocks = new Vector();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // Stops before the last record, so the trailer never shares a block with detail records.
        for (int i = 0; i < records.length - 1; i++) {
            byte[] bytes = records[i].getBytes(false, 0, 0);
            // The 1 counts the GS put before the record. With 500 bytes buffered, a 12-byte record
            // makes 513, which is over 512, so the block is sent first. A non-empty check keeps an
            // oversized record from producing an empty block; it goes alone, over the limit.
            if (block.size() > 0 && block.size() + 1 + bytes.length > VisaNetFormatConstants.SETTLEMENT_BLOCK_SIZE) {
                blocks.addElement(frame(block.toByteArray(), ETB));
                block.reset();
            }
            if (block.size() > 0)
                block.write(VisaNetFormatConstants.RECORD_SEPARATOR);
            block.write(bytes, 0, bytes.length);
        }
        // Keeps an empty ETB block from being sent.
        if (block.size() > 0)
            blocks.addElement(frame(block.toByteArray(), ETB));
        blocks.addElement(frame(records[records.length - 1].getBytes(false, 0, 0), ETX));
        return blocks;
    }

    private static byte[] frame(byte[] data, byte terminator) {
        // The 3 extra bytes hold the STX, the terminator and the LRC.
        byte[] packet = new byte[data.length + 3];
        System.arraycopy(data, 0, packet, 1, data.length);
        finalizePacket(packet, terminator);
        return packet;
    }
}
