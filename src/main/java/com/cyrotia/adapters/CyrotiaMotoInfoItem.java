/*
 * Plain public holder that pairs an integer nameId with a string value.
 */
package com.cyrotia.adapters;

public class CyrotiaMotoInfoItem {
    public int nameId = 0;
    public String value = "";

    public CyrotiaMotoInfoItem(int nameId, String value) {
        this.nameId = nameId;
        this.value = value;
    }
}
