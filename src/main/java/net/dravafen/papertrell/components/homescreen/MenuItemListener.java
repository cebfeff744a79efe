/*
 * Callback interface with one method; the implementer decides how the tapped button's component
 * opens.
 */
package net.dravafen.papertrell.components.homescreen;

/**
 * Told when an app bar button is tapped, with the values needed to open its component.
 */
public interface MenuItemListener {

    void onItemClicked(String action, String caption, String actionParams, String internalLink,
            String xmlFile);
}
