// Stand-in for the book-store web service, used only for runs and tests: the social layer's
// endpoints (accounts, sign-in and sign-up, tokens, profile, social networks, comments, likes,
// loves, counts, newsletter). Accounts start from users.xml, comments and custom sign-up fields
// from social.xml; everything the calls change is kept in memory. Answers are the XML the app's
// social classes read.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.server.StoreData.Session;
import standin.server.StoreData.User;

/**
 * Credentials come as "Authorization: Basic base64(credential)": sign-in "email:sha1(pwd):encrypted",
 * sign-up "email:sha1(pwd):displayName" (a skipped sign-up "email::" or "::"), social sign-in
 * and connect "email:name", delete "sha1(pwd):encrypted", set password "sha1(pwd):email", device
 * users "deviceId:'':displayName" (sha1 = SHA-1, Base64). A sign-in or sign-up answers a one-time
 * Token that Home/AccessToken trades for an access token (a session of the account on the shelf
 * of AppId).
 */
final class SocialApi {

    private static final String NO_PARENT = "00000000-0000-0000-0000-000000000000";

    /** An account: the store's user plus what sign-in needs. */
    static final class Account {
        User user;
        /** SHA-1 (Base64) of the password, "" when none is set (skipped sign-up, social only, device user). */
        String passwordHash = "";
        /** The device a skipped sign-up or a device user belongs to. */
        String deviceId = "";
        /** A user known only by a display name on a device (Device/GetUser lists these). */
        boolean deviceUser;
        /** Network ("facebook" / "twitter") to {user id, screen name, email}. */
        final Map<String, String[]> social = new LinkedHashMap<>();
    }

    /** A comment, like, love or newsletter sign-up on a context key of an app (book or shelf). */
    static final class Instance {
        String id;
        String kind;
        String appId;
        String key;
        String name;
        String parentId = NO_PARENT;
        String accountId;
        String text = "";
        long time;
    }

    private final StoreData data;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> loginTokens = new HashMap<>();
    private final List<Instance> instances = new ArrayList<>();
    private final Map<String, String> signupFields = new HashMap<>();
    private int nextUserId = 1;

    SocialApi(StoreData data) throws Exception {
        this.data = data;
        for (User u : data.users.values()) {
            Account a = new Account();
            a.user = u;
            a.passwordHash = u.password == null || u.password.isEmpty() ? "" : sha1(u.password);
            accounts.put(u.id, a);
            nextUserId = Math.max(nextUserId, number(u.id) + 1);
        }
        File file = new File(data.dir, "social.xml");
        if (file.isFile()) {
            load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
        }
    }

    private void load(Element root) throws Exception {
        NodeList fields = root.getElementsByTagName("signupfields");
        for (int i = 0; i < fields.getLength(); i++) {
            Element e = (Element) fields.item(i);
            signupFields.put(e.getAttribute("shelf"), e.getTextContent().trim());
        }
        SimpleDateFormat f = gmtFormat();
        for (String kind : new String[] {"comment", "like", "love"}) {
            NodeList nl = root.getElementsByTagName(kind);
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                if (!accounts.containsKey(e.getAttribute("user"))) {
                    throw new IllegalArgumentException("social.xml: " + kind + " of unknown user " + e.getAttribute("user"));
                }
                Instance in = new Instance();
                in.id = e.hasAttribute("id") ? e.getAttribute("id") : UUID.randomUUID().toString();
                in.kind = kind;
                in.appId = e.getAttribute("app");
                in.key = e.getAttribute("key");
                in.name = e.getAttribute("name");
                in.accountId = e.getAttribute("user");
                in.text = e.getTextContent().trim();
                in.time = f.parse(e.getAttribute("date")).getTime();
                if (e.hasAttribute("parent")) {
                    in.parentId = e.getAttribute("parent");
                }
                instances.add(in);
            }
        }
    }

    void routes(Router r) {
        r.get("user/signin", this::signIn);
        r.get("register/Login", this::registerLogin);
        r.get("user/signin/facebook/*", this::socialSignIn);
        r.get("user/signin/twitter/*", this::socialSignIn);
        r.get("user/signup", this::signUp);
        r.post("user/signup", this::signUp);
        r.get("user/Register", this::register);
        r.post("user/Register", this::register);
        r.get("User/Login", this::deviceUserLogin);
        r.get("Device/GetUser", this::deviceUsers);
        r.get("Home/AccessToken", this::accessToken);
        r.get("Home/StatsAccessToken", this::statsAccessToken);
        r.get("user/profile", this::profile);
        r.get("user/update/displayname", this::updateDisplayName);
        r.get("User/Connect/facebook/*", this::connect);
        r.get("User/Connect/twitter/*", this::connect);
        r.get("user/disconnect/*", this::disconnect);
        r.get("user/delete", this::delete);
        r.get("User/ForgotPassword", this::forgotPassword);
        r.get("store/customsignupfields/*", this::customSignupFields);
        r.post("instance/create/*", this::createInstance);
        r.get("instance/delete/*", this::deleteInstance);
        r.get("instance/get/*", this::getInstances);
        r.get("search/get/*", this::search);
    }

    // ============================================================================================
    // Sign-in and sign-up
    // ============================================================================================

    /** user/signin?deviceid&devicetype&appid, credential "email:sha1(pwd):encrypted". */
    synchronized Reply signIn(Call call) throws Exception {
        String[] c = credential(call, 3);
        return passwordSignIn(c[0], c[1]);
    }

    /** register/Login?userName&password&deviceId&deviceType&encrypted: the same with the password in the query. */
    synchronized Reply registerLogin(Call call) throws Exception {
        String password = call.param("password");
        boolean hashed = "true".equalsIgnoreCase(call.param("encrypted").trim());
        return passwordSignIn(call.param("userName"), hashed ? password : sha1(password));
    }

    private Reply passwordSignIn(String email, String hash) {
        if (!validEmail(email)) {
            return failed(400, "Email is invalid.", "");
        }
        Account a = byEmail(email);
        if (a == null || a.passwordHash.isEmpty() || !a.passwordHash.equals(hash)) {
            return failed(401, "The email or password you entered is incorrect.", "");
        }
        return signedIn(a, "Signed in.");
    }

    /**
     * user/signup?deviceId&deviceType&appid&skipSignup (GET, or POST with the custom fields),
     * credential "email:sha1(pwd):displayName". No password: a skipped sign-up (of the email,
     * or of the device when there is no email either).
     */
    synchronized Reply signUp(Call call) throws Exception {
        String[] c = credential(call, 3);
        String email = c[0].trim();
        String hash = c[1];
        String name = c[2].trim();
        String deviceId = call.param("deviceId").trim();
        Account a;
        if (email.isEmpty() && hash.isEmpty()) {
            a = deviceSkipAccount(deviceId);
            if (a == null) {
                a = newAccount("", "", shelfOf(call.param("appid")));
                a.deviceId = deviceId;
            }
            return signedIn(a, "Welcome!");
        }
        if (!validEmail(email)) {
            return failed(400, "Email is invalid.", "");
        }
        a = byEmail(email);
        if (a != null && !a.passwordHash.isEmpty()) {
            return failed(409, "The email " + email + " is already registered. Please sign in.", "");
        }
        if (hash.isEmpty()) {
            // continue with an email only: the same skipped account each time
            if (a == null) {
                a = newAccount(email, "", shelfOf(call.param("appid")));
                a.deviceId = deviceId;
            }
            return signedIn(a, "Welcome!");
        }
        if (name.isEmpty()) {
            return failed(400, "Please enter a display name.", "");
        }
        if (a == null) {
            a = newAccount(email, name, shelfOf(call.param("appid")));
        }
        // a skipped account of this email becomes a full one
        a.passwordHash = hash;
        a.user.displayName = name;
        return signedIn(a, "Your account has been created.");
    }

    /**
     * user/Register?deviceId&deviceType[&entityName&value][&appId] (GET, or POST with custom
     * fields): "deviceId:'':name" makes a new user of that name on the device; "email:sha1:name"
     * signs up with an email. entityName FacebookId / TwitterId links that network's id.
     */
    synchronized Reply register(Call call) throws Exception {
        String[] c = credential(call, 3);
        String deviceId = call.param("deviceId").trim();
        Account a;
        if (!deviceId.isEmpty() && c[0].equals(deviceId) && c[1].equals("''")) {
            if (c[2].trim().isEmpty()) {
                return failed(400, "Please enter a display name.", "");
            }
            a = newAccount("", c[2].trim(), shelfOf(call.param("appId")));
            a.deviceId = deviceId;
            a.deviceUser = true;
        } else {
            Reply r = signUp(call);
            a = loginTokens.remove(tokenOf(r));
            if (a == null) {
                return r;
            }
        }
        String entity = call.param("entityName").trim();
        String value = call.param("value").trim();
        if (entity.endsWith("Id") && !value.isEmpty()) {
            a.social.put(entity.substring(0, entity.length() - 2).toLowerCase(Locale.ROOT), new String[] {value, "", ""});
        }
        return signedIn(a, "Registered.");
    }

    /**
     * user/signin/{facebook|twitter}/{network user id}?deviceid&devicetype&appid, credential
     * "email:name": the account linked to that id; else a new one for the email (asked for with
     * Value "setemailaddress" when none came); an email that has an account must sign in first.
     */
    synchronized Reply socialSignIn(Call call) throws Exception {
        String net = call.path.split("/")[2].toLowerCase(Locale.ROOT);
        String networkId = call.tail;
        String[] c = credential(call, 2);
        String email = c[0].trim();
        String name = c[1].trim();
        Account a = bySocial(net, networkId);
        if (a == null) {
            if (email.isEmpty()) {
                return failed(200, "We could not get your email address from " + title(net) + ". Please enter it to continue.",
                        "setemailaddress");
            }
            if (!validEmail(email)) {
                return failed(400, "Email is invalid.", "setemailaddress");
            }
            if (byEmail(email) != null) {
                return failed(409, "The email " + email + " already belongs to an account. Sign in with it to connect "
                        + title(net) + ".", "");
            }
            a = newAccount(email, name.isEmpty() ? email : name, shelfOf(call.param("appid")));
            a.social.put(net, new String[] {networkId, name, email});
        }
        return signedIn(a, "Signed in with " + title(net) + ".");
    }

    /** User/Login?userid&deviceId&deviceType: a user of this device, by id. */
    synchronized Reply deviceUserLogin(Call call) {
        Account a = accounts.get(call.param("userid").trim());
        if (a == null || !a.deviceUser || !a.deviceId.equals(call.param("deviceId").trim())) {
            return failed(404, "This user is not registered on this device.", "");
        }
        return signedIn(a, "Signed in.");
    }

    /** Device/GetUser?deviceId&deviceType: the device's users, newest first. */
    synchronized Reply deviceUsers(Call call) {
        String deviceId = call.param("deviceId").trim();
        List<Account> list = new ArrayList<>(accounts.values());
        java.util.Collections.reverse(list);
        Xml x = new Xml().open("Device").open("UserValues");
        for (Account a : list) {
            if (a.deviceUser && a.deviceId.equals(deviceId)) {
                x.open("User").leaf("UserID", a.user.id).leaf("Entityname", "DisplayName")
                        .leaf("Value", a.user.displayName).close();
            }
        }
        return Reply.xml(x.close().close());
    }

    /** Home/AccessToken?oauth_token&AppId&...: the access token for a sign-in's Token, on the shelf AppId. */
    synchronized Reply accessToken(Call call) {
        Account a = loginTokens.remove(call.param("oauth_token"));
        if (a == null) {
            return Reply.xml(401, new Xml().open("AccessToken").leaf("Token", "")
                    .leaf("Message", "This sign-in has expired. Please sign in again.").close());
        }
        String shelfId = shelfOf(call.param("AppId"));
        if (!a.user.shelfIds.contains(shelfId)) {
            a.user.shelfIds.add(shelfId);
        }
        Session s = data.newSession(a.user, shelfId);
        return Reply.xml(new Xml().open("AccessToken").leaf("Token", s.token).leaf("UserId", a.user.id).close());
    }

    /** Home/StatsAccessToken?AppId: a token of nobody, for reading counts and lists. */
    synchronized Reply statsAccessToken(Call call) {
        Session s = data.session("stats-" + UUID.randomUUID().toString().replace("-", ""));
        return Reply.xml(new Xml().open("AccessToken").leaf("Token", s.token).close());
    }

    // ============================================================================================
    // Account
    // ============================================================================================

    /** user/profile: names and the connected networks. */
    synchronized Reply profile(Call call) {
        Account a = accountOf(call);
        if (a == null) {
            return failed(401, "Please sign in.", "");
        }
        Xml x = new Xml().open("Profile").leaf("UserId", a.user.id).leaf("UserName", a.user.email)
                .leaf("DisplayName", a.user.displayName).open("Settings");
        for (Map.Entry<String, String[]> e : a.social.entrySet()) {
            x.open("Connected").leaf("SocialNetwork", title(e.getKey())).leaf("SocialNetworkUserId", e.getValue()[0])
                    .leaf("ScreenName", e.getValue()[1]).leaf("EmailId", e.getValue()[2]).close();
        }
        return Reply.xml(x.close().close());
    }

    /** user/update/displayname?displayName. */
    synchronized Reply updateDisplayName(Call call) {
        Account a = accountOf(call);
        String name = call.param("displayName").trim();
        if (a == null) {
            return failed(401, "Please sign in.", "");
        }
        if (name.isEmpty()) {
            return failed(400, "Please enter a display name.", "");
        }
        a.user.displayName = name;
        return result(200, "1", "success", "", "Your display name is now " + name + ".", null);
    }

    /**
     * User/Connect/{net}/{network user id}, credential "email:name": links the network to the
     * account. StatusCode 1 (with a Title) when that id belongs to another account.
     */
    synchronized Reply connect(Call call) throws Exception {
        Account a = accountOf(call);
        String net = call.path.split("/")[2].toLowerCase(Locale.ROOT);
        if (a == null) {
            return result(401, "1", "failed", "", "Please sign in.", "Not signed in");
        }
        Account other = bySocial(net, call.tail);
        if (other != null && other != a) {
            return result(409, "1", "failed", "", "This " + title(net) + " account is connected to another user.",
                    "Already connected");
        }
        String[] c = credential(call, 2);
        a.social.put(net, new String[] {call.tail, c[1], c[0]});
        return result(200, "0", "success", "", title(net) + " connected.", title(net));
    }

    /**
     * user/disconnect/{net}: unlinks the network. An account that has no password must set one
     * first (Value "setpassword"); it comes back with the credential "sha1(pwd):email".
     */
    synchronized Reply disconnect(Call call) throws Exception {
        Account a = accountOf(call);
        String net = call.tail == null ? "" : call.tail.toLowerCase(Locale.ROOT);
        if (a == null) {
            return result(401, "0", "failed", "", "Please sign in.", "");
        }
        if (!a.social.containsKey(net)) {
            return result(404, "0", "failed", "", title(net) + " is not connected.", "");
        }
        if (a.passwordHash.isEmpty()) {
            String[] c = credential(call, 2);
            if (c[0].isEmpty()) {
                return Reply.xml(new Xml().open("Result").leaf("StatusCode", "0").leaf("Status", "failed")
                        .leaf("Value", "setpassword")
                        .leaf("Message", "Set a password for " + a.user.email + " to sign in with it after " + title(net)
                                + " is disconnected.")
                        .leaf("Title", "Set a Password").close());
            }
            a.passwordHash = c[0];
        }
        a.social.remove(net);
        return result(200, "1", "success", "", title(net) + " disconnected.", title(net));
    }

    /** user/delete, credential "sha1(pwd):encrypted": StatusCode 1 + success, or 0 with the reason. */
    synchronized Reply delete(Call call) throws Exception {
        Account a = accountOf(call);
        String[] c = credential(call, 2);
        if (a == null) {
            return result(401, "0", "failed", "", "Please sign in.", null);
        }
        if (a.passwordHash.isEmpty() || !a.passwordHash.equals(c[0])) {
            return result(401, "0", "failed", "", "The password is incorrect.", null);
        }
        accounts.remove(a.user.id);
        synchronized (data) {
            data.users.remove(a.user.id);
        }
        instances.removeIf(in -> in.accountId.equals(a.user.id));
        return result(200, "1", "success", "", "Your account has been deleted.", null);
    }

    /** User/ForgotPassword?email&langCode&shelfId|appId. */
    synchronized Reply forgotPassword(Call call) {
        String email = call.param("email").trim();
        Account a = byEmail(email);
        if (a == null || a.passwordHash.isEmpty()) {
            return result(200, "0", "failed", "", "No account with a password was found for " + email + ".", null);
        }
        return result(200, "1", "success", "", "We have sent a link to reset your password to " + email + ".", null);
    }

    /** store/customsignupfields/{shelf or app id}: the extra sign-up fields (JSON) of that shelf. */
    synchronized Reply customSignupFields(Call call) {
        String json = signupFields.getOrDefault(call.tail, "[]");
        return Reply.xml(new Xml().open("CustomSignupFields").leaf("CustomSignupFieldsJson", json).close());
    }

    // ============================================================================================
    // Comments, likes, loves, newsletter
    // ============================================================================================

    /**
     * instance/create/{comment|like|love|newslettersignup}?contextkey&contextName&appid|appID
     * [&InstanceParentId] (Instance body), and instance/create/user (links FacebookId / TwitterId).
     */
    synchronized Reply createInstance(Call call) throws Exception {
        Account a = accountOf(call);
        if (a == null) {
            return failed(401, "Please sign in first.", "");
        }
        String kind = call.tail.toLowerCase(Locale.ROOT);
        Element body = parse(call.body);
        if (kind.equals("user")) {
            Map<String, String> values = values(body);
            for (Map.Entry<String, String> v : values.entrySet()) {
                if (v.getKey().endsWith("Id") && !v.getValue().trim().isEmpty()) {
                    String net = v.getKey().substring(0, v.getKey().length() - 2).toLowerCase(Locale.ROOT);
                    a.social.put(net, new String[] {v.getValue().trim(), "", ""});
                }
            }
            return result(200, "1", "success", "", "Saved.", null);
        }
        if (!kind.equals("comment") && !kind.equals("like") && !kind.equals("love") && !kind.equals("newslettersignup")) {
            return failed(404, "Unknown instance type " + call.tail + ".", "");
        }
        String key = call.param("contextkey").trim();
        if (key.isEmpty()) {
            return failed(400, "contextkey expected.", "");
        }
        String appId = call.param("appid").trim();
        Instance in = null;
        if (!kind.equals("comment")) {
            in = own(a, kind, appId, key);
        }
        if (in == null) {
            in = new Instance();
            in.id = UUID.randomUUID().toString();
            in.kind = kind;
            in.appId = appId;
            in.key = key;
            in.name = call.param("contextName");
            in.accountId = a.user.id;
            in.time = System.currentTimeMillis();
            if (kind.equals("comment")) {
                in.text = values(body).getOrDefault("Text", "").trim();
                if (in.text.isEmpty()) {
                    return failed(400, "Please write a comment.", "");
                }
                String parent = call.param("InstanceParentId").trim();
                if (!parent.isEmpty()) {
                    in.parentId = parent;
                }
            }
            instances.add(in);
        }
        Xml x = new Xml().open("Instance").leaf("InstanceID", in.id).leaf("ContextKey", in.key)
                .leaf("DateModified", gmt(in.time)).close();
        return Reply.xml(x);
    }

    /** instance/delete/{like|love}?contextkey&appid: takes back the user's like or love. */
    synchronized Reply deleteInstance(Call call) {
        Account a = accountOf(call);
        if (a == null) {
            return failed(401, "Please sign in first.", "");
        }
        Instance in = own(a, call.tail.toLowerCase(Locale.ROOT), call.param("appid").trim(), call.param("contextkey").trim());
        if (in == null) {
            return failed(404, "Nothing to remove.", "");
        }
        instances.remove(in);
        return result(200, "1", "success", "", "Removed.", null);
    }

    /**
     * instance/get/{likes|loves}?contextkey&own&appid: who liked or loved; instance/get/Comments
     * ?searchexpression&own&appid: the comments, each top-level one (newest first) followed by its
     * replies. own=true: only the user's own.
     */
    synchronized Reply getInstances(Call call) {
        String what = call.tail.toLowerCase(Locale.ROOT);
        Account a = accountOf(call);
        boolean own = "true".equalsIgnoreCase(call.param("own").trim());
        String appId = call.param("appid").trim();
        Xml x = new Xml().open("InstanceDTOCollection").leaf("CurrentGMT", gmt(System.currentTimeMillis()));
        if (what.equals("comments")) {
            String expr = call.hasParam("searchexpression") ? call.param("searchexpression") : call.param("contextkey");
            for (Instance in : commentOrder(matching("comment", appId, expr.trim(), own ? a : null, own))) {
                writeComment(x, in);
            }
        } else if (what.equals("likes") || what.equals("loves")) {
            String kind = what.substring(0, what.length() - 1);
            List<Instance> list = matching(kind, appId, call.param("contextkey").trim(), a, own);
            list.sort((p, q) -> Long.compare(q.time, p.time));
            for (Instance in : list) {
                Account who = accounts.get(in.accountId);
                x.open("EntityInstanceDTO").leaf("InstanceID", in.id).leaf("ContextKey", in.key)
                        .leaf("DateModified", gmt(in.time));
                x.open("UserValues").leaf("UserID", in.accountId)
                        .leaf("Entityname", "DisplayName").leaf("Value", who == null ? "" : who.user.displayName)
                        .leaf("Entityname", "ProfileImageUrl").leaf("Value", "").close();
                x.leaf("ContextName", in.name).close();
            }
        } else {
            return failed(404, "Unknown list " + call.tail + ".", "");
        }
        return Reply.xml(x.close());
    }

    /**
     * search/get/{All|Comments|likes|loves|newslettersignups}?searchexpression&own&appid: a
     * RegexFunctionSearch per kind with its Count and UserAction (the user did it).
     */
    synchronized Reply search(Call call) {
        String what = call.tail.toLowerCase(Locale.ROOT);
        Account a = accountOf(call);
        boolean own = "true".equalsIgnoreCase(call.param("own").trim());
        String appId = call.param("appid").trim();
        String expr = call.param("searchexpression").trim();
        List<String> kinds = new ArrayList<>();
        switch (what) {
            case "all": kinds.add("like"); kinds.add("love"); kinds.add("comment"); break;
            case "likes": kinds.add("like"); break;
            case "loves": kinds.add("love"); break;
            case "comments": kinds.add("comment"); break;
            case "newslettersignups": kinds.add("newslettersignup"); break;
            default: return failed(404, "Unknown search " + call.tail + ".", "");
        }
        Xml x = new Xml().open("ArrayOfRegexFunctionSearch");
        for (String kind : kinds) {
            List<Instance> list = matching(kind, appId, expr, a, own);
            boolean mine = a != null && !matching(kind, appId, expr, a, true).isEmpty();
            x.open("RegexFunctionSearch").leaf("Entityname", kind + "s").leaf("Count", list.size())
                    .leaf("UserAction", mine).close();
        }
        return Reply.xml(x.close());
    }

    /** How many likes or comments (replies too) an app has on all its keys: a title's detail counts. */
    synchronized int count(String kind, String appId) {
        return matching(kind, appId, "", null, false).size();
    }

    private void writeComment(Xml x, Instance in) {
        Account who = accounts.get(in.accountId);
        int replies = 0;
        for (Instance r : instances) {
            if (r.kind.equals("comment") && r.parentId.equals(in.id)) {
                replies++;
            }
        }
        x.open("EntityInstanceDTO").leaf("InstanceID", in.id).leaf("InstanceParentId", in.parentId)
                .leaf("IsAuthor", "false").leaf("DateModified", gmt(in.time)).leaf("ContextKey", in.key)
                .leaf("ContextName", in.name);
        x.open("InstanceValues")
                .open("InstanceValue").leaf("Entityname", "Text").leaf("Value", in.text).close()
                .open("InstanceValue").leaf("Entityname", "DisplayName").leaf("Value", who == null ? "" : who.user.displayName).close()
                .open("InstanceValue").leaf("Entityname", "ProfileImageUrl").leaf("Value", "").close()
                .close();
        // entity 1 counts the replies, 12 the likes of the comment
        x.open("ChildInstanceCount")
                .open("InstanceCount").leaf("EntityId", "1").leaf("Count", replies).close()
                .open("InstanceCount").leaf("EntityId", "12").leaf("Count", 0).close()
                .close();
        x.close();
    }

    /** Top-level comments newest first, each followed by its replies oldest first. */
    private List<Instance> commentOrder(List<Instance> list) {
        List<Instance> out = new ArrayList<>();
        List<Instance> tops = new ArrayList<>();
        for (Instance in : list) {
            if (in.parentId.equals(NO_PARENT)) {
                tops.add(in);
            }
        }
        tops.sort((p, q) -> Long.compare(q.time, p.time));
        for (Instance top : tops) {
            out.add(top);
            List<Instance> replies = new ArrayList<>();
            for (Instance in : list) {
                if (in.parentId.equals(top.id)) {
                    replies.add(in);
                }
            }
            replies.sort((p, q) -> Long.compare(p.time, q.time));
            out.addAll(replies);
        }
        for (Instance in : list) {
            if (!out.contains(in)) {
                out.add(in);
            }
        }
        return out;
    }

    /**
     * Instances of a kind on the app (any app when empty) whose context key is the search
     * expression, or whose instance part (after "»" or "|") is (any key when it is empty);
     * own: only the given account's.
     */
    private List<Instance> matching(String kind, String appId, String expr, Account account, boolean own) {
        List<Instance> out = new ArrayList<>();
        for (Instance in : instances) {
            if (!in.kind.equals(kind) || (!appId.isEmpty() && !appId.equals(in.appId))) {
                continue;
            }
            if (!expr.isEmpty() && !expr.equals(in.key) && !expr.equals(instancePart(in.key))) {
                continue;
            }
            if (own && (account == null || !account.user.id.equals(in.accountId))) {
                continue;
            }
            out.add(in);
        }
        return out;
    }

    private Instance own(Account a, String kind, String appId, String key) {
        for (Instance in : instances) {
            if (in.kind.equals(kind) && in.accountId.equals(a.user.id) && in.appId.equals(appId)
                    && (in.key.equals(key) || instancePart(in.key).equals(key))) {
                return in;
            }
        }
        return null;
    }

    private static String instancePart(String key) {
        String[] parts = key.contains("\u00bb") ? key.split("\u00bb") : key.split("\\|");
        return parts.length > 1 ? parts[1] : key;
    }

    // ============================================================================================
    // Helpers
    // ============================================================================================

    private Reply signedIn(Account a, String message) {
        String token = UUID.randomUUID().toString().replace("-", "");
        loginTokens.put(token, a);
        return Reply.xml(new Xml().open("Result").leaf("StatusCode", "1").leaf("Status", "success")
                .leaf("Message", message).leaf("Value", "").leaf("Token", token).leaf("UserId", a.user.id)
                .leaf("DisplayName", a.user.displayName).leaf("UserName", a.user.email).close());
    }

    private static Reply failed(int httpStatus, String message, String value) {
        return Reply.xml(httpStatus, new Xml().open("Result").leaf("StatusCode", "0").leaf("Status", "failed")
                .leaf("Message", message).leaf("Value", value).close());
    }

    private static Reply result(int httpStatus, String code, String status, String value, String message, String title) {
        Xml x = new Xml().open("Result").leaf("StatusCode", code).leaf("Status", status).leaf("Value", value)
                .leaf("Message", message);
        if (title != null) {
            x.leaf("Title", title);
        }
        return Reply.xml(httpStatus, x.close());
    }

    /** The Token of a signedIn reply, "" for a failed one. */
    private static String tokenOf(Reply r) throws Exception {
        Element e = parse(r.body);
        NodeList nl = e == null ? null : e.getElementsByTagName("Token");
        return nl == null || nl.getLength() == 0 ? "" : nl.item(0).getTextContent();
    }

    private Account newAccount(String email, String name, String shelfId) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.email = email;
        u.password = "";
        u.displayName = name;
        u.token = "";
        u.shelfIds.add(shelfId);
        synchronized (data) {
            data.users.put(u.id, u);
        }
        Account a = new Account();
        a.user = u;
        accounts.put(u.id, a);
        return a;
    }

    private Account accountOf(Call call) {
        Session s = data.session(call.token());
        return s.user == null ? null : accounts.get(s.user.id);
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (!a.user.email.isEmpty() && a.user.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private Account bySocial(String net, String networkId) {
        for (Account a : accounts.values()) {
            String[] s = a.social.get(net);
            if (s != null && s[0].equals(networkId)) {
                return a;
            }
        }
        return null;
    }

    private Account deviceSkipAccount(String deviceId) {
        for (Account a : accounts.values()) {
            if (!a.deviceUser && a.user.email.isEmpty() && a.passwordHash.isEmpty() && a.deviceId.equals(deviceId)) {
                return a;
            }
        }
        return null;
    }

    /** The shelf an app id names, else the default one (a book id, or none). */
    private String shelfOf(String appId) {
        return data.shelves.containsKey(appId.trim()) ? appId.trim() : data.defaultShelf().id;
    }

    /** The Basic credential split on ':' into n parts ("" for each missing one). */
    static String[] credential(Call call, int n) {
        String[] out = new String[n];
        java.util.Arrays.fill(out, "");
        String header = call.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return out;
        }
        String text;
        try {
            text = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return out;
        }
        String[] parts = text.split(":", n);
        System.arraycopy(parts, 0, out, 0, Math.min(n, parts.length));
        return out;
    }

    /** Entityname to Value of each InstanceValue of a body. */
    private static Map<String, String> values(Element body) {
        Map<String, String> out = new LinkedHashMap<>();
        if (body == null) {
            return out;
        }
        NodeList nl = body.getElementsByTagName("InstanceValue");
        for (int i = 0; i < nl.getLength(); i++) {
            Element iv = (Element) nl.item(i);
            NodeList names = iv.getElementsByTagName("Entityname");
            NodeList vals = iv.getElementsByTagName("Value");
            if (names.getLength() > 0 && vals.getLength() > 0) {
                out.put(names.item(0).getTextContent().trim(), vals.item(0).getTextContent());
            }
        }
        return out;
    }

    private static Element parse(byte[] body) throws Exception {
        if (body == null || body.length == 0) {
            return null;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (org.xml.sax.SAXException e) {
            return null;
        }
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s:]+@[^@\\s:]+\\.[^@\\s:]+");
    }

    private static String title(String net) {
        return net.isEmpty() ? net : Character.toUpperCase(net.charAt(0)) + net.substring(1);
    }

    private static int number(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** SHA-1 of the text, Base64: how the app sends a password. */
    static String sha1(String text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Base64.getEncoder().encodeToString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static SimpleDateFormat gmtFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String gmt(long millis) {
        return gmtFormat().format(new Date(millis));
    }
}
