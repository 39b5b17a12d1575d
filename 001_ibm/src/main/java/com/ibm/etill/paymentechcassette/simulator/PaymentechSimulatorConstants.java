package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechAlphanumericField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechField;

/**
 * Field templates the simulators use to parse requests: fillers over separators and
 * constant text, and the AVS data of a version 4.0 request taken as one field.
 */
public interface PaymentechSimulatorConstants
{
    PaymentechField FIELD_FILLER  = new PaymentechAlphanumericField("Filler", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_FILLER3 = new PaymentechAlphanumericField("Filler3", 0, 3, false, false, true, (byte)' ');
    PaymentechField FIELD_FILLER4 = new PaymentechAlphanumericField("Filler4", 0, 4, false, false, true, (byte)' ');
    /**
     * The version 4.0 AVS data is read as one 12-byte field, so the simulator never splits it into
     * its parts.
     */
    PaymentechField FIELD_AVS_DATA_V40 = new PaymentechAlphanumericField("AVSData", 0, 12, false, false, true, (byte)' ');
}
