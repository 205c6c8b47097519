/*
 * Links a service to a data point and its flags through the DataPointMapping.Mapping interface,
 * with serviceId serving as the generic model object id. The nested Condition attaches an
 * option-and-required rule to one such link, identified by the link's id.
 */
package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

public class ServiceDataPoint extends PersistentObject implements DataPointMapping.Mapping {
    private int serviceId;
    private int dataPointId;
    private int flags;

    @Override
    public int getModelObjectId() {
        return serviceId;
    }

    @Override
    public void setModelObjectId(int serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public int getDataPointId() {
        return dataPointId;
    }

    @Override
    public void setDataPointId(int dataPointId) {
        this.dataPointId = dataPointId;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * A rule on one service-to-data-point link, which getDataPointMapId returns as
     * serviceDataPointId. It names the data point and the option, and whether the rule is
     * required.
     */
    public static class Condition extends PersistentObject implements DataPointMapping.Condition {
        private int serviceDataPointId;
        private int dataPointId;
        private int dataPointOptionId;
        private boolean required;

        @Override
        public int getDataPointMapId() {
            return serviceDataPointId;
        }

        @Override
        public void setDataPointMapId(int serviceDataPointId) {
            this.serviceDataPointId = serviceDataPointId;
        }

        @Override
        public int getDataPointId() {
            return dataPointId;
        }

        @Override
        public void setDataPointId(int dataPointId) {
            this.dataPointId = dataPointId;
        }

        @Override
        public int getDataPointOptionId() {
            return dataPointOptionId;
        }

        @Override
        public void setDataPointOptionId(int dataPointOptionId) {
            this.dataPointOptionId = dataPointOptionId;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public void setRequired(boolean required) {
            this.required = required;
        }
    }
}
