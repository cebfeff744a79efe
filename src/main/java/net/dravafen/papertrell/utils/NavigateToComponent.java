/*
 * Turns a navigation instance ID into a component screen and starts it through
 * PapyrusBaseLibraryActivity, passing a Bundle of extras. Static state is tied to the current
 * book. index.json fills three maps: component keys to a file id, context keys to a file id, and
 * file id to an XML path. The components node is read from the shared app XML parser, and
 * initBookParser reloads all of this when PapyrusConst.CURRENT_BOOK_ID changes.
 * navigateToComponent stores the context, ID and extras in fields that the private helpers read.
 * It then takes one of three paths: internal linking, a full-page link ending in "_sc_", or a
 * search of the book XML that follows the enclosing menu object, page or item.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigateToComponent {
    /**
     * XPath that initBookParser uses to take the components element; startComponent searches
     * beneath it.
     */
    private static final String componentExp = "/app/components";
    /**
     * Instance returned by getInstance; the constructor is public, so other instances can also
     * exist.
     */
    private static NavigateToComponent currInstance = null;
    /**
     * Components node of the current book; it keeps its old value when PapyrusConst.APP_XML_PARSER
     * is null.
     */
    private static Node objectnode;
    /**
     * Book ID the maps were last built for; setKeys rebuilds them only when this differs, ignoring
     * case, from PapyrusConst.CURRENT_BOOK_ID.
     */
    private static String prevBookID = null;
    /**
     * File id ("id") to relative XML path ("path") from index.json's files list; entries that
     * carry a "type" key are left out.
     */
    private static HashMap<Integer, String> mapFiles = new HashMap<Integer, String>();
    /**
     * Context key ("k") to file id ("f"); processMblurbNavigation uses it to pick an external XML
     * file to search.
     */
    private static HashMap<String, Integer> mapContextKeys = new HashMap<String, Integer>();
    /**
     * Component key to file id; processInternalLinking uses it to fill the XmlFile extra.
     */
    private static HashMap<String, Integer> mapComponentKeys = new HashMap<String, Integer>();
    private Context mContext;
    private Bundle extras = null;
    private String instanceID;

    public NavigateToComponent()
    {
        super();
        // Runs the same book loading as getInstance, so an instance built directly starts with
        // current maps and components node.
        initBookParser();
    }

    /**
     * Returns true only when a component was started. An ID ending in "_sc_" always takes the
     * full-page path, even when fromInternalLinking is true. Exceptions from the full-page and
     * search paths become false.
     */
    public boolean navigateToComponent(Context c, String instanceID, boolean fromInternalLinking, Bundle extras)
    {
        this.mContext = c;
        this.instanceID = instanceID;
        this.extras = extras;

        // The caller's bundle is modified in place. A null bundle is replaced so that later puts
        // never hit null.
        if (this.extras == null)
            this.extras = new Bundle();

        // This is set before the empty-ID check, so the flag is in the bundle even when the call
        // returns false.
        this.extras.putBoolean("fromNavigation", true);

        if (instanceID == null || instanceID.equals(""))
            return false;
        boolean fullPageLink = instanceID.endsWith("_sc_");

        if (fromInternalLinking && !fullPageLink)
            return processInternalLinking();
        else
            try
            {
                // Subtracting 4 removes exactly the "_sc_" suffix; for example "x12_sc_" becomes
                // "x12", which is then opened as structured content.
                return fullPageLink ? startComponent(instanceID.substring(0,
                        instanceID.length() - 4), fullPageLink)
                        : processMblurbNavigation();
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
    }

    private static String getAppDictionaryJsonFile()
    {
        return FileUtils.getSDCardPathOf("index.json");
    }

    /**
     * Each element must be an object with a string "k" and an int "f". A bad element throws
     * JSONException and the rest are skipped. A duplicate key keeps the last value.
     */
    private static void setKeysToHashmap(HashMap<String, Integer> mapToSet, JSONArray fromJsonArr) throws JSONException
    {
        int arrSize = fromJsonArr.length();

        for (int i = 0; i < arrSize; i++)
        {
            JSONObject obj = fromJsonArr.getJSONObject(i);
            mapToSet.put(obj.getString("k"), obj.getInt("f"));
        }
    }

    /**
     * Two lookups: ID to file id, then file id to path. It gives null when the ID is not a key,
     * because mapFiles holds only int keys.
     */
    private String getExternalXMLFile(HashMap<String, Integer> searchInMap, String instanceID)
    {
        String externalXmlFile = null;
        Integer contextKey;
        try {
            contextKey = searchInMap.get(instanceID);
            externalXmlFile = mapFiles.get(contextKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return externalXmlFile;

    }

    /**
     * Climbs at most 7 ancestors, passing over any that are not named "object". The first "object"
     * ancestor decides the result: it is returned if its type is MenuItem, Button or Image in any
     * case, otherwise the search stops with null.
     */
    private Node checkParentObjIsMenuNode(Node fromInstanceIDNode) {

        Node pNode = null, o = null;
        o = fromInstanceIDNode;
        Element e = null, p = null;
        int count = 0;
        while (count < 7) {
            count++;
            p = o.getParent();
            pNode = p;
            o = pNode;
            if (pNode == null)
                return null;
            if (!pNode.getName().equalsIgnoreCase("object"))
                continue;
            e = (Element) pNode;
            String objType = p.attributeValue("type");
            if (objType != null && (objType.equalsIgnoreCase("MenuItem")
                    || objType.equalsIgnoreCase("Button") || objType
                    .equalsIgnoreCase("Image")))
                return pNode;
            else
                break;
        }
        return null;
    }

    private boolean processMblurbNavigation() throws Exception
    {
        XMLParser currBookparser = PapyrusConst.APP_XML_PARSER;
        Node foundNode = null;
        Node fromInstanceIDNode = null;
        String externalXmlFile = null;
        // If the ID is a context key, its book XML file is searched instead of the shared app XML.
        externalXmlFile = getExternalXMLFile(mapContextKeys, instanceID);
        if (externalXmlFile != null)
        {
            currBookparser = new XMLParser(FileUtils.getSDCardPathOf(externalXmlFile));
        }
        // Stores null when no external file was found.
        extras.putString("XmlFile", externalXmlFile);
        // Matches the first attribute anywhere whose value contains the ID, so the test is
        // substring containment, not equality.
        fromInstanceIDNode = (Node) currBookparser.parse("//attribute::*[contains(., '" + instanceID + "')]", XPathConstants.NODE);

        foundNode = checkParentObjIsMenuNode(fromInstanceIDNode);
        if (foundNode != null) {
            String startXpath;
            String actionParam;
            String actionParamXPath = "properties/property[@name='ActionParameters']/@value";
            String actionXPath = "properties/property[@name='Action']/@value";
            String inernalLinkString = "properties/property[@name='InternalLink']/@value";
            // These relative paths read the Action, ActionParameters and InternalLink properties
            // of the menu object.
            Node actionNode = foundNode.selectSingleNode(actionXPath);
            Node actionParamNode = foundNode.selectSingleNode(actionParamXPath);

            Node internalLinkAction = foundNode.selectSingleNode(inernalLinkString);

            startXpath = actionNode != null ? actionNode.getStringValue().trim() : null;
            actionParam = actionParamNode != null ? actionParamNode.getStringValue().trim() : null;
            if (actionParamNode != null) {
                extras.putString("ActionParameters", actionParam);

            }
            if (internalLinkAction != null) {
                extras.putString("InternalLink", internalLinkAction.getStringValue().trim());
            }
            // A menu object with no Action value falls through to the ObjInstanceId handling
            // below.
            if (startXpath != null)
            {
                Utils.Logd("node", "node: start xpath:" + startXpath + " :actionparam:" + actionParam);
                PapyrusBaseLibraryActivity.startComponent(mContext, startXpath, extras, true);
                return true;
            }
        }

        if (fromInstanceIDNode.getName().equalsIgnoreCase("ObjInstanceId")) {
            Element pageNode = null;
            Element itemNode = null;
            String itemInstnanceId = null;
            Element chapterNode = null;
            int pageNumber = -1;
            // The ID belongs to a page: the page URL goes into filePath, and the chapter is
            // opened.
            if (fromInstanceIDNode.getParent().getName().equalsIgnoreCase("page")) {
                pageNode = fromInstanceIDNode.getParent();
                String filePath = pageNode.attribute("url").getValue();

                // getParentNode checks the attribute itself and then its ancestors, up to 5 nodes
                // in total.
                chapterNode = (Element) getParentNode(fromInstanceIDNode, "chapter");

                if (chapterNode != null) {
                    Utils.Logd("node", "node: chapterNode:" + chapterNode.asXML());
                    String instanceId = chapterNode.attribute("instanceId").getValue();
                    extras.putString("filePath", filePath);
                    return startComponent(instanceId, false);
                }

            }

            // Action is read from the properties element that sits beside the attribute, under the
            // attribute's parent element.
            String actionXPath = "../properties/property[@name='Action']/@value";
            Node actionParamNode;
            actionParamNode = fromInstanceIDNode.selectSingleNode(actionXPath);
            String startXpath = actionParamNode.getStringValue();
            itemNode = fromInstanceIDNode.getParent();
            if (itemNode != null) {
                // pageNumber is the 1-based position of itemNode among the element children of its
                // parent, and non-element nodes are not counted. For example, children [text,
                // elemA, text, itemNode] give 2.
                List list = itemNode.getParent().selectNodes("child::node()");
                int cnt = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof DefaultElement) {
                        cnt++;
                        if (list.get(i) != itemNode)
                            continue;
                        else {
                            pageNumber = cnt;
                            break;
                        }
                    }
                }

                // Walk up to the enclosing item element
                Node o = itemNode;
                // Checks up to six ancestors for an "item" element and moves itemNode to it, so
                // the ContentFile path below points at that item.
                for (int i = 0; i <= 5; i++) {
                    Node parent = o.getParent();
                    if (parent.getName().equalsIgnoreCase("item")) {
                        itemInstnanceId = parent.selectSingleNode("./@instanceId").getStringValue();
                        itemNode = (Element) parent;
                        break;
                    } else {
                        o = parent;
                    }
                }
            }
            if (itemInstnanceId != null) {
                if (extras == null) {
                    extras = new Bundle();
                }
                if (pageNumber != -1) {
                    // Reuses an existing hashMapExtra so its other entries are kept. The same map
                    // object is put in the bundle before pageIndex is added.
                    HashMap<String, Integer> hm = (extras != null && extras.containsKey("hashMapExtra")) ? (HashMap<String, Integer>) extras.getSerializable("hashMapExtra") : new HashMap<String, Integer>();
                    if (!extras.containsKey("hashMapExtra")) {
                        extras.putSerializable("hashMapExtra", hm);
                    }
                    hm.put("pageIndex", pageNumber);
                }
                // For an item at "/app/book/item" with instanceId "7", this gives
                // "ContentFile=/app/book/item[@instanceId='7']".
                extras.putString("ActionParameters", "ContentFile=" + itemNode.getPath()
                        + "[@instanceId='" + itemInstnanceId + "']");
                PapyrusBaseLibraryActivity.startComponent(mContext, startXpath, extras, true);
                return true;
            }

        } else {
            try {
                // Any other attribute name is treated as a non-structured component ID. The result
                // is not used, so this branch returns false.
                startComponent(instanceID, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns someElement itself or the first ancestor whose name matches value, ignoring case,
     * checking at most 5 nodes; otherwise it returns null.
     */
    private Node getParentNode(Node someElement, String value) {

        int count = 0;
        Node parent = null;
        if (someElement != null) {
            while (count < 5) {
                count++;

                if (someElement.getName().equalsIgnoreCase(value)) {
                    parent = someElement;
                    return parent;
                } else {
                    parent = someElement.getParent();
                    someElement = parent;
                }
            }
        }
        return null;
    }

    /**
     * Builds ActionParameters from hashMapExtra. For example, IsStructured "true" and ContentFile
     * "a.xml" give "IsStructured=true&ContentFile=a.xml&". If neither key is present, any
     * ActionParameters already in the bundle stays.
     */
    private boolean processInternalLinking()
    {
        if (extras != null)
        {
            HashMap<String, String> hashMapExtra = (extras != null && extras.containsKey("hashMapExtra")) ? (HashMap<String, String>) extras.getSerializable("hashMapExtra") : null;

            if (hashMapExtra != null)
            {
                String actionParam = "";
                if (hashMapExtra.containsKey("IsStructured"))
                    actionParam = "IsStructured=" + hashMapExtra.get("IsStructured") + "&";

                if (hashMapExtra.containsKey("ContentFile"))
                    actionParam += "ContentFile=" + hashMapExtra.get("ContentFile") + "&";

                if (hashMapExtra.containsKey("parameters"))
                {
                    String params = hashMapExtra.get("parameters");
                }

                if (!actionParam.equals(""))
                {
                    if (extras == null)
                        extras = new Bundle();

                    extras.putString("ActionParameters", actionParam);
                }
            }
        }

        if (extras == null)
            extras = new Bundle();
        // May be null when the ID is not a component key.
        extras.putString("XmlFile", getExternalXMLFile(mapComponentKeys, instanceID));

        return PapyrusBaseLibraryActivity.startComponenetWithInstanceID(mContext, instanceID, extras);
    }

    /**
     * Finds the first element under the components node whose value attribute contains the ID,
     * then climbs up to 15 ancestors. In structured mode, the nearest "properties" ancestor gives
     * the content data, and the "component" ancestor supplies the Template that FF01 opens with.
     * Otherwise, the first "component" ancestor's instanceId is started.
     */
    private boolean startComponent(String instanceID, boolean isStructuredContent) throws Exception
    {

        String nodeQuery = "//*[contains(@" + "value" + ", '" + instanceID + "')]";
        Node foundNOde = objectnode.selectSingleNode(nodeQuery);
        Element parent;
        Node o = foundNOde;
        int parentlimit = 0;
        String tag = null;
        boolean found = false;

        StructureContentData data = null;

        while (parentlimit <= 14)
        {
            parentlimit++;
            parent = o.getParent();
            o = parent;
            if (o instanceof Element)
            {
                parent = (Element) o;
                tag = parent.getQName().getQualifiedName();
                // found limits this to the nearest properties element.
                if (!found && tag.equalsIgnoreCase("properties") && isStructuredContent)
                {
                    HashMap<String, String> mapMenuProperties = DataProcessor.parsePropertiesFromNode(o).get(0);
                    data = this.getStructuredContentData(mapMenuProperties);
                    found = true;
                }
                else
                {
                    if (tag.equalsIgnoreCase("component"))
                    {
                        if (isStructuredContent)
                        {
                            data.templatePath = ((Element) o.selectObject(".//sections/section[@name='ComponentProperties']/properties/property[@name='Template']")).attribute("value").getValue();
                            if (extras == null)
                                extras = new Bundle();
                            extras.putSerializable("structureContentExtra", data);
                            return PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.components.freeflowcontent.FF01", extras);
                        }
                        else
                        {
                            String componentInstanceId = parent.attribute("instanceId").getValue();
                            return PapyrusBaseLibraryActivity.startComponenetWithInstanceID(mContext, componentInstanceId, extras);
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The fourth field is always empty here; startComponent sets templatePath afterwards.
     */
    private StructureContentData getStructuredContentData(
            HashMap<String, String> mapMenuProperties) {

        return new StructureContentData(
                mapMenuProperties.get("DataID"),
                mapMenuProperties.get("UID"),
                mapMenuProperties.get("Caption"),
                "",
                mapMenuProperties.get("DataSrc"));
    }

    /**
     * Reloads on every call, so a change of book is picked up before the shared instance is
     * reused.
     */
    public static NavigateToComponent getInstance()
    {
        initBookParser();
        if (currInstance == null)
            currInstance = new NavigateToComponent();
        return currInstance;
    }

    private static void setKeys() throws Exception
    {
        // prevBookID is updated in initBookParser even when this method throws, so a failed load
        // is not retried until the book changes.
        if (prevBookID == null || !prevBookID.equalsIgnoreCase(PapyrusConst.CURRENT_BOOK_ID))
        {
            JSONObject jObject = new JSONObject(TextUtils.getStringData(getAppDictionaryJsonFile()));
            // Cleared so that keys from the previous book do not remain. A parse failure partway
            // through leaves the maps partly filled.
            mapFiles.clear();
            mapContextKeys.clear();
            mapComponentKeys.clear();

            setKeysToHashmap(mapComponentKeys, jObject.getJSONObject("componentKeys").getJSONArray("data"));
            setKeysToHashmap(mapContextKeys, jObject.getJSONObject("contextKeys").getJSONArray("data"));
            JSONArray jsonfiles = jObject.getJSONObject("files").getJSONArray("data");
            int sizeFiles = jsonfiles.length();

            for (int i = 0; i < sizeFiles; i++)
            {
                JSONObject jsonObj = jsonfiles.getJSONObject(i);

                if (!jsonObj.has("type"))
                    mapFiles.put(jsonObj.getInt("id"), jsonObj.getString("path"));
            }
        }
    }

    private static void initBookParser()
    {
        try
        {
            setKeys();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        prevBookID = PapyrusConst.CURRENT_BOOK_ID;
        // With no parser, objectnode keeps its previous value.
        if (PapyrusConst.APP_XML_PARSER != null)
            objectnode = (Node) (PapyrusConst.APP_XML_PARSER.parse(componentExp, XPathConstants.NODE));
    }
}
