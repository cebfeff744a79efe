/*
 * Static helpers for the free-flow reader that turn launch intents and content XML into a page
 * list and a starting page, then load pages into a WebView and update the header. The methods
 * connect through their values: getExtraParams yields a 0-based navigation index and the content
 * XML, getArrayPagesList turns XML into a list of page maps plus a TOC instance id and page index,
 * getFirstPageIndex picks an index into that list, and setMblurbDetails reads the chosen entry
 * through getCurrPageDetails. loadFileInWebView and getInternalLink build URLs, and
 * scrollInWebView runs page JavaScript.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.MapUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Attribute;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

/**
 * Every member is static and the class keeps no state of its own; the only shared values read are
 * PapyrusConst.CURRENT_BOOK_ID and CURRENT_BOOK_NAME.
 */
public class FFUtils {

    /**
     * Returns {instanceId, name} for one page map. With a "type" key the name comes from TabName,
     * falling back to Caption, and the passed id is replaced by ObjInstanceId, which is null if
     * that key is missing. Without "type" the name comes from "name" and the passed id is kept
     * unless the map has ObjInstanceId. Example: {type=x, Caption=Intro} with id T gives {null,
     * "Intro"}.
     */
    public static String[] getCurrPageDetails(HashMap<String, String> viewMap,
            String strInstanceId) {
        String strType = viewMap.get("type");
        String strURL = viewMap.get("url");
        String strName = null;

        if (strType != null) {

            strInstanceId = viewMap.get("ObjInstanceId");
            strName = viewMap.get("TabName");
            if (strName == null) {
                strName = viewMap.get("Caption");
            }

        } else {
            strName = viewMap.get("name");

        }
        if (viewMap.containsKey("ObjInstanceId")) {
            strInstanceId = viewMap.get("ObjInstanceId");
        }

        return new String[] { strInstanceId, strName };
    }

    /**
     * Copies launch values from the intent's "BundleExtra" bundle into an ExtraParamsData. Without
     * that bundle every field keeps its default: index -1, nulls and false. With "hashMapExtra"
     * the path and index come from that map; otherwise the path is the bundle's own "filePath"
     * string and fromNavigation stays false.
     */
    public static ExtraParamsData getExtraParams(Intent objIntent) {

        ExtraParamsData objExtraParams = new ExtraParamsData();

        int intContentPageIndex = -1;
        String strFilePath = null;
        String strXmlData = null;
        HashMap<String, Object> objMapExtras = null;
        boolean blnIsStructuredContent = false;
        boolean blnFromNavigation = false;

        Bundle objBundle = objIntent.getBundleExtra("BundleExtra");
        if (objBundle != null) {

            if (objBundle.containsKey("hashMapExtra")) {

                blnFromNavigation = objBundle.getBoolean("fromNavigation");

                objMapExtras = (HashMap<String, Object>) objBundle
                        .getSerializable("hashMapExtra");
                if (objMapExtras != null) {
                    if (objMapExtras.containsKey("pageIndex")) {
                        // pageIndex arrives 1-based and is stored 0-based, so 3 becomes 2; a
                        // missing key leaves -1, which getFirstPageIndex treats as out of range.
                        intContentPageIndex = ((Integer) objMapExtras
                                .get("pageIndex")).intValue() - 1;
                    }

                    String strKey = null;
                    // The lower-case key wins when both spellings are present.
                    if (objMapExtras.containsKey("filePath")) {
                        strKey = "filePath";
                    } else if (objMapExtras.containsKey("FilePath")) {
                        strKey = "FilePath";
                    }

                    if (strKey != null) {
                        strFilePath = (String) objMapExtras.get(strKey);
                    }
                }
            } else {
                strFilePath = objBundle.getString("filePath");
            }

            // whether structured content or not
            String strActionParameters = objBundle.getString("ActionParameters");
            if (strActionParameters != null) {
                // ActionParameters is a serialized string that MapUtils turns into a map;
                // IsStructured defaults to "false" when absent, and ContentFile becomes the
                // content file value.
                HashMap<String, String> objActionParams = (HashMap<String, String>) MapUtils
                        .convertToMap(strActionParameters);
                blnIsStructuredContent = TextUtils.parseStringToBoolean(Utils
                        .getKeyValue(objActionParams, "IsStructured", "false"));
                strXmlData = objActionParams.get("ContentFile");
            }

        }

        objExtraParams.setContentFile(strXmlData);
        objExtraParams.setMapExtras(objMapExtras);
        objExtraParams.setNavigateToIndex(intContentPageIndex);
        objExtraParams.setStructuredContent(blnIsStructuredContent);
        objExtraParams.setFilePath(strFilePath);
        objExtraParams.setFromNavigation(blnFromNavigation);

        return objExtraParams;
    }

    /**
     * Picks the starting page: the requested index if it lies inside lstData, else 0. A non-null
     * URL then overrides that with the first entry whose "url" matches ignoring case, skipping
     * entries without a url. Example: index 5 with 3 entries gives 0, and a URL matching entry 1
     * then gives 1; with no match the earlier choice stands.
     */
    public static int getFirstPageIndex(int intNavigateToIndex,
            ArrayList<HashMap<String, String>> lstData,
            String strRequestedStateUrl) {
        int intInitialIndex = 0;

        if (intNavigateToIndex >= 0 && intNavigateToIndex < lstData.size()) {
            intInitialIndex = intNavigateToIndex;
        }

        if (strRequestedStateUrl != null) {
            String strNavigateToUrl = strRequestedStateUrl;

            for (int count = 0; count < lstData.size(); count++) {
                HashMap<String, String> currMap = lstData.get(count);
                String strUrl = currMap.get("url");
                if (strUrl == null) {
                    continue;
                }

                if (strNavigateToUrl.equalsIgnoreCase(strUrl)) {
                    intInitialIndex = count;
                    break;
                }
            }
        }

        return intInitialIndex;

    }

    /**
     * nIndex must be a valid index into lstData. When blnFreeFlowMblurbEnable is true, initMblurb
     * builds a new mblurb control; otherwise only an existing control is updated. Either way the
     * page's instance id is then saved as the last free-flow read for the current book.
     */
    public static void setMblurbDetails(Context mContext,
            FreeFlowHeader objFreeFlowHeader, int nIndex,
            ArrayList<HashMap<String, String>> lstData,
            String strTocInstanceId, boolean blnFreeFlowMblurbEnable) {

        HashMap<String, String> currMap = lstData.get(nIndex);
        String[] arrInstDetails = FFUtils.getCurrPageDetails(currMap,
                strTocInstanceId);

        if (blnFreeFlowMblurbEnable == true) {
            objFreeFlowHeader.initMblurb(arrInstDetails[0],
                    arrInstDetails[1]);
        } else {
            objFreeFlowHeader.setMblurbDetails(arrInstDetails[0],
                    arrInstDetails[1]);
        }

        Utils.Logv("GloballastRead", "GloballastRead_book Id : "
                + PapyrusConst.CURRENT_BOOK_ID + " instanceId : "
                + arrInstDetails[0] + " structuredDataId : " + null);

        Utils.storelastFFReadDetails(mContext, PapyrusConst.CURRENT_BOOK_ID,
                PapyrusConst.CURRENT_BOOK_NAME, arrInstDetails[0], false, "",
                "");

    }

    /**
     * Parses the XML and returns Object[]{page-map list, TOC instance id, page index}, so callers
     * cast each slot. A null parse gives an empty list, null and -1. The root name, compared
     * ignoring case, decides the source: chapter reads its page children and instanceId, object
     * searches its ancestors for an item, and any other root reads its own object children.
     */
    public static Object[] getArrayPagesList(String strXMLData,
            XMLParser objXmlParser) {
        Node objNode = DataProcessor.parseXMLNode(strXMLData, objXmlParser);

        String strTocInterectiveComponent = "item";
        ArrayList<HashMap<String, String>> lstData = new ArrayList<HashMap<String, String>>();
        String strTocInstanceId = null;
        int nPageIndex = -1;
        Node objParentEx;
        Attribute objAttribute;
        if (objNode != null) {
            String strRoot = objNode.getName();

            if (strRoot.equalsIgnoreCase("chapter")) {
                lstData = DataProcessor.parsePropertiesFromNode(objNode, "page");
                objAttribute = ((DefaultElement) objNode)
                        .attribute("instanceId");
                strTocInstanceId = objAttribute.getValue();
            } else if (strRoot.equalsIgnoreCase("object")) {

                objParentEx = objNode;

                Attribute objSelInstId = ((DefaultElement) objParentEx)
                        .attribute("ObjInstanceId");
                String strSelInstanceId = null;
                if (objSelInstId != null) {
                    strSelInstanceId = objSelInstId.getValue();
                }
                // The page index is the last segment of ObjInstanceId, split on
                // INSTANCE_ID_SPLIT_CHAR when present, else on '|'. Example: "a|b|4" gives 4,
                // while a value with one segment leaves -1.
                if (strSelInstanceId != null) {
                    String strSplitInstanceIds[] = null;
                    if (strSelInstanceId
                            .contains(PapyrusConst.INSTANCE_ID_SPLIT_CHAR)) {
                        strSplitInstanceIds = strSelInstanceId
                                .split(PapyrusConst.INSTANCE_ID_SPLIT_CHAR
                                        .toString());
                    } else {
                        strSplitInstanceIds = strSelInstanceId.split("\\|");
                    }
                    if (strSplitInstanceIds.length > 1) {
                        nPageIndex = TextUtils
                                .parseStringToInt(
                                        strSplitInstanceIds[strSplitInstanceIds.length - 1],
                                        -1);
                    }
                }

                // look up to five ancestors for the enclosing item
                for (int count = 1; count <= 5; count++) {
                    // If no item appears within five levels, lstData stays empty even when
                    // nPageIndex was set above.
                    objParentEx = objParentEx.getParent();
                    if (objParentEx == null) {
                        break;
                    }
                    if (objParentEx != null
                            && objParentEx.getName().equalsIgnoreCase(
                                    strTocInterectiveComponent)) {

                        lstData = DataProcessor.parsePropertiesFromNode(
                                objParentEx, "object");

                        break;
                    }
                }

            } else {
                lstData = DataProcessor
                        .parsePropertiesFromNode(objNode, "object");
            }

        }

        return new Object[] { lstData, strTocInstanceId, nPageIndex };
    }

    /**
     * Builds the URL in a fixed order (base url, Highlight parameter, other parameters, then a
     * #selector fragment) and loads it. Example: "p.html" with Highlight "a%20b", selector "s1"
     * and k=1 gives "p.html?Highlight=a b&k=1#s1". Exceptions are logged, and no URL is loaded.
     */
    public static void loadFileInWebView(WebView currentView, String strUrl,
            HashMap<String, Object> rawParams) {

        Utils.Logd("loading url", "loading url :" + strUrl);
        String strQueryParamsToLoad1 = "";
        String strQueryParamsToLoad2 = "";
        String strUrlFinal = "";
        String strParamsToLoad = "";
        try {

            if (rawParams != null) {
                if (rawParams.containsKey("Highlight")) {
                    try {
                        // The Highlight value is URL-decoded before use, so "a%20b" becomes "a b";
                        // a failed decode leaves strParamsToLoad empty and Highlight out of the
                        // URL.
                        strParamsToLoad = "Highlight="
                                + URLDecoder.decode(
                                        (String) rawParams.get("Highlight"),
                                        "UTF-8");
                    } catch (UnsupportedEncodingException e) {

                        e.printStackTrace();
                    }
                }
                if (rawParams.containsKey("selector")) {
                    strQueryParamsToLoad2 = rawParams.get("selector")
                            .toString();
                    // An empty selector adds no fragment, and a non-empty one is appended last as
                    // "#value".
                    if (!(strQueryParamsToLoad2.equals(""))) {
                        strQueryParamsToLoad2 = "#" + strQueryParamsToLoad2;
                    }
                }

                // All remaining entries become key=value pairs joined by '&', in HashMap iteration
                // order, which is unspecified; values are added with toString() and no encoding.
                Iterator<Map.Entry<String, Object>> iterator = rawParams
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = iterator.next();
                    if (!("selector".equalsIgnoreCase(((String) entry.getKey())
                            .toString()))
                            && !("Highlight".equalsIgnoreCase(((String) entry
                                    .getKey()).toString()))) {
                        if (strQueryParamsToLoad1.equals("")) {
                            strQueryParamsToLoad1 = strQueryParamsToLoad1
                                    + ((String) entry.getKey()) + "="
                                    + ((entry.getValue()).toString());
                        } else {
                            strQueryParamsToLoad1 = strQueryParamsToLoad1
                                    + "&" + ((String) entry.getKey()) + "="
                                    + ((entry.getValue()).toString());

                        }
                    }
                }

            }

            if (strParamsToLoad != null) {
                if (!(strParamsToLoad.equals(""))) {
                    // The '?' is added only when the URL has none; otherwise '&' joins the
                    // Highlight param to the existing query string.
                    if (!(strUrl.contains("?"))) {
                        strParamsToLoad = "?" + strParamsToLoad;
                    } else {
                        strParamsToLoad = "&" + strParamsToLoad;
                    }
                }
            } else {
                strParamsToLoad = "";
            }
            if (!(strQueryParamsToLoad1.equals(""))) {
                // These parameters take the '?' only when the URL has none and no Highlight was
                // added; otherwise they follow with '&'.
                if (!(strUrl.contains("?")) && strParamsToLoad.equals("")) {
                    strQueryParamsToLoad1 = "?" + strQueryParamsToLoad1;
                } else {
                    strQueryParamsToLoad1 = "&" + strQueryParamsToLoad1;
                }
            }
            CustomLog.writeCustomLog("loadFileInWebView, url --> " + strUrl
                    + " queryStringToLoad --> " + strParamsToLoad);
            strUrlFinal = strUrl + strParamsToLoad + strQueryParamsToLoad1;
            if (strQueryParamsToLoad2 != null) {
                strUrlFinal = strUrlFinal + strQueryParamsToLoad2;
            }

            currentView.loadUrl(strUrlFinal);
            Utils.Logd("url loadfileinwebview", "loadfileinwebview" + strUrl
                    + strParamsToLoad + strQueryParamsToLoad1);
        } catch (Exception e) {
            CustomLog.writeCustomLog("FFUTILS loadFileInWebView :- " + e);
        }
    }

    public static String getInternalLink(boolean blnIsStructuredContent,
            String strFragmentName, String strInstanceId, String strHref) {
        StringBuffer sb = null;
        String strInternalLink = "papertrell://navigatetocomponent/"
                + strFragmentName + "?";

        if (blnIsStructuredContent) {
            sb = new StringBuffer(strHref);
            // the id value starts two characters after "@ObjInstanceId" and ends at the next quote
            int startIndex = sb.indexOf("@ObjInstanceId") + 16;
            String ObjInstanceId = sb.substring(sb.indexOf("@ObjInstanceId")
                    + 16);
            int tempendIndex = ObjInstanceId.indexOf("'") + startIndex;
            sb.replace(startIndex, tempendIndex, strInstanceId);

            strInternalLink = strInternalLink + "IsStructured=True"
                    + "&ContentFile="
                    + Encoder.utf8Encode(sb.toString());

        } else {
            strInternalLink = strInternalLink
                    + "filePath="
                    + Encoder.utf8Encode(strHref)
                    + "&@ObjInstanceId="
                    + strInstanceId;

        }

        return strInternalLink;
    }

    /**
     * Passes the anchor to the page's navigateToAnchorName as a single-quoted JavaScript string.
     * Backslashes are doubled before quotes are escaped, so the new backslashes are not doubled
     * again: it's becomes it\'s. A null view or anchor does nothing.
     */
    public static void  scrollInWebView(WebView currentView, String anchorName) {
         if (anchorName != null && currentView != null) {
             CustomLog.writeCustomLog("scrollInWebView, url --> " + anchorName);
             String safeAnchorName = anchorName.replace("\\", "\\\\").replace("'", "\\'");
             String js = "javascript:navigateToAnchorName('" + safeAnchorName + "')";
             Utils.callJavascript(currentView, js);
         }
    }

}
