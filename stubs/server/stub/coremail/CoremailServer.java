/*
 * Stand-in for a Coremail mail server, which cannot be had here: a small HTTP server on loopback
 * that answers the web-API calls the app makes (/coremail/s?func=..., lookup.jsp,
 * androidregister.jsp) and serves the client update file and package. Its users, directory and
 * sites come from a JSON data file; sessions, avatars, uploads and delivered mail come from what
 * was sent to it. A call without a valid session (sid and Coremail cookie) is redirected to the
 * login page. Run by tests in-process, or alone: main(port, dataFile).
 */
package stub.coremail;


import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stub.http.HttpStub;
import stub.http.HttpStub.Exchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Routes each request by path in handle; for /coremail/s, call logs the func, answers
 * global:verify and user:login without a session, and otherwise needs user() to match both sid and
 * Coremail cookie before switching on func. A message with files takes an order of calls:
 * mbox:compose with action continue, or mbox:replyMessage, makes a draft id; upload:prepare adds a
 * slot whose list index is its attachment id; upload:directData fills its bytes; compose with
 * action deliver moves the draft into delivered and, when a MailHost is set, stores it as MIME for
 * local recipients. Lists are guarded by the server's lock, maps are concurrent.
 */
public class CoremailServer {
    public static final String DEFAULT_DATA = "stubs/server/coremail-data.json";
    private static final int MAX_AVATAR = 512 * 1024;

    private HttpStub http;
    private final int port;
    private final JSONObject data;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>(); // sid -> uid
    private final Map<String, String> cookies = new ConcurrentHashMap<String, String>(); // sid -> cookie
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Long> avatarTimes = new ConcurrentHashMap<String, Long>();
    private final Map<String, Map<String, Object>> composes = new ConcurrentHashMap<String, Map<String, Object>>();
    private final List<Map<String, Object>> delivered = new ArrayList<Map<String, Object>>();
    private final List<String> pushRegistrations = new ArrayList<String>();
    private final List<String> calls = new ArrayList<String>();
    private int mailSequence = 0;
    private MailHost mailHost;
    private PushBroker pushBroker;
    private DavServer dav;

    public CoremailServer(int port, File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.port = port;
        this.dav = new DavServer(this);
    }

    public static CoremailServer start(int port) throws Exception {
        CoremailServer server = new CoremailServer(port, new File(DEFAULT_DATA));
        server.http = new HttpStub(server.port, server::handle);
        return server;
    }

    public static void main(String[] args) throws Exception {
        CoremailServer server = new CoremailServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : DEFAULT_DATA));
        server.http = new HttpStub(server.port, server::handle);
        System.out.println("Coremail stand-in at " + server.getUrl());
    }

    public void stop() {
        http.stop();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getPort() + "/coremail/";
    }

    /** The data file, as read; a test may change what it offers (the update, a site). */
    public JSONObject getData() {
        return data;
    }

    /** The CalDAV/CardDAV service. */
    public DavServer getDav() {
        return dav;
    }

    void setMailHost(MailHost host) {
        mailHost = host;
    }

    void setPushBroker(PushBroker broker) {
        pushBroker = broker;
    }

    /** Ends every session, as a server restart would. */
    public void expireSessions() {
        sessions.clear();
        cookies.clear();
    }

    public synchronized List<Map<String, Object>> getDelivered() {
        return new ArrayList<Map<String, Object>>(delivered);
    }

    /** The func of each web-API call received, in order. */
    public synchronized List<String> getCalls() {
        return new ArrayList<String>(calls);
    }

    public synchronized List<String> getPushRegistrations() {
        return new ArrayList<String>(pushRegistrations);
    }

    private void handle(Exchange exchange) throws Exception {
        Map<String, String> query = parseQuery(exchange.getUri().getRawQuery());
        byte[] body = exchange.getBody();
        String path = exchange.getUri().getPath();
        if (path.equals("/update.xml")) {
            JSONObject update = data.getJSONObject("update");
            send(exchange, 200, "text/xml", ("<info><version>" + update.getString("version") + "</version><url>"
                    + "http://127.0.0.1:" + http.getPort() + "/" + update.getString("file")
                    + "</url><description>" + update.getString("description") + "</description></info>")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (data.getJSONObject("update").getString("file").equals(path.substring(1))) {
            send(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(new File(DEFAULT_DATA).getParentFile(),
                            data.getJSONObject("update").getString("file")).toPath()));
        } else if (path.startsWith("/.well-known/") || path.startsWith("/dav/")) {
            dav.handle(exchange);
        } else if (path.equals("/coremail/index.jsp")) {
            send(exchange, 200, "text/html", "<html><body><form>Coremail login</form></body></html>"
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/coremail/lookup.jsp")) {
            lookup(exchange, query);
        } else if (path.equals("/coremail/androidregister.jsp")) {
            String uid = user(exchange, query);
            if (uid == null) {
                toLogin(exchange);
                return;
            }
            synchronized (this) {
                pushRegistrations.add(uid);
            }
            json(exchange, "S_OK", null);
        } else if (path.equals("/coremail/s") || path.equals("/coremail/s/")) {
            call(exchange, query, body);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** The site of the user's mail domain, or nothing for an unknown user or domain. */
    private void lookup(Exchange exchange, Map<String, String> query) throws Exception {
        String uid = query.get("uid");
        JSONObject sites = data.getJSONObject("sites");
        String domain = uid == null ? "" : uid.substring(uid.indexOf('@') + 1);
        String site = sites.optString(domain, null);
        String answer = "";
        if (findUser(uid) != null && site != null && !"true".equals(query.get("useSSL"))) {
            answer = ("self".equals(site) ? getUrl() : site) + "index.jsp";
        }
        send(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void call(Exchange exchange, Map<String, String> query, byte[] body) throws Exception {
        String func = query.get("func");
        synchronized (this) {
            calls.add(func);
        }
        if ("global:verify".equals(func)) {
            json(exchange, "S_OK", "ok");
            return;
        }
        if ("user:login".equals(func)) {
            JSONObject user = findUser(query.get("uid"));
            String password = (String) parseXml(body).get("password");
            if (user == null || !user.getString("password").equals(password)) {
                json(exchange, "FA_INVALID_PASSWORD", null);
                return;
            }
            String sid = UUID.randomUUID().toString().replace("-", "");
            String cookie = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, user.getString("id"));
            cookies.put(sid, cookie);
            exchange.addHeader("Set-Cookie", "Coremail=" + cookie + "; Path=/");
            json(exchange, "S_OK", new JSONObject().put("sid", sid));
            return;
        }
        String uid = user(exchange, query);
        if (uid == null) {
            toLogin(exchange);
            return;
        }
        JSONObject me = findUser(uid);
        Map<String, Object> request = func.startsWith("upload:directData") || func.startsWith("user:uploadAvatar")
                ? null : parseXml(body);
        switch (func) {
            case "oab:getDirectories":
                json(exchange, "S_OK", data.getJSONArray("orgs"));
                break;
            case "oab:listEx":
                listEx(exchange, (String) request.get("dn"));
                break;
            case "oab:autoMatch":
                autoMatch(exchange, (String) request.get("keyword"), Integer.parseInt((String) request.get("limit")));
                break;
            case "oab:get": {
                JSONObject entry = findEntry((String) request.get("list"));
                JSONArray result = new JSONArray();
                if (entry != null) {
                    JSONObject item = new JSONObject();
                    for (Object attr : (List<?>) request.get("returnAttrs")) {
                        item.put((String) attr, entry.isNull((String) attr) ? JSONObject.NULL : entry.opt((String) attr));
                    }
                    result.put(item);
                }
                json(exchange, "S_OK", result);
                break;
            }
            case "user:getAttrs": {
                JSONObject attrs = new JSONObject();
                for (Object attr : (List<?>) request.get("attrIds")) {
                    if (me.has((String) attr) && !"password".equals(attr)) {
                        attrs.put((String) attr, me.get((String) attr));
                    }
                }
                json(exchange, "S_OK", attrs);
                break;
            }
            case "user:getHeadImageData":
                headImage(exchange, uid);
                break;
            case "user:uploadAvatarByClient": {
                byte[] file = multipartFile(exchange, body);
                if (file.length > MAX_AVATAR) {
                    json(exchange, "FA_AVATAR_TOO_LONG", null);
                } else {
                    avatars.put(uid, file);
                    avatarTimes.put(uid, System.currentTimeMillis() / 1000 * 1000);
                    json(exchange, "S_OK", "1");
                }
                break;
            }
            case "user:delAvatarByClient":
                json(exchange, "S_OK", avatars.remove(uid) != null ? "1" : "0");
                break;
            case "user:isSupportAvatar":
                json(exchange, "S_OK", "1");
                break;
            case "user:authenticateSmimeKeyPass":
                json(exchange, me.optString("smimeKeyPass").equals(request.get("smimeKeyPass")) ? "S_OK"
                        : "FA_UNAUTHORIZED", null);
                break;
            case "mbox:compose":
                compose(exchange, uid, request);
                break;
            case "mbox:replyMessage": {
                Map<String, Object> original = findMessage(uid, (String) request.get("id"));
                if (original == null) {
                    json(exchange, "FA_ID_NOT_FOUND", null);
                    break;
                }
                String composeId = newCompose(uid);
                if ("true".equals(request.get("withAttachments"))) {
                    @SuppressWarnings("unchecked")
                    List<Object> attachments = (List<Object>) composes.get(composeId).get("attachments");
                    attachments.addAll((List<?>) original.get("attachments"));
                }
                json(exchange, "S_OK", new JSONObject().put("id", composeId).put("content",
                        request.get("quoteHTMLStart") + String.valueOf(original.get("content"))));
                break;
            }
            case "mbox:readMessage": {
                Map<String, Object> message = findMessage(uid, (String) request.get("id"));
                if (message == null) {
                    json(exchange, "FA_ID_NOT_FOUND", null);
                } else {
                    json(exchange, "S_OK", describe(message));
                }
                break;
            }
            case "mbox:getMessageData": {
                Map<String, Object> message = findMessage(uid, query.get("mid"));
                List<?> attachments = message == null ? null : (List<?>) message.get("attachments");
                int part = Integer.parseInt(query.get("part"));
                if (attachments == null || part < 0 || part >= attachments.size()) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/octet-stream",
                            (byte[]) ((Map<?, ?>) attachments.get(part)).get("data"));
                }
                break;
            }
            case "upload:prepare": {
                Map<String, Object> draft = composes.get(request.get("composeId"));
                if (draft == null) {
                    json(exchange, "FA_ID_NOT_FOUND", null);
                    break;
                }
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> attachments = (List<Map<String, Object>>) draft.get("attachments");
                Map<String, Object> attachment = new HashMap<String, Object>();
                attachment.put("fileName", request.get("fileName"));
                attachment.put("size", request.get("size"));
                String attachmentId;
                synchronized (attachments) {
                    attachmentId = String.valueOf(attachments.size());
                    attachments.add(attachment);
                }
                json(exchange, "S_OK", new JSONObject().put("attachmentId", attachmentId));
                break;
            }
            case "upload:directData": {
                Map<String, Object> draft = composes.get(query.get("composeId"));
                List<?> attachments = draft == null ? null : (List<?>) draft.get("attachments");
                int index = Integer.parseInt(query.get("attachmentId"));
                if (attachments == null || index >= attachments.size()) {
                    json(exchange, "FA_ID_NOT_FOUND", null);
                } else {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> attachment = (Map<String, Object>) attachments.get(index);
                    attachment.put("data", multipartFile(exchange, body));
                    json(exchange, "S_OK", null);
                }
                break;
            }
            default:
                json(exchange, "FA_UNKNOWN_FUNCTION", null);
        }
    }

    private void compose(Exchange exchange, String uid, Map<String, Object> request) throws Exception {
        String action = (String) request.get("action");
        if ("continue".equals(action)) {
            json(exchange, "S_OK", newCompose(uid));
            return;
        }
        String id = (String) request.get("id");
        Map<String, Object> draft = id == null ? null : composes.get(id);
        if (id != null && draft == null) {
            json(exchange, "FA_ID_NOT_FOUND", null);
            return;
        }
        if ("save".equals(action)) {
            json(exchange, "S_OK", id);
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> attrs = (Map<String, Object>) request.get("attrs");
        if (!"deliver".equals(action) || attrs == null || attrs.get("to") == null) {
            json(exchange, "FA_INVALID_PARAMETER", null);
            return;
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        synchronized (this) {
            message.put("id", "mid-" + (++mailSequence));
        }
        message.put("from", uid);
        message.put("account", attrs.get("account"));
        message.put("to", attrs.get("to"));
        message.put("cc", attrs.get("cc"));
        message.put("bcc", attrs.get("bcc"));
        message.put("subject", attrs.get("subject"));
        message.put("content", attrs.get("content"));
        message.put("attachments", draft == null ? new ArrayList<Object>() : draft.get("attachments"));
        if (id != null) {
            composes.remove(id);
        }
        synchronized (this) {
            delivered.add(message);
        }
        store(message);
        json(exchange, "S_OK", message.get("id"));
    }

    /**
     * Puts a delivered message into the mailboxes of the recipients that are users here, and
     * announces it to them by push.
     */
    private void store(Map<String, Object> message) throws Exception {
        if (mailHost == null) {
            return;
        }
        jakarta.mail.internet.MimeMessage mime = new jakarta.mail.internet.MimeMessage(
                jakarta.mail.Session.getInstance(new java.util.Properties()));
        mime.setFrom(new jakarta.mail.internet.InternetAddress(findUser((String) message.get("from")).getString("email")));
        List<String> recipients = new ArrayList<String>();
        for (String field : new String[] {"to", "cc", "bcc"}) {
            if (message.get(field) instanceof List) {
                for (Object address : (List<?>) message.get(field)) {
                    // "name"<address> as the client sends it; the name may hold commas and quotes
                    String entry = String.valueOf(address);
                    int open = entry.lastIndexOf('<');
                    jakarta.mail.internet.InternetAddress internet = open < 0
                            ? new jakarta.mail.internet.InternetAddress(entry)
                            : new jakarta.mail.internet.InternetAddress(entry.substring(open + 1, entry.lastIndexOf('>')),
                                    entry.substring(0, open).trim().replaceAll("^\"(.*)\"$", "$1"), "UTF-8");
                    if (!field.equals("bcc")) {
                        mime.addRecipient(field.equals("to") ? jakarta.mail.Message.RecipientType.TO
                                : jakarta.mail.Message.RecipientType.CC, internet);
                    }
                    recipients.add(internet.getAddress());
                }
            }
        }
        mime.setSubject(String.valueOf(message.get("subject")), "UTF-8");
        mime.setSentDate(new Date());
        List<?> attachments = (List<?>) message.get("attachments");
        if (attachments.isEmpty()) {
            mime.setContent(String.valueOf(message.get("content")), "text/html; charset=UTF-8");
        } else {
            jakarta.mail.internet.MimeMultipart multipart = new jakarta.mail.internet.MimeMultipart();
            jakarta.mail.internet.MimeBodyPart text = new jakarta.mail.internet.MimeBodyPart();
            text.setContent(String.valueOf(message.get("content")), "text/html; charset=UTF-8");
            multipart.addBodyPart(text);
            for (Object attachment : attachments) {
                Map<?, ?> part = (Map<?, ?>) attachment;
                jakarta.mail.internet.MimeBodyPart file = new jakarta.mail.internet.MimeBodyPart();
                file.setContent(part.get("data") == null ? new byte[0] : part.get("data"), "application/octet-stream");
                file.setFileName(String.valueOf(part.get("fileName")));
                file.setDisposition(jakarta.mail.Part.ATTACHMENT);
                multipart.addBodyPart(file);
            }
            mime.setContent(multipart);
        }
        mime.saveChanges();
        for (String recipient : recipients) {
            if (findUser(recipient) != null) {
                mailHost.deliver(recipient, mime);
                if (pushBroker != null) {
                    pushBroker.announce(recipient, "new mail " + message.get("id"));
                }
            }
        }
    }

    private String newCompose(String uid) throws Exception {
        String composeId = UUID.randomUUID().toString();
        Map<String, Object> draft = new HashMap<String, Object>();
        draft.put("owner", uid);
        draft.put("attachments", new ArrayList<Map<String, Object>>());
        composes.put(composeId, draft);
        return composeId;
    }

    /** A delivered message that the user sent or received. */
    private synchronized Map<String, Object> findMessage(String uid, String mid) throws Exception {
        String email = findUser(uid).getString("email");
        for (Map<String, Object> message : delivered) {
            if (message.get("id").equals(mid) && (uid.equals(message.get("from"))
                    || String.valueOf(message.get("to")).contains(email)
                    || String.valueOf(message.get("cc")).contains(email)
                    || String.valueOf(message.get("bcc")).contains(email))) {
                return message;
            }
        }
        return null;
    }

    private JSONObject describe(Map<String, Object> message) throws Exception {
        JSONObject var = new JSONObject();
        var.put("id", message.get("id"));
        var.put("subject", message.get("subject"));
        var.put("from", findUser((String) message.get("from")).getString("email"));
        var.put("to", new JSONArray((List<?>) message.get("to")));
        var.put("html", new JSONObject().put("content", message.get("content")));
        JSONArray attachments = new JSONArray();
        List<?> parts = (List<?>) message.get("attachments");
        for (int i = 0; i < parts.size(); i++) {
            Map<?, ?> part = (Map<?, ?>) parts.get(i);
            byte[] bytes = (byte[]) part.get("data");
            attachments.put(new JSONObject().put("id", String.valueOf(i)).put("filename", part.get("fileName"))
                    .put("contentLength", bytes == null ? 0 : bytes.length));
        }
        var.put("attachments", attachments);
        return var;
    }

    private void headImage(Exchange exchange, String uid) throws Exception {
        byte[] avatar = avatars.get(uid);
        if (avatar == null) {
            JSONObject user = findUser(uid);
            String file = user.optString("avatar", null);
            if (file == null) {
                send(exchange, 204, "image/png", null);
                return;
            }
            avatar = Files.readAllBytes(new File(new File(DEFAULT_DATA).getParentFile(), file).toPath());
            avatars.put(uid, avatar);
            avatarTimes.put(uid, data.getLong("avatarTime"));
        }
        long modified = avatarTimes.get(uid);
        String since = exchange.getHeader("If-Modified-Since");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if (since != null && format.parse(since).getTime() >= modified) {
                send(exchange, 304, "image/png", null);
                return;
            }
        } catch (java.text.ParseException e) {
            // answer with the image
        }
        exchange.addHeader("Last-Modified", format.format(new Date(modified)));
        send(exchange, 200, "image/png", avatar);
    }

    private void listEx(Exchange exchange, String dn) throws Exception {
        String org = dn.contains("/") ? dn.substring(0, dn.indexOf('/')) : dn;
        String ou = dn.contains("/") ? dn.substring(dn.indexOf('/') + 1) : null;
        JSONArray result = new JSONArray();
        for (String kind : new String[] {"users", "objects"}) {
            JSONArray entries = data.getJSONArray(kind);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (org.equals(entry.optString("org")) && (ou == null ? entry.isNull("ou")
                        : ou.equals(entry.optString("ou")))) {
                    result.put(listItem(entry, kind.equals("users") ? "U" : "X"));
                }
            }
        }
        json(exchange, "S_OK", result);
    }

    private JSONObject listItem(JSONObject entry, String type) throws Exception {
        return new JSONObject().put("@id", entry.getString("id")).put("email", entry.opt("email"))
                .put("true_name", entry.opt("true_name")).put("@ou", entry.opt("ou")).put("@type", type)
                .put("mobile_number", entry.isNull("mobile_number") ? JSONObject.NULL : entry.get("mobile_number"));
    }

    /**
     * Users and objects whose name, email, mobile number, pinyin or pinyin initials contain the
     * keyword (ignoring case), at most limit of them.
     */
    private void autoMatch(Exchange exchange, String keyword, int limit) throws Exception {
        String key = keyword.toLowerCase(Locale.ROOT);
        JSONArray result = new JSONArray();
        for (String kind : new String[] {"users", "objects"}) {
            JSONArray entries = data.getJSONArray(kind);
            for (int i = 0; i < entries.length() && result.length() < limit; i++) {
                JSONObject entry = entries.getJSONObject(i);
                for (String field : new String[] {"true_name", "email", "mobile_number", "pinyin", "initials"}) {
                    if (entry.optString(field).toLowerCase(Locale.ROOT).contains(key)) {
                        result.put(listItem(entry, kind.equals("users") ? "U" : "X"));
                        break;
                    }
                }
            }
        }
        json(exchange, "S_OK", result);
    }

    /** A call without a valid session is sent to the login page, as web mail does. */
    private static void toLogin(Exchange exchange) throws Exception {
        exchange.addHeader("Location", "/coremail/index.jsp");
        send(exchange, 302, "text/html", new byte[0]);
    }

    private String user(Exchange exchange, Map<String, String> query) {
        String sid = query.get("sid");
        String uid = sid == null ? null : sessions.get(sid);
        String cookie = exchange.getHeader("Cookie");
        if (uid == null || cookie == null || !cookie.contains("Coremail=" + cookies.get(sid))) {
            return null;
        }
        return uid;
    }

    /** A user by id or email. */
    private JSONObject findUser(String idOrEmail) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("id").equals(idOrEmail) || user.getString("email").equalsIgnoreCase(String.valueOf(idOrEmail))) {
                return user;
            }
        }
        return null;
    }

    /** A user or object by id or email. */
    private JSONObject findEntry(String idOrEmail) throws Exception {
        JSONObject user = findUser(idOrEmail);
        if (user != null) {
            return user;
        }
        JSONArray objects = data.getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            if (object.getString("id").equals(idOrEmail) || object.optString("email").equals(idOrEmail)) {
                return object;
            }
        }
        return null;
    }

    /** The request's <object>: strings, ints and booleans as strings, arrays as lists, objects as maps. */
    static Map<String, Object> parseXml(byte[] body) throws Exception {
        if (body.length == 0) {
            return new HashMap<String, Object>();
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
        return parseObject(root);
    }

    private static Map<String, Object> parseObject(Element object) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        NodeList children = object.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) children.item(i);
                result.put(child.getAttribute("name"), parseValue(child));
            }
        }
        return result;
    }

    private static Object parseValue(Element element) {
        if (element.getTagName().equals("object")) {
            return parseObject(element);
        }
        if (element.getTagName().equals("array")) {
            List<Object> list = new ArrayList<Object>();
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    list.add(parseValue((Element) children.item(i)));
                }
            }
            return list;
        }
        return element.getTextContent();
    }

    /** The bytes of the first file part of a multipart/form-data body. */
    private static byte[] multipartFile(Exchange exchange, byte[] body) {
        String type = exchange.getHeader("Content-Type");
        String marker = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] boundary = ("\r\n--" + marker).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, boundary, start);
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        return file;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void json(Exchange exchange, String code, Object var) throws Exception {
        JSONObject answer = new JSONObject().put("code", code);
        if (var != null) {
            answer.put("var", var);
        }
        send(exchange, 200, "text/x-json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Exchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.send(status, type, body);
    }
}
