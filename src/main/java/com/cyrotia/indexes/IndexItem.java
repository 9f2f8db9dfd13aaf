package com.cyrotia.indexes;

/**
 * This class describing user defined choice of indexes
 */
public class IndexItem
{
    // pictogram id
    public int iconResourceId;

    // Displayed name, which will be read by the user
    public String name;

    // Name for ACTION
    public String type;

    // User defined interval
    public boolean isUser = false;
    /**
     * Null unless the five-argument constructor was used.
     */
    public String typeInterval = null;
    public String valueInterval = null;

    public IndexItem(int _iconResourceId, String _name, String _type)
    {
        iconResourceId = _iconResourceId;
        name = _name;
        type = _type;
    }

    /**
     * Only this constructor sets the interval fields and marks the item as user defined.
     */
    public IndexItem(int _iconResourceId, String _name, String _type, String typeInterval, String valueInterval)
    {
        iconResourceId = _iconResourceId;
        name = _name;
        type = _type;
        this.typeInterval = typeInterval;
        this.valueInterval = valueInterval;
        isUser = true;
    }
}
