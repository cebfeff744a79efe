// Stand-in for the book-store web service, used only for runs and tests: the store, library,
// title, download, purchase, shelf and support endpoints and the login screen's account check.
// One method per endpoint; each answer is computed from StoreData (data folder + state), in the
// formats the app's parsers read.
package standin.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.server.StoreData.Acquisition;
import standin.server.StoreData.BookZip;
import standin.server.StoreData.Category;
import standin.server.StoreData.Code;
import standin.server.StoreData.Group;
import standin.server.StoreData.GroupItem;
import standin.server.StoreData.Session;
import standin.server.StoreData.Shelf;
import standin.server.StoreData.Subscription;
import standin.server.StoreData.Title;

final class StoreApi {

    private final StoreData data;
    private final SocialApi social;
    private final String baseUrl;
    private final String httpsBaseUrl;
    /** The support forms received (their fields), oldest first. */
    private final List<Map<String, String>> supportMessages = new ArrayList<>();

    StoreApi(StoreData data, SocialApi social, String baseUrl, String httpsBaseUrl) {
        this.data = data;
        this.social = social;
        this.baseUrl = baseUrl;
        this.httpsBaseUrl = httpsBaseUrl;
    }

    /** The API routes (HTTP side). */
    void routes(Router r) {
        r.get("Store/GetbyShelfID/*", this::storeByShelf);
        r.get("Store/home", this::storeHome);
        r.get("store/titles", this::storeTitles);
        r.get("store/titles/count", this::storeTitleCount);
        r.get("store/categories", this::storeCategories);
        r.get("library/titles", this::libraryTitles);
        r.get("library/titles/count", this::libraryTitleCount);
        r.get("TitleDetails/GetbyTitleID/*", this::titleDetails);
        r.get("Purchase/TitlePurchaseVerification/*", this::purchaseVerification);
        r.get("DownloadUrl/GetByTitleID/*", this::downloadUrl);
        r.post("log/save", this::logSave);
        r.post("instance/create/rating", this::rating);
        r.post("instance/update/rating", this::rating);
        r.get("Shelf/ShelfSettings", this::shelfSettings);
        r.get("user/actions", this::userActions);
        r.get("globalsettings/GetbyShelfID/*", this::globalSettings);
        r.get("v2/subscription/about", this::subscriptionAbout);
        r.get("subscription/verify", this::subscriptionVerify);
        r.get("UserShelfs/GetAllShelfsByUserId", this::userShelves);
        r.get("AccessToken/GetByShelfId/*", this::accessTokenForShelf);
        r.post("redeem/apply", this::redeem);
        r.post("support/contact", this::supportContact);
        r.get("Applications/GetByDeviceId/*", this::loginCheck);
        r.post("purchase/save", this::purchaseSave);
        r.post("subscription/save", this::subscriptionSave);
        r.get("Device/Update/PnsToken/*", this::pushToken);
        r.get("images/*", this::image);
    }

    /** The zip routes (HTTPS side). */
    void zipRoutes(Router r) {
        r.get("zips/*", this::zip);
    }

    // ============================================================================================
    // Store home and lists
    // ============================================================================================

    /** Store/GetbyShelfID/<shelf>: groups, then every title of the shelf. */
    Reply storeByShelf(Call call) {
        Shelf shelf = data.shelves.get(call.tail);
        if (shelf == null) {
            return Reply.failure(404, "Shelf not found.");
        }
        return storeDocument(shelf, data.session(call.token()));
    }

    /** Store/home/: the same for the shelf of the token. */
    Reply storeHome(Call call) {
        Session session = data.session(call.token());
        return storeDocument(data.shelves.get(session.shelfId), session);
    }

    private Reply storeDocument(Shelf shelf, Session session) {
        Xml x = new Xml().open("Store");
        x.leaf("ShelfId", shelf.id).leaf("ShelfName", shelf.name);
        x.open("Groups");
        for (Group g : shelf.groups) {
            x.open("Group", "name", g.name, "value", g.value, "type", g.type);
            x.open("GroupItems");
            for (GroupItem item : g.items) {
                x.open("GroupItem");
                if (item.titleId != null) {
                    x.leaf("TitleId", item.titleId);
                }
                if (item.background != null) {
                    x.leaf("BackgroundImage", imageUrl(item.background));
                }
                if (item.foreground != null) {
                    x.leaf("ForegroundImage", imageUrl(item.foreground));
                }
                if (item.color != null) {
                    x.leaf("Background", item.color);
                }
                if (item.url != null) {
                    x.leaf("PromotionUrl", item.url);
                }
                if (item.embedded != null) {
                    x.leaf("EmbeddedString", item.embedded);
                }
                x.close();
            }
            x.close().close();
        }
        x.close();
        x.open("Titles");
        for (Title t : data.shelfTitles(shelf)) {
            writeTitle(x, t, session, shelf);
        }
        x.close().close();
        return Reply.xml(x);
    }

    /** store/titles?page&size&q&tagid&categoryid[&type]: one page of the token's shelf titles. */
    Reply storeTitles(Call call) {
        Session session = data.session(call.token());
        Shelf shelf = data.shelves.get(session.shelfId);
        List<Title> list = page(filterStore(call, shelf), call);
        Xml x = new Xml().open("Titles");
        for (Title t : list) {
            writeTitle(x, t, session, shelf);
        }
        return Reply.xml(x.close());
    }

    /** store/titles/count?q&tagid&categoryid[&type]: how many titles store/titles has for these filters. */
    Reply storeTitleCount(Call call) {
        Shelf shelf = data.shelves.get(data.session(call.token()).shelfId);
        int count = filterStore(call, shelf).size();
        return Reply.xml(new Xml().open("Count").leaf("TotalCount", count).close());
    }

    private List<Title> filterStore(Call call, Shelf shelf) {
        int type = call.intParam("type", -1);
        String categoryId = call.param("categoryid").trim();
        String tag = call.param("tagid").trim();
        String q = call.param("q").trim();
        Category category = categoryId.isEmpty() ? null : data.categories.get(categoryId);
        List<Title> out = new ArrayList<>();
        for (Title t : data.shelfTitles(shelf)) {
            if (type != -1 && t.type != type) {
                continue;
            }
            if (!categoryId.isEmpty() && (category == null || !data.inCategory(t, category))) {
                continue;
            }
            if (!tag.isEmpty() && !hasTag(t, tag)) {
                continue;
            }
            if (!q.isEmpty() && !matches(t, q)) {
                continue;
            }
            out.add(t);
        }
        return out;
    }

    /** store/categories?type[&categoryid]: the top categories, or the children of one. */
    Reply storeCategories(Call call) {
        Shelf shelf = data.shelves.get(data.session(call.token()).shelfId);
        int type = call.intParam("type", -1);
        List<Category> list;
        String parentId = call.param("categoryid").trim();
        if (parentId.isEmpty()) {
            list = data.topCategories;
        } else {
            Category parent = data.categories.get(parentId);
            if (parent == null) {
                return Reply.failure(404, "Category not found.");
            }
            list = parent.children;
        }
        Xml x = new Xml().open("Categories");
        for (Category c : list) {
            int count = 0;
            for (Title t : data.shelfTitles(shelf)) {
                if ((type == -1 || t.type == type) && data.inCategory(t, c)) {
                    count++;
                }
            }
            x.open("Category")
                    .leaf("Id", c.id)
                    .leaf("Name", c.name)
                    .leaf("HasChild", c.children.size())
                    .leaf("TitleCount", count)
                    .close();
        }
        return Reply.xml(x.close());
    }

    // ============================================================================================
    // Library
    // ============================================================================================

    /** library/titles?page&size[&q]: what the account got or downloaded, on its shelf, newest first. */
    Reply libraryTitles(Call call) {
        Session session = data.session(call.token());
        Shelf shelf = data.shelves.get(session.shelfId);
        List<Title> list = page(filterLibrary(call, session, shelf), call);
        Xml x = new Xml().open("Titles");
        for (Title t : list) {
            writeTitle(x, t, session, shelf);
        }
        return Reply.xml(x.close());
    }

    /** library/titles/count?q: how many titles library/titles has for this search. */
    Reply libraryTitleCount(Call call) {
        Session session = data.session(call.token());
        Shelf shelf = data.shelves.get(session.shelfId);
        int count = filterLibrary(call, session, shelf).size();
        return Reply.xml(new Xml().open("Count").leaf("LibraryTotalCount", count).close());
    }

    private List<Title> filterLibrary(Call call, Session session, Shelf shelf) {
        String q = call.param("q").trim();
        List<Title> out = new ArrayList<>();
        for (String id : data.libraryTitles(session)) {
            Title t = data.titles.get(id);
            if (t != null && shelf.titleIds.contains(id) && (q.isEmpty() || matches(t, q))) {
                out.add(t);
            }
        }
        return out;
    }

    // ============================================================================================
    // Title
    // ============================================================================================

    /** TitleDetails/GetbyTitleID/<id>: one Title with everything the detail screen shows. */
    Reply titleDetails(Call call) {
        Title t = data.titles.get(StoreData.titleId(call.tail));
        if (t == null) {
            return Reply.failure(404, "Title not found.");
        }
        Session session = data.session(call.token());
        Shelf shelf = data.shelfOf(t, data.shelves.get(session.shelfId));
        Xml x = new Xml();
        x.open("Title");
        writeTitleFields(x, t, session, shelf);
        x.leaf("TitleVersion", t.version);
        x.leaf("ModifiedDate", t.modified);
        x.leaf("ZipfileSize", t.full == null ? "0" : String.valueOf(t.full.bytes.length));
        if (t.sample != null) { // the app shows "Download sample" unless the element is absent
            x.leaf("SampleTitleChecksum", t.sample.md5);
        }
        x.leaf("ShareText", t.shareText.isEmpty() ? "Read " + t.name + " by " + t.author : t.shareText);
        x.leaf("ShareUrl", httpsBaseUrl + "titles/" + t.id);
        x.leaf("TitleDescription", t.description);
        x.leaf("TitleDownloadCount", data.downloadCount(t));
        int[] rating = data.rating(t, session);
        x.open("TitleActivities");
        x.empty("TitleActivity", "Name", "Rating", "Value", String.valueOf(rating[0]),
                "Count", String.valueOf(rating[1]), "UserRating", String.valueOf(rating[2]));
        x.empty("TitleActivity", "Name", "Like", "Value", String.valueOf(social.count("like", t.id)));
        x.empty("TitleActivity", "Name", "Comment", "Value", String.valueOf(social.count("comment", t.id)));
        x.close();
        x.close();
        return Reply.xml(x);
    }

    /** Purchase/TitlePurchaseVerification/<id>?skipSignup: current price and purchase state. */
    Reply purchaseVerification(Call call) {
        String id = StoreData.titleId(call.tail);
        Title t = data.titles.get(id);
        Xml x = new Xml().open("Result");
        if (t == null) {
            x.leaf("TitleId", id).leaf("TitlePrice", "").leaf("TitlePurchaseStatus", "")
                    .leaf("Value", "TitleNotFound").leaf("Message", "This title is not available.");
        } else {
            Session session = data.session(call.token());
            x.leaf("TitleId", t.id)
                    .leaf("TitlePrice", t.price)
                    .leaf("TitlePurchaseStatus", purchaseState(t, session))
                    .leaf("Value", "")
                    .leaf("Message", "");
        }
        return Reply.xml(x.close());
    }

    /**
     * DownloadUrl/GetByTitleID/<id>[?isSample=true]: an HTTPS zip URL when the account may have
     * the book (a sample always; the full book when free, owned, or free under an active
     * subscription), else an empty TitleZipfile and a Message.
     */
    Reply downloadUrl(Call call) {
        String id = StoreData.titleId(call.tail);
        Title t = data.titles.get(id);
        boolean sample = "true".equalsIgnoreCase(call.param("isSample").trim());
        if (t == null) {
            return downloadAnswer("1", "failure", "This title is not available.", "");
        }
        Session session = data.session(call.token());
        if (sample) {
            if (t.sample == null) {
                return downloadAnswer("1", "failure", "This title has no sample.", "");
            }
            return downloadAnswer("0", "success", "", zipUrl(t.sample));
        }
        if (t.comingSoon) {
            return downloadAnswer("1", "failure", "This title is coming soon.", "");
        }
        boolean allowed = t.isFree() || data.owns(session, t.id)
                || (t.isFreeUnderSubscription() && data.subscriptionActive(session));
        if (!allowed) {
            return downloadAnswer("1", "failure", "Buy this title to download it.", "");
        }
        if (t.full == null) {
            return downloadAnswer("1", "failure", "This title has no book to download yet.", "");
        }
        return downloadAnswer("0", "success", "", zipUrl(t.full));
    }

    private Reply downloadAnswer(String code, String status, String message, String zipUrl) {
        return Reply.xml(new Xml().open("Result")
                .leaf("StatusCode", code)
                .leaf("Status", status)
                .leaf("Message", message)
                .leaf("TitleZipfile", zipUrl)
                .close());
    }

    private String zipUrl(BookZip zip) {
        return httpsBaseUrl + "zips/" + data.downloadKey(zip) + "-" + zip.titleId + "-" + zip.kind + ".zip";
    }

    /** HTTPS zips/<key>-<titleId>-<full|sample>.zip: the zip the key was issued for, with Range support. */
    Reply zip(Call call) {
        int dash = call.tail.indexOf('-');
        BookZip zip = dash > 0 ? data.zipForKey(call.tail.substring(0, dash)) : null;
        if (zip == null) {
            return Reply.bytes(404, "text/plain; charset=utf-8", "No such download.".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = zip.bytes;
        String range = call.header("Range");
        if (range == null || !range.trim().startsWith("bytes=")) {
            return Reply.bytes(200, "application/zip", bytes).header("Accept-Ranges", "bytes");
        }
        String spec = range.trim().substring("bytes=".length());
        long start;
        long end = bytes.length - 1;
        try {
            int minus = spec.indexOf('-');
            String a = spec.substring(0, minus).trim();
            String b = spec.substring(minus + 1).trim();
            if (a.isEmpty()) {
                // "bytes=-N": the last N bytes
                start = Math.max(0, bytes.length - Long.parseLong(b));
            } else {
                start = Long.parseLong(a);
                if (!b.isEmpty()) {
                    end = Math.min(end, Long.parseLong(b));
                }
            }
        } catch (RuntimeException e) {
            return Reply.bytes(200, "application/zip", bytes).header("Accept-Ranges", "bytes");
        }
        if (start >= bytes.length || start > end) {
            return Reply.bytes(416, "text/plain; charset=utf-8", new byte[0])
                    .header("Content-Range", "bytes */" + bytes.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(bytes, (int) start, (int) end + 1);
        return Reply.bytes(206, "application/zip", part)
                .header("Accept-Ranges", "bytes")
                .header("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
    }

    /** images/<file>: a cover or banner from the data's images folder. */
    Reply image(Call call) {
        String name = call.tail;
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9.-]*")) {
            return Reply.bytes(404, "text/plain; charset=utf-8", new byte[0]);
        }
        java.io.File f = new java.io.File(new java.io.File(data.dir, "images"), name);
        if (!f.isFile()) {
            return Reply.bytes(404, "text/plain; charset=utf-8", new byte[0]);
        }
        try {
            return Reply.bytes(200, name.endsWith(".png") ? "image/png" : "application/octet-stream",
                    java.nio.file.Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return Reply.bytes(500, "text/plain; charset=utf-8", new byte[0]);
        }
    }

    /** log/save?AccessToken[&isSample=true], body LogInfo: a finished download or update. */
    Reply logSave(Call call) throws Exception {
        Element info = parseBody(call);
        if (info == null) {
            return Reply.failure(400, "LogInfo expected.");
        }
        String id = StoreData.titleId(childText(info, "TitleId"));
        Title t = data.titles.get(id);
        if (t == null) {
            return Reply.failure(404, "Title not found.");
        }
        String event = childText(info, "EventType");
        boolean sample = "Sample_Title_Download".equalsIgnoreCase(event)
                || "true".equalsIgnoreCase(call.param("isSample").trim());
        data.logDownload(data.session(call.token()), t.id, sample);
        return Reply.success("", "Saved.");
    }

    /** instance/create|update/rating?contextkey&contextName&appid, body Instance: a star rating. */
    Reply rating(Call call) throws Exception {
        Element instance = parseBody(call);
        if (instance == null) {
            return Reply.failure(400, "Instance expected.");
        }
        Title t = data.titles.get(StoreData.titleId(call.param("appid")));
        if (t == null) {
            return Reply.failure(404, "Title not found.");
        }
        Map<String, String> values = instanceValues(instance);
        int value;
        try {
            value = Integer.parseInt(values.getOrDefault("Value", "").trim());
        } catch (NumberFormatException e) {
            return Reply.failure(400, "Rating value expected.");
        }
        if (value < 1 || value > 5) {
            return Reply.failure(400, "Rating must be from 1 to 5.");
        }
        data.rate(data.session(call.token()), t.id, value);
        return Reply.success(String.valueOf(value), "Thank you for rating.");
    }

    // ============================================================================================
    // Shelf, account, settings
    // ============================================================================================

    /** Shelf/ShelfSettings?shelfid&accessToken: the shelf's component properties. */
    Reply shelfSettings(Call call) {
        Shelf shelf = data.shelves.get(call.param("shelfid").trim());
        if (shelf == null) {
            shelf = data.shelves.get(data.session(call.token()).shelfId);
        }
        Xml x = new Xml().open("Shelf").open("ShelfXml").open("app", "name", shelf.instanceId).open("components");
        x.open("component", "templateId", shelf.templateId, "instanceId", shelf.instanceId, "name", shelf.componentName);
        x.open("sections").open("section", "name", "ComponentProperties").open("properties");
        for (Map.Entry<String, String> p : shelf.settings.entrySet()) {
            x.empty("property", "name", p.getKey(), "value", p.getValue());
        }
        // properties, section, sections, component, components, app, ShelfXml, Shelf
        for (int i = 0; i < 8; i++) {
            x.close();
        }
        return Reply.xml(x);
    }

    /**
     * user/actions?LastTimestamp&baseshelfid: the titles the account got after LastTimestamp (all
     * when empty), the server time to send next, and how many shelves the account has.
     */
    Reply userActions(Call call) {
        Session session = data.session(call.token());
        long since = 0;
        try {
            String last = call.param("LastTimestamp").trim();
            since = last.isEmpty() ? 0 : Long.parseLong(last);
        } catch (NumberFormatException e) {
            since = 0;
        }
        long now = System.currentTimeMillis();
        Shelf shelf = data.shelves.get(session.shelfId);
        Xml x = new Xml().open("UserActions");
        x.leaf("ServerTimeStamp", now);
        x.leaf("StoreCount", session.user == null ? 1 : session.user.shelfIds.size());
        x.open("Purchases");
        for (Acquisition a : data.acquisitions(session)) {
            Title t = data.titles.get(a.titleId);
            if (t != null && a.time > since) {
                writeTitle(x, t, session, data.shelfOf(t, shelf));
            }
        }
        x.close().close();
        return Reply.xml(x);
    }

    /** globalsettings/GetbyShelfID/<shelf>?devicetype: About, TermsOfService, PrivacyPolicy (HTML). */
    Reply globalSettings(Call call) {
        Shelf shelf = data.shelves.get(call.tail);
        if (shelf == null) {
            return Reply.failure(404, "Shelf not found.");
        }
        return Reply.xml(new Xml().open("GlobalSettings")
                .leaf("About", shelf.about)
                .leaf("TermsOfService", shelf.terms)
                .leaf("PrivacyPolicy", shelf.privacy)
                .close());
    }

    /** v2/subscription/about: JSON {"Message": HTML about the shelf's subscription}. */
    Reply subscriptionAbout(Call call) {
        Shelf shelf = data.shelves.get(data.session(call.token()).shelfId);
        return Reply.json("{\"Message\":" + jsonString(shelf.subscriptionAbout) + "}");
    }

    /** subscription/verify: ACTIVE while the saved subscription runs, else INACTIVE. */
    Reply subscriptionVerify(Call call) {
        Session session = data.session(call.token());
        Subscription sub = data.subscription(session);
        boolean active = data.subscriptionActive(session);
        String message = sub == null ? "No subscription."
                : active ? "Subscribed until " + date(sub.expiry) + "." : "Subscription expired on " + date(sub.expiry) + ".";
        return Reply.xml(new Xml().open("Result")
                .leaf("StatusCode", "0")
                .leaf("Status", active ? "ACTIVE" : "INACTIVE")
                .leaf("StartDate", sub == null ? "" : date(sub.start))
                .leaf("ExpiryDate", sub == null ? "" : date(sub.expiry))
                .leaf("Message", message)
                .close());
    }

    /** UserShelfs/GetAllShelfsByUserId?AccessToken&shelfid: the shelves of the account. */
    Reply userShelves(Call call) {
        Session session = data.session(call.token());
        List<String> ids = new ArrayList<>();
        if (session.user != null) {
            ids.addAll(session.user.shelfIds);
        } else {
            ids.add(session.shelfId);
        }
        Xml x = new Xml().open("Shelves");
        for (String id : ids) {
            Shelf s = data.shelves.get(id);
            int purchased = 0;
            for (String tid : s.titleIds) {
                if (data.owns(session, tid)) {
                    purchased++;
                }
            }
            x.open("Shelf")
                    .leaf("ShelfId", s.id)
                    .leaf("ShelfName", s.name)
                    .leaf("AvailableTitles", s.titleIds.size())
                    .leaf("PurchasedTitles", purchased)
                    .leaf("LastUpdated", s.updated)
                    .leaf("ShelfImage", s.image.isEmpty() ? "" : imageUrl(s.image))
                    .empty("component", "templateId", s.templateId, "name", s.componentName, "instanceId", s.instanceId);
            x.open("properties");
            for (Map.Entry<String, String> p : s.settings.entrySet()) {
                x.empty("property", "name", p.getKey(), "value", p.getValue());
            }
            x.close().close();
        }
        return Reply.xml(x.close());
    }

    /** AccessToken/GetByShelfId/<shelf>?accesstoken: a token for the same user on that shelf. */
    Reply accessTokenForShelf(Call call) {
        Session session = data.session(call.token());
        Shelf shelf = data.shelves.get(call.tail);
        String message;
        if (session.user == null) {
            message = "Sign in to switch shelves.";
        } else if (shelf == null || !session.user.shelfIds.contains(shelf.id)) {
            message = "This shelf is not yours.";
        } else {
            Session next = data.newSession(session.user, shelf.id);
            return Reply.xml(new Xml().open("TokenResult")
                    .leaf("Token", next.token)
                    .leaf("Secret", StoreData.md5(next.token.getBytes(StandardCharsets.UTF_8)))
                    .leaf("Message", "")
                    .close());
        }
        return Reply.xml(new Xml().open("TokenResult").leaf("Token", "").leaf("Secret", "").leaf("Message", message).close());
    }

    /**
     * redeem/apply?baseshelfid&langCode, body Redeem/Coupon: StatusCode 0 with the titles the code
     * gives (now owned), 1 with a Message (unknown or used code), 2 when nobody is signed in.
     */
    Reply redeem(Call call) throws Exception {
        Element redeem = parseBody(call);
        String coupon = redeem == null ? "" : childText(redeem, "Coupon").trim().toLowerCase(Locale.ROOT);
        Session session = data.session(call.token());
        Xml x = new Xml().open("Result");
        if (session.user == null) {
            x.leaf("Status", "failure").leaf("StatusCode", "2").leaf("Message", "Please sign in to redeem a code.");
            return Reply.xml(x.close());
        }
        Code code = data.codes.get(coupon);
        if (code == null) {
            x.leaf("Status", "failure").leaf("StatusCode", "1").leaf("Message", "This code was not found.");
            return Reply.xml(x.close());
        }
        if (!data.useCode(code)) {
            x.leaf("Status", "failure").leaf("StatusCode", "1").leaf("Message", "This code has already been used.");
            return Reply.xml(x.close());
        }
        for (String id : code.titleIds) {
            data.acquire(session, id, "redeem", coupon);
        }
        x.leaf("Status", "success").leaf("StatusCode", "0").leaf("Message", "Code redeemed.");
        x.open("RedeemableTitles").leaf("RedeemableTitle", String.join(" ", code.titleIds)).close();
        return Reply.xml(x.close());
    }

    /**
     * support/contact (multipart, or a url-encoded form): fields UserTextJson and file. The user's text is the
     * JSON's Comments and RecentChanges (URL-encoded); with neither the form is refused, else it is kept.
     */
    Reply supportContact(Call call) {
        Map<String, String> fields = formFields(call);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(?:Comments|RecentChanges)\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(fields.getOrDefault("UserTextJson", ""));
        String text = "";
        while (m.find()) {
            text += Call.decode(m.group(1)).trim();
        }
        if (text.isEmpty()) {
            return Reply.failure(400, "Please tell us what went wrong.");
        }
        synchronized (supportMessages) {
            supportMessages.add(fields);
        }
        return Reply.success("", "Thank you. Our support team will get back to you soon.");
    }

    /**
     * Applications/GetByDeviceId/<device>, the login screen's check, of which the app reads only the status: 200
     * when the Basic credential "sha1(email in lower case):sha1(password):encrypted" (SHA-1, Base64) is an
     * account's, else 401.
     */
    Reply loginCheck(Call call) throws Exception {
        String[] credential = SocialApi.credential(call, 3);
        for (StoreData.User u : data.users.values()) {
            if (SocialApi.sha1(u.email.toLowerCase(Locale.ROOT)).equals(credential[0])
                    && SocialApi.sha1(u.password).equals(credential[1])) {
                return Reply.success(u.id, "Signed in.");
            }
        }
        return Reply.failure(401, "Invalid email or password.");
    }

    /**
     * purchase/save?skipSignup, body PurchaseInfo: records the purchase and answers with the zip URL
     * in Value. A purchase needs a known TitleId and a TransactionId from the store.
     */
    Reply purchaseSave(Call call) throws Exception {
        Element info = parseBody(call);
        if (info == null) {
            return Reply.failure(400, "PurchaseInfo expected.");
        }
        Title t = data.titles.get(StoreData.titleId(childText(info, "TitleId")));
        if (t == null) {
            return Reply.failure(404, "This title is not available.");
        }
        String transactionId = childText(info, "TransactionId").trim();
        if (transactionId.isEmpty()) {
            return Reply.failure(400, "The store sent no transaction for this purchase.");
        }
        Session session = data.session(call.token());
        data.acquire(session, t.id, "purchase", transactionId);
        return Reply.success(t.full == null ? "" : zipUrl(t.full), "Purchase saved.");
    }

    /**
     * subscription/save, body SubscriptionInfo: starts a subscription now for SubscribedPeriod
     * months (1 when not a number). Needs a SubscriptionIdentifier and a VerificationReceipt.
     */
    Reply subscriptionSave(Call call) throws Exception {
        Element info = parseBody(call);
        if (info == null) {
            return Reply.failure(400, "SubscriptionInfo expected.");
        }
        String identifier = childText(info, "SubscriptionIdentifier").trim();
        String receipt = childText(info, "VerificationReceipt").trim();
        if (identifier.isEmpty() || receipt.isEmpty()) {
            return Reply.failure(400, "The store sent no subscription receipt.");
        }
        String period = childText(info, "SubscribedPeriod").trim();
        int months = 1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+").matcher(period);
        if (m.find()) {
            months = Math.max(1, Integer.parseInt(m.group()));
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long start = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, months);
        data.subscribe(data.session(call.token()), new Subscription(identifier, period, start, cal.getTimeInMillis()));
        return Reply.success("", "Subscription saved until " + date(cal.getTimeInMillis()) + ".");
    }

    /** Device/Update/PnsToken/<token>: the push token of the device. */
    Reply pushToken(Call call) {
        if (call.tail == null || call.tail.trim().isEmpty()) {
            return Reply.failure(400, "Push token expected.");
        }
        data.pushToken(data.session(call.token()), call.tail.trim());
        return Reply.success("", "Push token updated.");
    }

    // ============================================================================================
    // Title elements
    // ============================================================================================

    /** One Title element as the lists carry it (read by the app's TitleXmlHandler). */
    private void writeTitle(Xml x, Title t, Session session, Shelf shelf) {
        x.open("Title");
        writeTitleFields(x, t, session, shelf);
        x.close();
    }

    private void writeTitleFields(Xml x, Title t, Session session, Shelf shelf) {
        Shelf on = data.shelfOf(t, shelf);
        x.leaf("TitleId", t.id);
        x.leaf("TitleName", t.name);
        x.leaf("TitleImage", t.cover.isEmpty() ? "" : imageUrl(t.cover));
        x.leaf("TitleImageCDN", "");
        x.leaf("TitleSubHeading", t.author);
        x.leaf("ProductIdentifier", t.productIdentifier);
        x.leaf("Checksum", t.full == null ? "" : t.full.md5);
        x.leaf("TitleImageChecksum", coverChecksum(t));
        x.open("Tags");
        for (String tag : t.tags) {
            x.leaf("name", tag);
        }
        x.close();
        x.leaf("TitlePrice", t.price);
        x.leaf("ListPrice", t.listPrice);
        x.leaf("PriceExpiry", t.priceExpiry);
        x.leaf("TitleSubscribedPrice", t.subscribedPrice);
        x.leaf("TitlePurchaseStatus", purchaseState(t, session));
        x.leaf("PurchasedUnderSubscription", purchasedUnderSubscription(t, session) ? 1 : 0);
        x.leaf("SampleTitleExists", t.sample != null ? "true" : "false");
        x.leaf("ShelfId", on == null ? "" : on.id);
        x.leaf("ShelfName", on == null ? "" : on.name);
        x.leaf("TitleType", t.type);
    }

    private int purchaseState(Title t, Session session) {
        if (data.owns(session, t.id)) {
            return StoreData.PURCHASED;
        }
        return t.comingSoon ? StoreData.COMING_SOON : StoreData.NOT_PURCHASED;
    }

    /** A paid title the account gets free only through its subscription (running or run out). */
    private boolean purchasedUnderSubscription(Title t, Session session) {
        return !t.isFree() && t.isFreeUnderSubscription() && !data.owns(session, t.id)
                && data.subscription(session) != null;
    }

    private String coverChecksum(Title t) {
        if (t.cover.isEmpty()) {
            return "";
        }
        try {
            return StoreData.md5(java.nio.file.Files.readAllBytes(new java.io.File(new java.io.File(data.dir, "images"), t.cover).toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private String imageUrl(String file) {
        return baseUrl + "images/" + file;
    }

    // ============================================================================================
    // Helpers
    // ============================================================================================

    private static boolean hasTag(Title t, String tag) {
        for (String s : t.tags) {
            if (s.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    /** Search: the words of q, each found (ignoring case) in the name, author or a tag. */
    private static boolean matches(Title t, String q) {
        String hay = (t.name + " " + t.author + " " + String.join(" ", t.tags)).toLowerCase(Locale.ROOT);
        for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !hay.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** page (from 1) and size (default 20) of a list. */
    private static <T> List<T> page(List<T> list, Call call) {
        int page = Math.max(1, call.intParam("page", 1));
        int size = call.intParam("size", 20);
        if (size <= 0) {
            size = 20;
        }
        long from = (long) (page - 1) * size;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList((int) from, (int) Math.min(list.size(), from + size)));
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The body as an XML element, or null when it is empty or not XML. */
    private static Element parseBody(Call call) {
        if (call.body.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(call.body));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static String childText(Element parent, String name) {
        NodeList nl = parent.getElementsByTagName(name);
        return nl.getLength() == 0 ? "" : nl.item(0).getTextContent();
    }

    /** Entityname to Value of each InstanceValue in an Instance body. */
    private static Map<String, String> instanceValues(Element instance) {
        Map<String, String> out = new LinkedHashMap<>();
        NodeList nl = instance.getElementsByTagName("InstanceValue");
        for (int i = 0; i < nl.getLength(); i++) {
            Element iv = (Element) nl.item(i);
            out.put(childText(iv, "Entityname").trim(), childText(iv, "Value"));
        }
        return out;
    }

    /** Fields of a multipart/form-data or url-encoded body; a file part is given as "<file name, N bytes>". */
    static Map<String, String> formFields(Call call) {
        Map<String, String> out = new LinkedHashMap<>();
        String type = call.header("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            for (Multipart.Part p : Multipart.parse(type, call.body)) {
                out.put(p.name, p.filename == null ? new String(p.data, StandardCharsets.UTF_8)
                        : "<file " + p.filename + ", " + p.data.length + " bytes>");
            }
        } else {
            Call form = new Call("POST", "", call.bodyText(), null, null);
            out.putAll(form.query);
        }
        return out;
    }

    private static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
