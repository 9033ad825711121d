/*
 * Part of the Coremail stand-in: its CalDAV/CardDAV service, on the web API's port. It answers the
 * way the app expects of a Coremail server: the well-known addresses redirect an authenticated user
 * to /dav/users/<id>/, whose calendars are listed at cas (an entries listing with urlPath) and whose
 * address book is abs/default; PROPFIND, REPORT (query and multiget), PUT and DELETE work on them.
 * Events are kept as fields and rendered in Coremail's own ICS layout (a time-zone STANDARD part
 * without DTSTART, text values with raw line breaks). Calendars, events and cards come from the
 * data file, and from what is put to it.
 */
package stub.coremail;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.http.HttpStub.Exchange;

/**
 * All items share one map keyed by path, and put stamps each with the next value of a shared
 * counter, quoted, as its etag, so a replaced item always gets a new one. children keeps only
 * direct members: a file, or a subfolder whose one slash is its last character. A collection's
 * etag hashes its members' etags, so adding, replacing or removing one changes it. handle logs
 * every call, then requires Basic credentials of a data-file user and serves only paths under that
 * user's home. PUT needs a stored parent marked writable and keeps just six fields of the body,
 * and GET serves only the calendar listing.
 */
public class DavServer {
    private static final String ZONE = "Asia/Shanghai";
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    private static final Pattern HREF = Pattern.compile("<[A-Za-z]*:?href>([^<]*)</[A-Za-z]*:?href>");

    private final CoremailServer coremail;
    /** Items by path: calendars (…/cas/<id>/), events (….ics) and cards (….vcf). */
    private final Map<String, Map<String, String>> items = new LinkedHashMap<String, Map<String, String>>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private int version;

    DavServer(CoremailServer coremail) throws Exception {
        this.coremail = coremail;
        JSONObject dav = coremail.getData().getJSONObject("dav");
        JSONArray calendars = dav.getJSONArray("calendars");
        for (int i = 0; i < calendars.length(); i++) {
            JSONObject calendar = calendars.getJSONObject(i);
            Map<String, String> item = new LinkedHashMap<String, String>();
            item.put("name", calendar.getString("name"));
            item.put("writable", String.valueOf(calendar.getBoolean("writable")));
            put(home(calendar.getString("user")) + "cas/" + calendar.getString("id") + "/", item);
        }
        JSONArray events = dav.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            Map<String, String> item = new LinkedHashMap<String, String>();
            for (String field : new String[] {"uid", "summary", "description", "location", "start", "end"}) {
                item.put(field, event.optString(field, ""));
            }
            put(home(event.getString("user")) + "cas/" + event.getString("calendar") + "/" + event.getString("uid")
                    + ".ics", item);
        }
        JSONArray cards = dav.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            putCard(card.getString("user"), card.getString("uid"), card.getString("vcf"));
        }
    }

    private static String home(String user) {
        return "/dav/users/" + user + "/";
    }

    private synchronized void put(String path, Map<String, String> item) {
        item.put("etag", "\"" + (++version) + "\"");
        items.put(path, item);
    }

    /** Puts a card into the user's address book, or replaces it. */
    public void putCard(String user, String uid, String vcf) {
        Map<String, String> item = new LinkedHashMap<String, String>();
        item.put("vcf", vcf);
        put(home(user) + "abs/default/" + uid + ".vcf", item);
    }

    public synchronized void remove(String path) {
        items.remove(path);
    }

    /** The items of a collection, by path. */
    public synchronized Map<String, Map<String, String>> children(String collection) {
        Map<String, Map<String, String>> children = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> entry : items.entrySet()) {
            String rest = entry.getKey().startsWith(collection) ? entry.getKey().substring(collection.length()) : "";
            if (rest.length() > 0 && rest.indexOf('/') == (rest.endsWith("/") ? rest.length() - 1 : -1)) {
                children.put(entry.getKey(), entry.getValue());
            }
        }
        return children;
    }

    /** "METHOD path depth", for each request. */
    public List<String> getCalls() {
        return new ArrayList<String>(calls);
    }

    private String collectionEtag(String collection) {
        StringBuilder etags = new StringBuilder();
        for (Map<String, String> child : children(collection).values()) {
            etags.append(child.get("etag"));
        }
        return "\"" + Integer.toHexString(etags.toString().hashCode()) + "\"";
    }

    /** The user id of the request's Basic credentials, checked against the data file. */
    private String user(Exchange exchange) throws Exception {
        String header = exchange.getHeader("Authorization");
        String credentials = header != null && header.startsWith("Basic ") ? header.substring(6) : exchange.getHeader("Basic");
        if (credentials == null) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(credentials.trim()), StandardCharsets.UTF_8).split(":", 2);
        JSONArray users = coremail.getData().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (pair.length == 2 && user.getString("email").equals(pair[0]) && user.getString("password").equals(pair[1])) {
                return user.getString("id");
            }
        }
        return null;
    }

    void handle(Exchange exchange) throws Exception {
        String path = exchange.getUri().getPath();
        String depth = exchange.getHeader("Depth");
        calls.add(exchange.getMethod() + " " + path + " " + depth);
        String user = user(exchange);
        if (user == null) {
            exchange.addHeader("WWW-Authenticate", "Basic realm=\"Coremail\"");
            exchange.send(401, "text/plain", new byte[0]);
            return;
        }
        String home = home(user);
        if (path.startsWith("/.well-known/")) {
            exchange.addHeader("Location", coremail.getUrl().replace("/coremail/", home));
            exchange.send(302, "text/plain", new byte[0]);
            return;
        }
        if (!path.startsWith(home)) {
            exchange.send(403, "text/plain", new byte[0]);
            return;
        }
        String collection = path.endsWith("/") ? path : path + "/";
        String method = exchange.getMethod();
        if (method.equals("GET") && collection.equals(home + "cas/")) {
            StringBuilder listing = new StringBuilder(XML_HEAD + "<entries><list>");
            for (String calendar : children(collection).keySet()) {
                listing.append("<entry urlPath=\"").append(calendar).append("\"/>");
            }
            send(exchange, 200, listing.append("</list></entries>").toString());
        } else if (method.equals("PROPFIND")) {
            propfind(exchange, home, collection, depth);
        } else if (method.equals("REPORT")) {
            report(exchange, collection, new String(exchange.getBody(), StandardCharsets.UTF_8));
        } else if (method.equals("PUT")) {
            String calendar = path.substring(0, path.lastIndexOf('/') + 1);
            Map<String, String> owner = items.get(calendar);
            if (owner == null || !Boolean.parseBoolean(owner.get("writable"))) {
                exchange.send(403, "text/plain", new byte[0]);
                return;
            }
            boolean existed = items.containsKey(path);
            Map<String, String> event = parseEvent(new String(exchange.getBody(), StandardCharsets.UTF_8));
            put(path, event);
            exchange.addHeader("ETag", event.get("etag"));
            exchange.send(existed ? 204 : 201, "text/plain", new byte[0]);
        } else if (method.equals("DELETE")) {
            boolean existed;
            synchronized (this) {
                existed = items.remove(path) != null;
            }
            exchange.send(existed ? 204 : 404, "text/plain", new byte[0]);
        } else {
            exchange.send(405, "text/plain", new byte[0]);
        }
    }

    private void propfind(Exchange exchange, String home, String collection, String depth) throws Exception {
        StringBuilder multistatus = new StringBuilder();
        if (collection.equals(home)) {
            multistatus.append(response(home, "<C:calendar-home-set><D:href>" + home + "cas/</D:href></C:calendar-home-set>"
                    + "<CR:addressbook-home-set><D:href>" + home + "abs/</D:href></CR:addressbook-home-set>"));
        } else {
            Map<String, String> calendar = items.get(collection);
            String props = "<D:getetag>" + collectionEtag(collection) + "</D:getetag>";
            if (calendar != null) {
                props += "<D:displayname>" + calendar.get("name") + "</D:displayname><D:current-user-privilege-set>"
                        + "<D:privilege><D:read/></D:privilege>"
                        + (Boolean.parseBoolean(calendar.get("writable")) ? "<D:privilege><D:write/></D:privilege>"
                            : "<D:privilege><D:read-current-user-privilege-set/></D:privilege>")
                        + "</D:current-user-privilege-set>";
            }
            multistatus.append(response(collection, props));
            if ("1".equals(depth)) {
                for (Map.Entry<String, Map<String, String>> child : children(collection).entrySet()) {
                    String etag = child.getKey().endsWith("/") ? collectionEtag(child.getKey()) : child.getValue().get("etag");
                    multistatus.append(response(child.getKey(), "<D:getetag>" + etag + "</D:getetag>"));
                }
            }
        }
        sendMultistatus(exchange, multistatus);
    }

    /** calendar-query / addressbook-query: all items; the multigets: the hrefs asked for. */
    private void report(Exchange exchange, String collection, String body) throws Exception {
        List<String> wanted = null;
        if (body.contains("multiget")) {
            wanted = new ArrayList<String>();
            Matcher href = HREF.matcher(body);
            while (href.find()) {
                wanted.add(href.group(1).trim());
            }
        }
        StringBuilder multistatus = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> child : children(collection).entrySet()) {
            if (wanted == null || wanted.contains(child.getKey())) {
                Map<String, String> item = child.getValue();
                String data = child.getKey().endsWith(".vcf")
                        ? "<CR:address-data>" + escape(item.get("vcf")) + "</CR:address-data>"
                        : "<C:calendar-data>" + escape(render(item)) + "</C:calendar-data>";
                multistatus.append(response(child.getKey(), "<D:getetag>" + item.get("etag") + "</D:getetag>" + data));
            }
        }
        sendMultistatus(exchange, multistatus);
    }

    private static String response(String href, String props) {
        return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop>" + props
                + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }

    private static void sendMultistatus(Exchange exchange, StringBuilder responses) throws Exception {
        send(exchange, 207, XML_HEAD + "<D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\" "
                + "xmlns:CR=\"urn:ietf:params:xml:ns:carddav\">" + responses + "</D:multistatus>");
    }

    private static void send(Exchange exchange, int status, String xml) throws Exception {
        exchange.send(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** An event in Coremail's layout, times in the server's zone. */
    static String render(Map<String, String> event) {
        return "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//Coremail//Calendar//CN\nBEGIN:VTIMEZONE\nTZID:" + ZONE
                + "\nBEGIN:STANDARD\nTZOFFSETFROM:+0800\nTZOFFSETTO:+0800\nTZNAME:CST\nEND:STANDARD\nEND:VTIMEZONE\n"
                + "BEGIN:VEVENT\nDTSTART;TZID=" + ZONE + ":" + event.get("start") + "\nDTEND;TZID=" + ZONE + ":"
                + event.get("end") + "\nDESCRIPTION:" + event.get("description") + "\nURL:\nLOCATION:"
                + event.get("location") + "\nSUMMARY:" + event.get("summary") + "\nUID:" + event.get("uid")
                + "\nEND:VEVENT\nEND:VCALENDAR\n";
    }

    /** The fields of an event that a client put: its first VEVENT, times taken to the server's zone. */
    static Map<String, String> parseEvent(String ics) throws Exception {
        Map<String, String> event = new LinkedHashMap<String, String>();
        String unfolded = ics.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");
        boolean inEvent = false;
        for (String line : unfolded.split("\n")) {
            if (line.equals("BEGIN:VEVENT")) {
                inEvent = true;
            } else if (line.equals("END:VEVENT")) {
                break;
            } else if (inEvent && line.indexOf(':') > 0) {
                String name = line.substring(0, line.indexOf(':'));
                String value = line.substring(line.indexOf(':') + 1);
                String parameters = name.contains(";") ? name.substring(name.indexOf(';')) : "";
                name = name.contains(";") ? name.substring(0, name.indexOf(';')) : name;
                switch (name) {
                    case "UID":
                    case "SUMMARY":
                    case "DESCRIPTION":
                    case "LOCATION":
                        event.put(name.toLowerCase(Locale.ROOT), value.replace("\\n", "\n").replace("\\,", ",")
                                .replace("\\;", ";").replace("\\\\", "\\"));
                        break;
                    case "DTSTART":
                    case "DTEND":
                        event.put(name.equals("DTSTART") ? "start" : "end", local(value, parameters));
                        break;
                    default:
                        break;
                }
            }
        }
        for (String field : new String[] {"uid", "summary", "description", "location", "start", "end"}) {
            event.putIfAbsent(field, "");
        }
        return event;
    }

    private static String local(String value, String parameters) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        Matcher zone = Pattern.compile("TZID=([^;:]+)").matcher(parameters);
        in.setTimeZone(TimeZone.getTimeZone(value.endsWith("Z") ? "UTC" : zone.find() ? zone.group(1) : ZONE));
        SimpleDateFormat out = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone(ZONE));
        return out.format(in.parse(value.replace("Z", "")));
    }
}
