/*
 * Plain holder that SearchContentHelper fills from a link element's attributes, using an empty
 * string for any attribute that is missing.
 */
package net.dravafen.papertrell.components.homesearch;

/**
 * One place a phrase leads to: the component to open and the anchor (selector) in it.
 */
public class SearchLinkItem {

    public String selector;

    public String componenetId;

    /** Filled in from componenetId when the phrase is first tapped. */
    public String componentName;
}
