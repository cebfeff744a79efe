/*
 * Plain holder built by SearchContentHelper. phraseName is empty when the attribute is absent, and
 * searchLinks holds one item per nested link in document order.
 */
package net.dravafen.papertrell.components.homesearch;

import java.util.ArrayList;

/**
 * One searchable phrase and the places (links) it leads to.
 */
public class SearchList {

    public String phraseName;

    public ArrayList<SearchLinkItem> searchLinks = new ArrayList<SearchLinkItem>();

    /** Set once the links' component names have been looked up. */
    public boolean searchLinkItemsAdded = false;
}
