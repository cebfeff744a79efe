/*
 * Plain holder for the values a free-flow screen is launched with. One object is filled through
 * its setters and then read through its getters, with no checks, defaults or copying, except for
 * the page index, which starts unset.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import java.util.HashMap;

/**
 * Launch extras of a free-flow screen, as read by FFUtils.getExtraParams: the content file, the
 * extras map, the page to open (0-based, -1 for none) and where the screen was opened from.
 */
public class ExtraParamsData {

    private String contentFile;
    private HashMap<String, Object> mapExtras;
    private int navigateToIndex = -1;
    private boolean structuredContent;
    private String filePath;
    private boolean fromNavigation;

    public String getContentFile() {
        return contentFile;
    }

    public void setContentFile(String contentFile) {
        this.contentFile = contentFile;
    }

    /**
     * Returns the same map object that was set, not a copy, so a caller that changes it changes
     * what every later reader sees; null until set.
     */
    public HashMap<String, Object> getMapExtras() {
        return mapExtras;
    }

    public void setMapExtras(HashMap<String, Object> mapExtras) {
        this.mapExtras = mapExtras;
    }

    public int getNavigateToIndex() {
        return navigateToIndex;
    }

    public void setNavigateToIndex(int navigateToIndex) {
        this.navigateToIndex = navigateToIndex;
    }

    public boolean isStructuredContent() {
        return structuredContent;
    }

    public void setStructuredContent(boolean structuredContent) {
        this.structuredContent = structuredContent;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isFromNavigation() {
        return fromNavigation;
    }

    public void setFromNavigation(boolean fromNavigation) {
        this.fromNavigation = fromNavigation;
    }
}
