/*
 * Contract for work-order screens that save their state and report a tag.
 */
package com.tordavan.wsdm.client.view;

public interface WorkOrderEditor {

    void saveState();

    String getTheTag();
}
