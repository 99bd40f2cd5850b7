package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web app server (it cannot be had here): answers the /api/v5/android calls
 * (XML, and JSON for the keyboard) and the upload discovery from its own state, which a seed file
 * fills and the calls change. Listens on 127.0.0.1 only.
 */
public class WebAppStub {
    public static class User {
        public String email, code, keyboard, apiKey, pushAlias;
    }

    public static class Project {
        public int id, position;
        public String title, colour, logoText, logoHref, backgroundHref;
    }

    public static class Task {
        public int id, projectId, taskId, position, minimumItems;
        public long deadline, completedAt;
        public boolean completed, viewed;
        public String title, description, uploadButtons, reward, criteria, videoBrief, taskType;
        public List<Integer> readOnly = new ArrayList<>();
    }

    public static class Message {
        public int id, taskId;
        public long timestamp;
        public String body, from;
        public boolean unread = true;
    }

    public static class Entry {
        public int id, taskId;
        public long size;
        public String type, description, contentType, status, sha, enteredAt, latitude, longitude, shards;
        public String tokenId, hmac, uploadKey;
        public long progressBytes;
    }

    public static class State {
        public List<User> users = new ArrayList<>();
        public List<Project> projects = new ArrayList<>();
        public List<Task> tasks = new ArrayList<>();
        public List<Message> messages = new ArrayList<>();
        public List<Entry> entries = new ArrayList<>();
        /** emails the server was asked to send: "kind email" */
        public List<String> outbox = new ArrayList<>();
        public Map<Integer, String> loginCodes = new LinkedHashMap<>();
        public int nextId = 1000;
        /** app versions below this one are told to upgrade (426) */
        public String minimumAppVersion;
    }

    private static final Pattern ENTRY = Pattern.compile("/api/v5/android/entries/(\\d+)(\\.xml|/restart\\.xml|/progress\\.xml|/ready\\.xml)");
    private static final Pattern TASK_ACTION = Pattern.compile("/api/v5/android/assigned_tasks/(\\d+)/(viewed|completed|message)\\.xml");
    private static final Pattern TASKS = Pattern.compile("/api/v5/android/projects/(\\d+)/assigned_tasks\\.xml");
    private static final Pattern READ = Pattern.compile("/api/v5/android/messages/(\\d+)/read\\.xml");

    public final State state;
    private final UploadEndpointStub uploads;
    private final HttpServer server;

    public WebAppStub(int port, Path seed, UploadEndpointStub uploads) throws IOException {
        try (Reader reader = Files.newBufferedReader(seed)) {
            state = new Gson().fromJson(reader, State.class);
        }
        this.uploads = uploads;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = Http.body(exchange);
            synchronized (state) {
                route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), Http.fields(exchange, body));
            }
        } catch (RuntimeException e) {
            Http.reply(exchange, 500, "text/plain", e.toString());
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> f) throws IOException {
        if (path.equals("/discovery.json")) {
            Http.reply(ex, 200, "application/json", "{\"endpoints\":{\"" + uploads.endpoint()
                    + "\":{\"dc\":\"local\",\"city\":\"\",\"country\":\"\",\"loc\":\"\"}}}");
            return;
        }
        if (state.minimumAppVersion != null && older(f.get("mobile_app_version"), state.minimumAppVersion)) {
            Http.reply(ex, 426, null, null);
            return;
        }
        if (path.startsWith("/api/v5/android/prelogin/")) {
            User user = userByEmail(f.get("email"));
            if (path.endsWith("/keyboard.json")) {
                Http.reply(ex, 200, "application/json", "{\"keyboard\":\"" + (user != null ? user.keyboard : "alphabetic") + "\"}");
            } else if (user == null) {
                Http.reply(ex, 404, null, null);
            } else {
                state.outbox.add(path.substring(path.lastIndexOf('/') + 1) + " " + user.email);
                Http.reply(ex, 200, null, null);
            }
            return;
        }
        if (path.equals("/api/v5/android/session.xml")) {
            User user = userByEmail(f.get("username"));
            if (user == null || !user.code.equals(f.get("password"))) {
                Http.reply(ex, 401, null, null);
            } else {
                Http.reply(ex, 200, "application/xml", "<entry><api-key>" + Http.xml(user.apiKey) + "</api-key><push_alias>"
                        + Http.xml(user.pushAlias) + "</push_alias><secure>false</secure></entry>");
            }
            return;
        }
        User user = null;
        for (User each : state.users) {
            if (each.apiKey.equals(f.get("api_key"))) {
                user = each;
            }
        }
        if (user == null) {
            Http.reply(ex, 401, null, null);
            return;
        }
        Matcher m;
        if (path.equals("/api/v5/android/projects.xml")) {
            StringBuilder xml = new StringBuilder("<projects>");
            for (Project p : state.projects) {
                xml.append("<project id=\"").append(p.id).append("\" position=\"").append(p.position).append("\"><title>")
                        .append(Http.xml(p.title)).append("</title><logo><media").append(href(p.logoHref)).append("/><string>")
                        .append(Http.xml(p.logoText)).append("</string></logo><assigned-task-count>").append(tasksOf(p.id).size())
                        .append("</assigned-task-count><background-image><media").append(href(p.backgroundHref))
                        .append("/></background-image><colour hex=\"").append(p.colour).append("\"/></project>");
            }
            Http.reply(ex, 200, "application/xml", xml.append("</projects>").toString());
        } else if ((m = TASKS.matcher(path)).matches()) {
            int projectId = Integer.parseInt(m.group(1));
            StringBuilder xml = new StringBuilder("<assigned-tasks project-id=\"" + projectId + "\">");
            for (Task t : tasksOf(projectId)) {
                xml.append(taskXml(t));
            }
            Http.reply(ex, 200, "application/xml", xml.append("</assigned-tasks>").toString());
        } else if ((m = TASK_ACTION.matcher(path)).matches() && method.equals("POST")) {
            Task task = task(Integer.parseInt(m.group(1)));
            if (task == null) {
                Http.reply(ex, 404, null, null);
            } else if (m.group(2).equals("viewed")) {
                task.viewed = true;
                Http.reply(ex, 200, null, null);
            } else if (m.group(2).equals("completed")) {
                task.completed = true;
                task.completedAt = System.currentTimeMillis();
                Http.reply(ex, 200, null, null);
            } else {
                Message message = new Message();
                message.id = state.nextId++;
                message.taskId = task.id;
                message.timestamp = System.currentTimeMillis() / 1000;
                message.body = f.get("message[body]");
                message.unread = false;
                state.messages.add(message);
                Http.reply(ex, 200, "application/xml", "<message id=\"" + message.id + "\" source=\"mobile\" assigned-task-id=\""
                        + task.id + "\"><timestamp>" + message.timestamp + "</timestamp><body>" + Http.xml(message.body) + "</body></message>");
            }
        } else if (path.equals("/api/v5/android/messages.xml")) {
            long since = f.containsKey("timestamp") && !f.get("timestamp").isEmpty() ? Long.parseLong(f.get("timestamp")) : 0;
            long now = System.currentTimeMillis() / 1000;
            StringBuilder xml = new StringBuilder("<messages timestamp=\"" + now + "\">");
            for (Message msg : state.messages) {
                if (msg.timestamp >= since) {
                    xml.append("<message id=\"").append(msg.id).append("\" assigned-task-id=\"").append(msg.taskId)
                            .append("\" unread=\"").append(msg.unread).append("\"><timestamp>").append(msg.timestamp)
                            .append("</timestamp><body>").append(Http.xml(msg.body)).append("</body>")
                            .append(msg.from != null ? "<from>" + Http.xml(msg.from) + "</from>" : "").append("</message>");
                }
            }
            Http.reply(ex, 200, "application/xml", xml.append("</messages>").toString());
        } else if ((m = READ.matcher(path)).matches()) {
            Message message = null;
            for (Message each : state.messages) {
                if (each.id == Integer.parseInt(m.group(1))) {
                    message = each;
                }
            }
            if (message != null) {
                message.unread = false;
            }
            Http.reply(ex, message != null ? 200 : 404, null, null);
        } else if (path.equals("/api/v5/android/logins/generate.xml")) {
            int taskId = Integer.parseInt(f.get("assignment_id"));
            String code = state.loginCodes.computeIfAbsent(taskId, id -> String.valueOf(100000 + (id * 7919) % 900000));
            Http.reply(ex, 200, "application/xml", "<login-code><code>" + code + "</code><root-url>" + url() + "login</root-url></login-code>");
        } else if (path.equals("/api/v5/android/logins/email.xml")) {
            state.outbox.add("login_link " + user.email + " " + f.get("assignment_id"));
            Http.reply(ex, 200, null, null);
        } else if (path.equals("/api/v5/android/entries.xml") && method.equals("POST")) {
            Entry entry = new Entry();
            entry.id = state.nextId++;
            entry.taskId = Integer.parseInt(f.get("entry[assigned_task_id]"));
            entry.description = f.get("entry[description]");
            entry.enteredAt = f.get("entry[entered_at]");
            entry.latitude = f.get("entry[entered_lat]");
            entry.longitude = f.get("entry[entered_lng]");
            entry.contentType = f.getOrDefault("media[content_type]", "text/plain");
            entry.type = entry.contentType.startsWith("image") ? "photo" : entry.contentType.startsWith("video") ? "video"
                    : entry.contentType.startsWith("audio") ? "audio" : "text";
            entry.status = entry.type.equals("text") ? "completed" : "pending";
            state.entries.add(entry);
            Http.reply(ex, 200, "application/xml", uploadXml(entry, f));
        } else if ((m = ENTRY.matcher(path)).matches()) {
            entry(ex, method, m.group(2), Integer.parseInt(m.group(1)), f);
        } else {
            Http.reply(ex, 404, null, null);
        }
    }

    private void entry(HttpExchange ex, String method, String action, int id, Map<String, String> f) throws IOException {
        Entry entry = null;
        for (Entry each : state.entries) {
            if (each.id == id) {
                entry = each;
            }
        }
        if (entry == null) {
            Http.reply(ex, 404, null, null);
            return;
        }
        Task task = task(entry.taskId);
        boolean readOnly = task != null && task.readOnly.contains(entry.id);
        if (action.equals(".xml") && method.equals("GET")) {
            String media = url() + "media/" + entry.id;
            Http.reply(ex, 200, "application/xml", "<entry id=\"" + entry.id + "\" type=\"" + entry.type + "\" status=\""
                    + entry.status + "\" content_type=\"" + entry.contentType + "\"><description>" + Http.xml(entry.description)
                    + "</description><url type=\"poster\">" + media + "/poster</url><url type=\"optimized\">" + media
                    + "/optimized</url><url type=\"original\">" + media + "/original</url></entry>");
        } else if (action.equals(".xml") && (method.equals("PUT") || method.equals("DELETE"))) {
            if (readOnly) {
                Http.reply(ex, 409, null, null);
                return;
            }
            if (method.equals("PUT")) {
                entry.description = f.get("entry[description]");
            } else {
                state.entries.remove(entry);
            }
            Http.reply(ex, 200, null, null);
        } else if (action.equals("/restart.xml")) {
            Http.reply(ex, entry.status.equals("completed") ? 423 : 200, "application/xml", uploadXml(entry, f));
        } else if (action.equals("/progress.xml")) {
            entry.progressBytes = Long.parseLong(f.get("progress_bytes"));
            Http.reply(ex, 200, null, null);
        } else if (action.equals("/ready.xml")) {
            if (entry.status.equals("completed")) {
                Http.reply(ex, 423, null, null);
            } else if (f.get("media[sha]") != null && uploads.isAssembled(entry.uploadKey, f.get("media[sha]"))) {
                entry.shards = f.get("media[shards]");
                entry.status = "completed";
                Http.reply(ex, 200, null, null);
            } else {
                Http.reply(ex, 422, null, null);
            }
        } else {
            Http.reply(ex, 405, null, null);
        }
    }

    /**
     * Media entries get (or keep) an upload ticket, signed for the session claim they bring, that
     * the upload endpoint honours.
     */
    private String uploadXml(Entry entry, Map<String, String> f) {
        StringBuilder xml = new StringBuilder("<entry id=\"" + entry.id + "\" status=\"" + entry.status + "\">");
        if (!entry.type.equals("text") && !entry.status.equals("completed")) {
            entry.sha = f.get("media[sha]");
            entry.size = Long.parseLong(f.get("media[filesize]"));
            if (entry.tokenId == null) {
                entry.tokenId = UUID.randomUUID().toString();
                entry.uploadKey = "entries/" + entry.id;
            }
            entry.hmac = uploads.issue(entry.tokenId, entry.uploadKey, f.get("media[session_claim]"));
            xml.append("<upload id=\"").append(entry.id).append("\"><token-id>").append(entry.tokenId).append("</token-id><session-claim>")
                    .append(Http.xml(f.get("media[session_claim]"))).append("</session-claim><key>").append(entry.uploadKey)
                    .append("</key><hmac>").append(entry.hmac).append("</hmac><partition>local</partition><chunksize>")
                    .append(UploadEndpointStub.CHUNK_SIZE).append("</chunksize><callback-url>").append(url())
                    .append("callback</callback-url></upload>");
        }
        return xml.append("</entry>").toString();
    }

    private String taskXml(Task t) {
        StringBuilder optimized = new StringBuilder();
        StringBuilder failed = new StringBuilder();
        for (Entry e : state.entries) {
            if (e.taskId == t.id && e.status.equals("completed")) {
                optimized.append(optimized.length() > 0 ? " " : "").append(e.id);
            } else if (e.taskId == t.id && e.status.equals("failed")) {
                failed.append(failed.length() > 0 ? " " : "").append(e.id);
            }
        }
        StringBuilder readOnly = new StringBuilder();
        for (Integer id : t.readOnly) {
            readOnly.append(readOnly.length() > 0 ? " " : "").append(id);
        }
        boolean unread = false;
        for (Message msg : state.messages) {
            unread |= msg.taskId == t.id && msg.unread;
        }
        return "<assigned-task id=\"" + t.id + "\" task-id=\"" + t.taskId + "\" position=\"" + t.position
                + "\" has_unread_messages=\"" + unread + "\" upload_buttons=\"" + Http.xml(t.uploadButtons) + "\"><title>"
                + Http.xml(t.title) + "</title><description>" + Http.xml(t.description) + "</description>"
                + (t.deadline > 0 ? "<deadline>" + httpDate(t.deadline) + "</deadline>" : "")
                + "<completed>" + t.completed + "</completed>"
                + (t.completedAt > 0 ? "<completed-at>" + httpDate(t.completedAt) + "</completed-at>" : "")
                + (t.videoBrief != null ? "<video-brief><media href=\"" + Http.xml(t.videoBrief) + "\"/></video-brief>" : "")
                + (t.criteria != null ? "<reward-criteria>" + Http.xml(t.criteria) + "</reward-criteria>" : "")
                + (t.reward != null ? "<reward>" + Http.xml(t.reward) + "</reward>" : "")
                + "<task-minimum-items>" + t.minimumItems + "</task-minimum-items>"
                + (t.taskType != null ? "<task-type>" + Http.xml(t.taskType) + "</task-type>" : "")
                + "<entries-optimized ids=\"" + optimized + "\"/><entries-failed ids=\"" + failed
                + "\"/><entries-read-only ids=\"" + readOnly + "\"/></assigned-task>";
    }

    private static boolean older(String version, String minimum) {
        String[] have = String.valueOf(version).split("\\.");
        String[] need = minimum.split("\\.");
        for (int i = 0; i < need.length; i++) {
            int part = i < have.length && have[i].matches("\\d+") ? Integer.parseInt(have[i]) : 0;
            if (part != Integer.parseInt(need[i])) {
                return part < Integer.parseInt(need[i]);
            }
        }
        return false;
    }

    private static String href(String href) {
        return href != null ? " href=\"" + Http.xml(href) + "\"" : "";
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private User userByEmail(String email) {
        for (User each : state.users) {
            if (each.email.equalsIgnoreCase(String.valueOf(email).trim())) {
                return each;
            }
        }
        return null;
    }

    private List<Task> tasksOf(int projectId) {
        List<Task> tasks = new ArrayList<>();
        for (Task t : state.tasks) {
            if (t.projectId == projectId) {
                tasks.add(t);
            }
        }
        return tasks;
    }

    private Task task(int id) {
        for (Task t : state.tasks) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
