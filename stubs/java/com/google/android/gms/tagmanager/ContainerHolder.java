// Stand-in for Google Tag Manager's ContainerHolder: the loaded container and the load status.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Google Tag Manager's ContainerHolder is an interface; here a class.
 */
public class ContainerHolder implements Result, Releasable {

    private Container container;
    private final Status status;

    ContainerHolder(Container container, Status status) {
        this.container = container;
        this.status = status;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void release() {
        container = null;
    }
}
