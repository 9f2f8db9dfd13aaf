/*
 * User with an added idLabel that is -1 until set and is not written to a Parcel.
 */
package com.cyrotia.model;

/**
 * UserLabel entity
 */
public class UserLabel extends User {

    private int idLabel = -1;

    public int getIdLabel() {
        return idLabel;
    }

    public void setIdLabel(int idLabel) {
        this.idLabel = idLabel;
    }
}
