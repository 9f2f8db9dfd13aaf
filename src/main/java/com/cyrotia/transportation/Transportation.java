/*
 * Plain holder for one transport type: its drawable resource id, display name and type key.
 */
package com.cyrotia.transportation;

public class Transportation {

    public int iconResourceId;
    public String name;
    public String type;

    public Transportation(int iconResourceId, String name, String type) {
        this.iconResourceId = iconResourceId;
        this.name = name;
        this.type = type;
    }

}
