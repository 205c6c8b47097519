package com.tordavan.wsdm.client.model;

import com.tordavan.android.persist.PersistentObject;

/**
 * A dock of the distribution center. toString gives the name, so docks can be listed directly in
 * an ArrayAdapter.
 */
public class Dock extends PersistentObject {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
