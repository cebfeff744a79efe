/*
 * Immutable value object: every field is set once in the constructor and read through getters.
 */
package net.dravafen.papertrell.components.homescreen;

/**
 * One HS05 list entry (main section or app bar): caption, optional subcaption and icon, and the
 * action it opens.
 */
public class HS05Data {

    private String caption;
    private String subCaption;
    private String iconImage;
    private String action;
    private String actionParameters;
    private String internalLink;
    private String uid;
    /**
     * Section-level switch; it is read only by getIconImageVisibility, which combines it with the
     * image name.
     */
    private boolean showIcon;

    /**
     * Any argument may be null; nothing is checked here, and only the icon visibility guards
     * against a null value.
     */
    public HS05Data(String caption, String subCaption, String iconImage, String action,
            String actionParameters, String internalLink, String uid, boolean showIcon) {
        this.caption = caption;
        this.subCaption = subCaption;
        this.iconImage = iconImage;
        this.action = action;
        this.actionParameters = actionParameters;
        this.internalLink = internalLink;
        this.uid = uid;
        this.showIcon = showIcon;
    }

    public String getCaption() {
        return caption;
    }

    public String getSubCaption() {
        return subCaption;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getAction() {
        return action;
    }

    public String getActionParameters() {
        return actionParameters;
    }

    public String getInternalLink() {
        return internalLink;
    }

    /**
     * The icon shows only when the section allows icons and the entry names an image.
     */
    public boolean getIconImageVisibility() {
        // A null or empty image name hides the icon even when the section allows icons, so callers
        // need no separate null check.
        return showIcon && iconImage != null && !iconImage.equals("");
    }
}
