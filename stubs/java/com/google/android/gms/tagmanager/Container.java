// Stand-in for Google Tag Manager's Container: the id and the raw default container it was loaded from.
package com.google.android.gms.tagmanager;

public class Container {

    private final String containerId;
    private final String content;

    Container(String containerId, String content) {
        this.containerId = containerId;
        this.content = content;
    }

    public String getContainerId() {
        return containerId;
    }

    String getContent() {
        return content;
    }
}
