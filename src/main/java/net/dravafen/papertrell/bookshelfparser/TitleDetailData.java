/*
 * Bundles the three maps that TitleDetailHandler fills for one title: detail fields by element
 * name, fields found inside Shared, and title activities by name. Each activity array has three
 * slots. For "Rating" these hold value, count and user rating; any other activity has its value
 * followed by two empty strings. The maps are held by reference.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.HashMap;

public class TitleDetailData {

    private HashMap<String, String> mapDetailsProperties;
    private HashMap<String, String> mapSharedProperties;
    private HashMap<String, String[]> mapTitleActivityProperties;

    public TitleDetailData(final HashMap<String, String> mapDetailsProperties,
                           final HashMap<String, String> mapSharedProperties,
                           final HashMap<String, String[]> mapTitleActivityProperties) {
        this.mapDetailsProperties = mapDetailsProperties;
        this.mapSharedProperties = mapSharedProperties;
        this.mapTitleActivityProperties = mapTitleActivityProperties;
    }

    public HashMap<String, String> getMapDetailsProperties() {
        return mapDetailsProperties;
    }

    public HashMap<String, String> getMapSharedProperties() {
        return mapSharedProperties;
    }

    public HashMap<String, String[]> getMapTitleActivityProperties() {
        return mapTitleActivityProperties;

    }
}
