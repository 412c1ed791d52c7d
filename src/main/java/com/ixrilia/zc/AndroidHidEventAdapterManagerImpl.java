/*
 * Keeps the HID event adapters that the base manager reads, exposing them only through a read-only
 * view.
 */
package com.ixrilia.zc;

import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidHidEventAdapterManagerImpl extends HidEventAdapterManager {

    private final ArrayList adapters_ = new ArrayList(1);
    private final List proxy_ = Collections.unmodifiableList(adapters_);

    @Override
    protected List getAdapters() {
        return proxy_;
    }

    /**
     * Changes lock the same view getAdapters returns, so a caller that locks that list while
     * iterating blocks add and remove.
     */
    void addHidEventAdapter(IHidEventAdapter adapter) {
        synchronized (proxy_) {
            adapters_.add(adapter);
        }
    }

    void removeHidEventAdapter(IHidEventAdapter adapter) {
        synchronized (proxy_) {
            adapters_.remove(adapter);
        }
    }
}
