/*
 * Turns a SAX stream of entity-instance XML into CommentListData objects, one for each
 * EntityInstanceDTO element. startElement raises a flag for the element being entered, and
 * characters stores text into the field chosen by the first raised flag. endElement lowers the
 * flags and, at the close of each EntityInstanceDTO, builds a CommentListData from the stored
 * fields and appends it to commentlist. Some choices depend on the text seen just before an
 * element, held in _tmpValue, so element order in the input matters. The handler also records the
 * CurrentGMT text in serverGMT for its owner to read.
 */
package net.dravafen.papertrell.sociallayer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MBDefaultHandler extends DefaultHandler {

    /**
     * Replaced by startDocument at the start of every parse; the owner returns this reference
     * directly.
     */
    ArrayList<CommentListData> commentlist;
    private ArrayList<SubComment> subcommentlist;
    private CommentListData comments;
    private SubComment subcomment;
    /**
     * Trimmed text of the most recent characters call; startElement uses it to decide what a Value
     * or Count element holds.
     */
    private String _tmpValue = "";
    private String _tmpKey = "";
    public HashMap<String, String> userList = new HashMap<String, String>();
    /**
     * Per-instance values are overwritten rather than cleared between instances, so an instance
     * that lacks an element keeps the previous instance's value.
     */
    private String Commentid, CommentText, DisplayName, CreatedDate, subCommentText, subCommentid, subDisplayName, subCreatedDate;
    private String instanceParentId;
    private int subLikeCount, subCommentCount;
    public String serverGMT;
    /**
     * These start at 0 and, like the strings above, carry over between instances until a new count
     * is read.
     */
    private int LikeCount = 0;
    private int CommentCount = 0;
    private StringBuilder commentBuilder;
    /**
     * Each flag is set in startElement and cleared in endElement, except isGMT and isContextKey,
     * which drop after their first text chunk. characters tests the flags in a fixed order, and
     * only the first true one receives the text.
     */
    private boolean isText = false, isName = false, isEntityName = false, isChildInstanceCount = false
            , isDateModified = false, isInstanceID = false, isInstanceCount = false, isLikeCount = false
            , isCommentCount = false, isChildInstance = false, isProfileImage = false, isAuthor = false
            , isInstanceParentId = false, isGMT = false, isContextKey = false, isContextName = false;

    /**
     * Reset to an empty string after each instance is built, unlike the other per-instance fields.
     */
    private String profileImageUrl;
    /**
     * Raw IsAuthor text, reset to empty at each IsAuthor start and turned into a boolean in
     * endElement.
     */
    private String isAuthorValue;

    private String contextKey;
    private String contextName;

    public void startDocument() throws SAXException {
        commentlist = new ArrayList<CommentListData>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attrs)
            throws SAXException {
        if (localName.equalsIgnoreCase("Entityname")) {
            isEntityName = true;
        } else if (localName.equalsIgnoreCase("InstanceID")) {
            isInstanceID = true;
        } else if (localName.equalsIgnoreCase("ChildInstances")) {
            isChildInstance = true;
        } else if (localName.equalsIgnoreCase("InstanceParentId")) {
            isInstanceParentId = true;
        } else if (localName.equalsIgnoreCase("ChildInstanceCount")) {
            isChildInstanceCount = true;
        } else if (localName.equalsIgnoreCase("Value") && isEntityName) {
            if (_tmpValue.equalsIgnoreCase("text")) {
                this.commentBuilder = new StringBuilder();
                isText = true;
            } else if (_tmpValue.equalsIgnoreCase("displayname")) {
                isName = true;
            } else if (_tmpValue.equalsIgnoreCase("ProfileImageUrl")) {
                isProfileImage = true;
            }
        } else if (localName.equalsIgnoreCase("IsAuthor")) {
            // Resetting here makes an empty IsAuthor element read as false.
            isAuthor = true;
            isAuthorValue = "";
        } else if (localName.equalsIgnoreCase("InstanceCount") && isChildInstanceCount) {
            isInstanceCount = true;
        } else if (localName.equalsIgnoreCase("DateModified")) {
            isDateModified = true;
        } else if (localName.equalsIgnoreCase("Count") && isInstanceCount) {
            if (_tmpValue.toLowerCase().equals("1")) {
                isCommentCount = true;
            } else if (_tmpValue.toLowerCase().equals("12")) {
                isLikeCount = true;
            }
        } else if (localName.equalsIgnoreCase("CurrentGMT")) {
            isGMT = true;
        } else if (localName.equalsIgnoreCase("ContextKey")) {
            isContextKey = true;
        } else if (localName.equalsIgnoreCase("ContextName")) {
            isContextName = true;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {

        // The parser may split one element's text across several calls. Each chunk is trimmed,
        // except for the comment body. Most fields keep only the last chunk, while the comment
        // body is gathered untrimmed in commentBuilder.
        String value = new String(ch, start, length).trim();
        _tmpValue = value;
        if (isInstanceID) {
            Commentid = value;
        } else if (isText) {
            // The untrimmed chunk is appended and CommentText is recomputed each time, so after
            // chunks " Hello" and " world " it reads "Hello world".
            commentBuilder.append(new String(ch, start, length));
            CommentText = commentBuilder.toString().trim();
        } else if (isName) {
            DisplayName = value;
        } else if (isDateModified) {
            CreatedDate = value;
        } else if (isLikeCount) {
            // A whitespace-only chunk trims to "" and is skipped, so the count keeps the value
            // already parsed. Text that is not an integer makes parseInt throw
            // NumberFormatException out of the handler.
            if (!value.equals("")) {
                LikeCount = Integer.parseInt(_tmpValue);
            }
        } else if (isCommentCount) {
            if (!value.equals("")) {
                CommentCount = Integer.parseInt(_tmpValue);
            }
        } else if (isChildInstance) {
            if (isInstanceID) {
                subCommentid = value;
            } else if (isText) {
                subCommentText = value;
            } else if (isName) {
                subDisplayName = value;
            } else if (isDateModified) {
                subCreatedDate = value;
            } else if (isLikeCount) {
                if (!value.equals("")) {
                    subLikeCount = Integer.parseInt(_tmpValue);
                }
            } else if (isCommentCount) {
                if (!value.equals("")) {
                    subCommentCount = Integer.parseInt(_tmpValue);
                }
            }
        } else if (isInstanceParentId) {
            instanceParentId = value;
        } else if (isAuthor) {
            isAuthorValue = value;
        } else if (isGMT) {
            // The flag drops after the first chunk, so CurrentGMT text split across several calls
            // keeps only its first part.
            serverGMT = value;
            isGMT = false;
        } else if (isContextKey) {
            contextKey = value;
            // As with isGMT, only the first chunk of the ContextKey text is stored.
            isContextKey = false;
        } else if (isContextName) {
            // isContextName stays up until the contextName end tag, so later chunks overwrite
            // earlier ones.
            contextName = value;
        } else if (isProfileImage) {
            profileImageUrl = value;
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Each EntityInstanceDTO end produces one CommentListData from whatever the per-instance
        // fields hold at that moment.
        if (localName.equalsIgnoreCase("EntityInstanceDTO")) {
            try {
                // Wrap the text in a root node so that escaped markup is decoded to plain text
                String wrappedText = "<node>" + CommentText + "</node>";
                DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
                setFeatureIfSupported(mDocumentBuilderFactory,
                        "http://xml.org/sax/features/external-general-entities", false);
                setFeatureIfSupported(mDocumentBuilderFactory,
                        "http://xml.org/sax/features/external-parameter-entities", false);
                setFeatureIfSupported(mDocumentBuilderFactory,
                        "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder mDocumentBuilder = mDocumentBuilderFactory.newDocumentBuilder();
                Document doc = mDocumentBuilder.parse(new ByteArrayInputStream(wrappedText.getBytes()));
                Node commentTextnode = doc.getDocumentElement();
                // Only the first child's text is kept; for SAX text "Tom &amp; Jerry" the wrapped
                // parse yields "Tom & Jerry". If the wrapped text fails to parse, or has no child
                // as with an empty body, the exception is caught and CommentText keeps the text as
                // SAX delivered it.
                CommentText = commentTextnode.getChildNodes().item(0).getTextContent();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This local shadows the isAuthor flag within this branch only. It is true just for
            // the text "true" in any case, and false for a null or empty value.
            boolean isAuthor = false;

            if (null != isAuthorValue) {
                isAuthor = isAuthorValue.equalsIgnoreCase("true") ? true
                        : false;
            }

            comments = new CommentListData(Commentid, CommentText, DisplayName, CreatedDate,
                    LikeCount, CommentCount, subcommentlist, contextKey, contextName, profileImageUrl,
                    instanceParentId, isAuthor);
            profileImageUrl = "";
            commentlist.add(comments);
        } else if (localName.equalsIgnoreCase("DateModified")) {
            isDateModified = false;
        } else if (localName.equalsIgnoreCase("Value")) {
            if (isText) {
                isText = false;
            } else if (isName) {
                isName = false;
            } else if (isProfileImage) {
                isProfileImage = false;
            }
        } else if (localName.equalsIgnoreCase("InstanceID")) {
            isInstanceID = false;
        } else if (localName.equalsIgnoreCase("InstanceCount")) {
            isInstanceCount = false;
        } else if (localName.equalsIgnoreCase("ChildInstanceCount")) {
            isChildInstanceCount = false;
        } else if (localName.equalsIgnoreCase("Count")) {
            // Both counter flags are lowered, since at most one of them was raised for this Count.
            isCommentCount = false;
            isLikeCount = false;
        } else if (localName.equalsIgnoreCase("Value")) {
            isEntityName = false;
        } else if (localName.equalsIgnoreCase("ChildInstances")) {
            if (subcomment != null) {
                subcommentlist.add(subcomment);
            }
            isChildInstance = false;
        } else if (localName.equalsIgnoreCase("InstanceParentId")) {
            isInstanceParentId = false;
        } else if (localName.equalsIgnoreCase("IsAuthor")) {
            // This assigns the field, unlike the local of the same name in the EntityInstanceDTO
            // branch.
            isAuthor = false;
        } else if (localName.equalsIgnoreCase("InstanceDTOCollection")) {
        } else if (localName.equalsIgnoreCase("contextName")) {
            isContextName = false;
        }
    }

    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Each feature is set in its own try, so one the parser does not support leaves the other
     * settings in place.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
    }
}
