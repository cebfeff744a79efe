/*
 * Carries one group built by GroupXMLHandler: the name, display text and type from the Group
 * element's attributes, and the list of its items. Each item is a map from child element name to
 * trimmed text, and the list is kept and returned by reference.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupData {

    private String groupName;
    private String displayText;
    private String groupType;
    private ArrayList<HashMap<String, String>> arrGroupItems;

    public GroupData(String groupName, String displayText, String groupType,
                     ArrayList<HashMap<String, String>> arrGroupItems) {
        this.groupName = groupName;
        this.displayText = displayText;
        this.groupType = groupType;
        this.arrGroupItems = arrGroupItems;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getGroupType() {
        return groupType;
    }

    public ArrayList<HashMap<String, String>> getArrGroupItems() {
        return arrGroupItems;
    }

}
