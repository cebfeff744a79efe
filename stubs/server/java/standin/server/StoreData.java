// Stand-in for the book-store web service, used only for runs and tests: its data (read from the
// data folder) and the state built up by the calls it receives (kept in memory only).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data files: titles.xml, shelves.xml, categories.xml, users.xml, redeem.xml, images/ (covers,
 * banners) and books/&lt;titleId&gt;/full|sample/ (book folders, zipped here at start; the MD5 of
 * each zip is its checksum). State: sessions (access tokens), what each account owns, downloads,
 * subscriptions, ratings, used codes, issued download keys.
 */
final class StoreData {

    /** The token the app sends when nobody is signed in. */
    static final String ANONYMOUS_TOKEN = "-1";

    /** TitlePurchaseStatus numbers, as the app's PurchaseStates reads them. */
    static final int NOT_PURCHASED = 0;
    static final int PURCHASED = 1;
    static final int COMING_SOON = 2;

    static final String FULL = "full";
    static final String SAMPLE = "sample";

    // ============================================================================================
    // Data
    // ============================================================================================

    static final class BookZip {
        final String titleId;
        final String kind;
        final byte[] bytes;
        final String md5;

        BookZip(String titleId, String kind, byte[] bytes) {
            this.titleId = titleId;
            this.kind = kind;
            this.bytes = bytes;
            this.md5 = md5(bytes);
        }
    }

    static final class Title {
        String id;
        int type;
        String price;
        String listPrice;
        String subscribedPrice;
        String priceExpiry;
        boolean comingSoon;
        String version;
        String modified;
        String cover;
        String productIdentifier;
        String name;
        String author;
        List<String> tags = new ArrayList<>();
        List<String> categoryIds = new ArrayList<>();
        String description;
        String shareText;
        int ratingValue;
        int ratingCount;
        int downloads;
        BookZip full;
        BookZip sample;

        boolean isFree() {
            return priceValue(price) == 0;
        }

        boolean isFreeUnderSubscription() {
            return priceValue(subscribedPrice) == 0;
        }
    }

    static final class GroupItem {
        String titleId;
        String background;
        String foreground;
        String color;
        String url;
        String embedded;
    }

    static final class Group {
        String name;
        String value;
        String type;
        List<GroupItem> items = new ArrayList<>();
    }

    static final class Shelf {
        String id;
        String name;
        String image;
        String updated;
        String templateId;
        String componentName;
        String instanceId;
        LinkedHashMap<String, String> settings = new LinkedHashMap<>();
        List<String> titleIds = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        String about;
        String terms;
        String privacy;
        String subscriptionAbout;
    }

    static final class Category {
        String id;
        String name;
        Category parent;
        List<Category> children = new ArrayList<>();
    }

    static final class User {
        String id;
        String email;
        String password;
        String displayName;
        String token;
        List<String> shelfIds = new ArrayList<>();
    }

    static final class Code {
        String value;
        List<String> titleIds = new ArrayList<>();
        boolean used;
    }

    /** An access token: who (user, or nobody) and on which shelf. */
    static final class Session {
        final String token;
        final User user;
        final String shelfId;

        Session(String token, User user, String shelfId) {
            this.token = token;
            this.user = user;
            this.shelfId = shelfId;
        }

        /** Key under which purchases and downloads are kept: the user, else the token itself. */
        String account() {
            return user != null ? "user:" + user.id : "token:" + token;
        }
    }

    /** How and when an account got a title. */
    static final class Acquisition {
        final String titleId;
        final String how;
        final long time;
        final String transactionId;

        Acquisition(String titleId, String how, long time, String transactionId) {
            this.titleId = titleId;
            this.how = how;
            this.time = time;
            this.transactionId = transactionId;
        }
    }

    static final class Subscription {
        final String identifier;
        final String period;
        final long start;
        final long expiry;

        Subscription(String identifier, String period, long start, long expiry) {
            this.identifier = identifier;
            this.period = period;
            this.start = start;
            this.expiry = expiry;
        }
    }

    final File dir;
    final LinkedHashMap<String, Title> titles = new LinkedHashMap<>();
    final LinkedHashMap<String, Shelf> shelves = new LinkedHashMap<>();
    final LinkedHashMap<String, Category> categories = new LinkedHashMap<>();
    final List<Category> topCategories = new ArrayList<>();
    final LinkedHashMap<String, User> users = new LinkedHashMap<>();
    final LinkedHashMap<String, Code> codes = new LinkedHashMap<>();

    // ============================================================================================
    // State (guarded by this)
    // ============================================================================================

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Acquisition>> owned = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Long>> downloaded = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>();
    private final Map<String, Integer> downloadEvents = new HashMap<>();
    private final Map<String, BookZip> downloadKeys = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();

    // ============================================================================================
    // Loading
    // ============================================================================================

    StoreData(File dir) throws Exception {
        this.dir = dir;
        loadCategories(read("categories.xml"));
        loadTitles(read("titles.xml"));
        loadShelves(read("shelves.xml"));
        loadUsers(read("users.xml"));
        loadCodes(read("redeem.xml"));
        if (shelves.isEmpty()) {
            throw new IOException("shelves.xml holds no shelf");
        }
    }

    private Element read(String name) throws Exception {
        File f = new File(dir, name);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(f);
        return doc.getDocumentElement();
    }

    private void loadCategories(Element root) {
        for (Element e : children(root, "category")) {
            topCategories.add(loadCategory(e, null));
        }
    }

    private Category loadCategory(Element e, Category parent) {
        Category c = new Category();
        c.id = e.getAttribute("id");
        c.name = e.getAttribute("name");
        c.parent = parent;
        categories.put(c.id, c);
        for (Element child : children(e, "category")) {
            c.children.add(loadCategory(child, c));
        }
        return c;
    }

    private void loadTitles(Element root) throws IOException {
        for (Element e : children(root, "title")) {
            Title t = new Title();
            t.id = e.getAttribute("id");
            t.type = Integer.parseInt(attr(e, "type", "1"));
            t.price = attr(e, "price", "0");
            t.listPrice = attr(e, "listPrice", "");
            t.subscribedPrice = attr(e, "subscribedPrice", t.price);
            t.priceExpiry = attr(e, "priceExpiry", "");
            t.comingSoon = "comingsoon".equalsIgnoreCase(attr(e, "state", "available"));
            t.version = attr(e, "version", "1.0");
            t.modified = attr(e, "modified", "");
            t.cover = attr(e, "cover", "");
            t.productIdentifier = attr(e, "productIdentifier", "");
            t.name = text(e, "name");
            t.author = text(e, "author");
            t.tags = words(text(e, "tags"), ",");
            t.categoryIds = words(text(e, "categories"), null);
            t.description = text(e, "description");
            t.shareText = text(e, "shareText");
            Element rating = first(e, "rating");
            if (rating != null) {
                t.ratingValue = Integer.parseInt(attr(rating, "value", "0"));
                t.ratingCount = Integer.parseInt(attr(rating, "count", "0"));
            }
            t.downloads = Integer.parseInt(textOr(e, "downloads", "0"));
            for (String c : t.categoryIds) {
                if (!categories.containsKey(c)) {
                    throw new IOException("title " + t.id + " names unknown category " + c);
                }
            }
            File bookDir = new File(new File(dir, "books"), t.id);
            File full = new File(bookDir, FULL);
            File sample = new File(bookDir, SAMPLE);
            if (full.isDirectory()) {
                t.full = new BookZip(t.id, FULL, zip(full));
            }
            if (sample.isDirectory()) {
                t.sample = new BookZip(t.id, SAMPLE, zip(sample));
            }
            titles.put(t.id, t);
        }
    }

    private void loadShelves(Element root) throws IOException {
        for (Element e : children(root, "shelf")) {
            Shelf s = new Shelf();
            s.id = e.getAttribute("id");
            s.name = e.getAttribute("name");
            s.image = attr(e, "image", "");
            s.updated = attr(e, "updated", "");
            Element comp = first(e, "component");
            s.templateId = comp == null ? "" : comp.getAttribute("templateId");
            s.componentName = comp == null ? s.name : comp.getAttribute("name");
            s.instanceId = comp == null ? "" : comp.getAttribute("instanceId");
            Element settings = first(e, "settings");
            if (settings != null) {
                for (Element p : children(settings, "property")) {
                    s.settings.put(p.getAttribute("name"), p.getAttribute("value"));
                }
            }
            s.titleIds = words(text(e, "titles"), null);
            for (String id : s.titleIds) {
                if (!titles.containsKey(id)) {
                    throw new IOException("shelf " + s.id + " lists unknown title " + id);
                }
            }
            Element groups = first(e, "groups");
            if (groups != null) {
                for (Element g : children(groups, "group")) {
                    Group group = new Group();
                    group.name = g.getAttribute("name");
                    group.value = g.getAttribute("value");
                    group.type = g.getAttribute("type");
                    for (Element i : children(g, "item")) {
                        GroupItem item = new GroupItem();
                        item.titleId = attr(i, "title", null);
                        item.background = attr(i, "background", null);
                        item.foreground = attr(i, "foreground", null);
                        item.color = attr(i, "color", null);
                        item.url = attr(i, "url", null);
                        item.embedded = attr(i, "embedded", null);
                        if (item.titleId != null && !s.titleIds.contains(item.titleId)) {
                            throw new IOException("group " + group.name + " shows title " + item.titleId
                                    + " that shelf " + s.id + " does not list");
                        }
                        group.items.add(item);
                    }
                    s.groups.add(group);
                }
            }
            s.about = text(e, "about");
            s.terms = text(e, "terms");
            s.privacy = text(e, "privacy");
            s.subscriptionAbout = text(e, "subscriptionAbout");
            shelves.put(s.id, s);
        }
    }

    private void loadUsers(Element root) throws IOException {
        for (Element e : children(root, "user")) {
            User u = new User();
            u.id = e.getAttribute("id");
            u.email = e.getAttribute("email");
            u.password = e.getAttribute("password");
            u.displayName = e.getAttribute("name");
            u.token = e.getAttribute("token");
            u.shelfIds = words(text(e, "shelves"), null);
            if (u.shelfIds.isEmpty()) {
                u.shelfIds.add(defaultShelf().id);
            }
            for (String id : u.shelfIds) {
                if (!shelves.containsKey(id)) {
                    throw new IOException("user " + u.id + " has unknown shelf " + id);
                }
            }
            users.put(u.id, u);
            if (!u.token.isEmpty()) {
                sessions.put(u.token, new Session(u.token, u, u.shelfIds.get(0)));
            }
        }
    }

    private void loadCodes(Element root) throws IOException {
        for (Element e : children(root, "code")) {
            Code c = new Code();
            c.value = e.getAttribute("value").toLowerCase(Locale.ROOT);
            c.titleIds = words(e.getAttribute("titles"), null);
            c.used = "true".equalsIgnoreCase(e.getAttribute("used"));
            for (String id : c.titleIds) {
                if (!titles.containsKey(id)) {
                    throw new IOException("code " + c.value + " gives unknown title " + id);
                }
            }
            codes.put(c.value, c);
        }
    }

    // ============================================================================================
    // Look-ups
    // ============================================================================================

    Shelf defaultShelf() {
        return shelves.values().iterator().next();
    }

    /** Titles of a shelf, in the order the shelf lists them. */
    List<Title> shelfTitles(Shelf shelf) {
        List<Title> list = new ArrayList<>();
        for (String id : shelf.titleIds) {
            list.add(titles.get(id));
        }
        return list;
    }

    /** The shelf a title is shown on: the given one when it lists the title, else the first that does. */
    Shelf shelfOf(Title t, Shelf preferred) {
        if (preferred != null && preferred.titleIds.contains(t.id)) {
            return preferred;
        }
        for (Shelf s : shelves.values()) {
            if (s.titleIds.contains(t.id)) {
                return s;
            }
        }
        return preferred;
    }

    /** True when the title is in the category or in one of its sub-categories. */
    boolean inCategory(Title t, Category c) {
        for (String id : t.categoryIds) {
            for (Category k = categories.get(id); k != null; k = k.parent) {
                if (k == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Same id as the app makes it: "81" in front when missing. */
    static String titleId(String id) {
        id = id == null ? "" : id.trim();
        return id.isEmpty() || id.startsWith("81") ? id : "81" + id;
    }

    // ============================================================================================
    // State
    // ============================================================================================

    /**
     * The session of a token. Tokens the data does not know (and "-1") are sessions of nobody on
     * the default shelf, each keeping its own purchases.
     */
    synchronized Session session(String token) {
        Session s = sessions.get(token);
        if (s == null) {
            s = new Session(token, null, defaultShelf().id);
            sessions.put(token, s);
        }
        return s;
    }

    /** A new token for the same user on another shelf. */
    synchronized Session newSession(User user, String shelfId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Session s = new Session(token, user, shelfId);
        sessions.put(token, s);
        return s;
    }

    synchronized boolean owns(Session s, String titleId) {
        Map<String, Acquisition> m = owned.get(s.account());
        return m != null && m.containsKey(titleId);
    }

    /** Records that the account got a title (buying, redeeming); the first record is kept. */
    synchronized void acquire(Session s, String titleId, String how, String transactionId) {
        owned.computeIfAbsent(s.account(), k -> new LinkedHashMap<>())
                .putIfAbsent(titleId, new Acquisition(titleId, how, System.currentTimeMillis(), transactionId));
    }

    /** What the account got, oldest first. */
    synchronized List<Acquisition> acquisitions(Session s) {
        Map<String, Acquisition> m = owned.get(s.account());
        return m == null ? Collections.emptyList() : new ArrayList<>(m.values());
    }

    /**
     * The account's library: titles it got or whose full book it downloaded (told by log/save),
     * newest first (by the later of the two times).
     */
    synchronized List<String> libraryTitles(Session s) {
        Map<String, Long> times = new LinkedHashMap<>();
        Map<String, Acquisition> got = owned.getOrDefault(s.account(), new LinkedHashMap<>());
        for (Acquisition a : got.values()) {
            times.put(a.titleId, a.time);
        }
        Map<String, Long> down = downloaded.getOrDefault(s.account(), new LinkedHashMap<>());
        for (Map.Entry<String, Long> d : down.entrySet()) {
            times.merge(d.getKey(), d.getValue(), Math::max);
        }
        List<String> ids = new ArrayList<>(times.keySet());
        Collections.reverse(ids);
        // stable: among equal times the later record stays first
        ids.sort((a, b) -> Long.compare(times.get(b), times.get(a)));
        return ids;
    }

    synchronized void logDownload(Session s, String titleId, boolean sample) {
        if (!sample) {
            downloaded.computeIfAbsent(s.account(), k -> new LinkedHashMap<>()).put(titleId, System.currentTimeMillis());
        }
        downloadEvents.merge(titleId, 1, Integer::sum);
    }

    synchronized int downloadCount(Title t) {
        return t.downloads + downloadEvents.getOrDefault(t.id, 0);
    }

    synchronized void subscribe(Session s, Subscription sub) {
        subscriptions.put(s.account(), sub);
    }

    synchronized Subscription subscription(Session s) {
        return subscriptions.get(s.account());
    }

    boolean subscriptionActive(Session s) {
        Subscription sub = subscription(s);
        return sub != null && sub.expiry > System.currentTimeMillis();
    }

    synchronized void rate(Session s, String titleId, int value) {
        ratings.computeIfAbsent(titleId, k -> new HashMap<>()).put(s.account(), value);
    }

    /** {average rounded, count, this account's rating or 0} over the data's ratings and the ones sent. */
    synchronized int[] rating(Title t, Session s) {
        Map<String, Integer> m = ratings.getOrDefault(t.id, Collections.emptyMap());
        long sum = (long) t.ratingValue * t.ratingCount;
        for (int v : m.values()) {
            sum += v;
        }
        int count = t.ratingCount + m.size();
        int avg = count == 0 ? 0 : (int) Math.round((double) sum / count);
        return new int[] {avg, count, m.getOrDefault(s.account(), 0)};
    }

    /** Marks a code used; false when it already was. */
    synchronized boolean useCode(Code c) {
        if (c.used) {
            return false;
        }
        c.used = true;
        return true;
    }

    /** A key under which one zip may be fetched from the HTTPS side. */
    synchronized String downloadKey(BookZip zip) {
        String key = UUID.randomUUID().toString().replace("-", "");
        downloadKeys.put(key, zip);
        return key;
    }

    synchronized BookZip zipForKey(String key) {
        return downloadKeys.get(key);
    }

    synchronized void pushToken(Session s, String pnsToken) {
        pushTokens.put(s.account(), pnsToken);
    }

    // ============================================================================================
    // Helpers
    // ============================================================================================

    /** "2.99" as 2.99; empty or unreadable prices count as 0 (free), as the app counts them. */
    static double priceValue(String price) {
        try {
            return price == null || price.trim().isEmpty() ? 0 : Double.parseDouble(price.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Zips a folder with entries in name order and a fixed time, so the same folder gives the same MD5. */
    static byte[] zip(File folder) throws IOException {
        List<String> paths = new ArrayList<>();
        collect(folder, "", paths);
        Collections.sort(paths);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        LocalDateTime fixed = LocalDateTime.of(2024, 1, 1, 0, 0);
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (String path : paths) {
                ZipEntry entry = new ZipEntry(path);
                entry.setTimeLocal(fixed);
                zos.putNextEntry(entry);
                if (!path.endsWith("/")) {
                    zos.write(Files.readAllBytes(new File(folder, path).toPath()));
                }
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    private static void collect(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                out.add(prefix + f.getName() + "/");
                collect(f, prefix + f.getName() + "/", out);
            } else {
                out.add(prefix + f.getName());
            }
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element first(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String name) {
        return textOr(parent, name, "");
    }

    private static String textOr(Element parent, String name, String def) {
        Element e = first(parent, name);
        return e == null ? def : e.getTextContent().trim();
    }

    private static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    /** Splits on the separator (null: white space), trimming and dropping empty parts. */
    private static List<String> words(String s, String separator) {
        List<String> list = new ArrayList<>();
        if (s == null) {
            return list;
        }
        String[] parts = separator == null ? s.trim().split("\\s+") : s.split(java.util.regex.Pattern.quote(separator));
        for (String p : Arrays.asList(parts)) {
            if (!p.trim().isEmpty()) {
                list.add(p.trim());
            }
        }
        return list;
    }
}
