package com.cyrotia.indexes;

import android.content.Context;

/**
 * Base for main indexes: isMain is true and the icon hooks do nothing unless overridden.
 */
public abstract class IndexMain extends Index {
    private static final String TAG = "IndexMain";

    /**
     * Set main index icon drawable id; does nothing by default
     * @param id resource id of icon, which will be shown in main index
     */
    public void setIcon(int id, Context ctx) {
    }

    /**
     * Set main index access state icons; does nothing by default
     * @param id resource id of all state icons
     */
    public void setAccessIcon(int id, Context ctx) {
    }

    @Override
    public boolean isMain() {
        return true;
    }

    /**
     * Hook that attaches the shared touch listener.
     */
    protected void initListener() {
        addTouchListener();
    }
    protected void configureIcons() {}
}
