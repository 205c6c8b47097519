/*
 * Maps a payment type to a data point as a persistable mapping. It stores the enum itself and
 * converts to and from the enum's numeric value where the mapping interface uses ints.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

public class PaymentTypeDataPoint extends PersistentObject implements DataPointMapping.Mapping {
    private Service.PaymentType paymentType;
    private int dataPointId;
    private int flags;

    /**
     * Dereferences paymentType, so it throws NullPointerException until a payment type has been
     * set.
     */
    public int getModelObjectId() {
        return paymentType.getValue();
    }

    public void setModelObjectId(int modelObjectId) {
        this.paymentType = Service.PaymentType.valueOf(modelObjectId);
    }

    public Service.PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Service.PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public int getDataPointId() {
        return this.dataPointId;
    }

    public void setDataPointId(int dataPointId) {
        this.dataPointId = dataPointId;
    }

    public int getFlags() {
        return (this.flags);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
