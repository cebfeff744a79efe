package net.dravafen.papertrell.analytics;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the tag-manager container holder once it has loaded, so every screen can reach it.
 */
public class ContainerHolderSingleton {

    private static ContainerHolder containerHolder;

    private ContainerHolderSingleton() {
    }

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder holder) {
        containerHolder = holder;
    }
}
