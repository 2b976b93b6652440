/*
 * Client for a realtime JSON database: callers build a path with reference, child and push, then
 * send set, remove, one-time read or subscribe requests as JSON tagged with the database id. Read
 * requests store their listener under a fresh key that is sent as reqid; each incoming message
 * runs on its own thread, and its reqid selects the listener. The path state in children and
 * childrenHolder belongs to the instance, so one chain must end in a request before the next
 * begins. Keys are 20 characters: 8 for the time and 12 random ones.
 */
package dev.ssdd.rtdb;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ZotDB {
    private String lastMessage = "";
    /**
     * Pending reads keyed by the reqid sent with them; values are SingleValueEventListener or
     * ValueEventListener instances.
     */
    private final ConcurrentHashMap<String, Object> listeners = new ConcurrentHashMap<>();
    private boolean keepAliveStarted = false;

    /**
     * Matches any of [ ] . # $ anywhere in a path.
     */
    private static final Pattern INVALID_PATH_REGEX = Pattern.compile("[\\[\\].#$]");
    /**
     * Path sent with the next request, built from children with a trailing slash, such as
     * "users/alice/"; push appends a key to it.
     */
    private String childrenHolder = "";
    /**
     * Base path set by reference and put before the first child of each chain.
     */
    private String absPath = "";

    // Time of last push, to generate unique push ids
    private static long lastPushTime = 0;

    /**
     * Random part of the last key, one digit 0..63 per character, kept between calls so keys made
     * in the same millisecond differ.
     */
    private static final int[] lastRandChars = new int[12];

    private static final Random randGen = new Random();

    /**
     * 64 characters in ascending ASCII order, so each stands for one base-64 digit and string
     * order of keys follows numeric order.
     */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /**
     * Segments of the current chain in order; each request method clears it.
     */
    private final List<String> children = new ArrayList<>();

    /**
     * Field names (id, message), request kinds (single, nsv) and the reply text treated as a
     * keep-alive answer.
     */
    private static final String ssddKeepAlive = "ssdd-keep-alive",
            id = "id", single = "single", nsv = "nsv",
            message = "message";

    /**
     * Field names used in outgoing and incoming JSON messages.
     */
    private final String path = "path",
            reqId = "reqid",
            dbid = "dbid";
    private final String databaseId;

    private PrivClient client;

    /**
     * Rejects a null or empty url or database id; otherwise connects right away.
     */
    public ZotDB(String url, String dbid) throws Exception {
        if (url == null || url.equals("") || dbid == null || dbid.equals("")) {
            throw new Exception("Please init with init() method. Please refer:- https://docs.example/rtdb#Implementation" +
                    " for more info.");
        }
        databaseId = dbid;

        start(url);
    }

    void start(String url) {
        URI u = null;
        try {
            u = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        client = new PrivClient(u) {

            @Override
            public void onText(Object msgObj) {
                String msg = msgObj.toString();

                // Callbacks run on a new thread per message, not inside onText, so replies can
                // reach listeners in a different order from arrival.
                new Thread(() -> {
                    // A message equal to the previous one is handled once; lastMessage keeps
                    // the last seen, and keep-alive replies stop after updating it.
                    if (!msg.equals(lastMessage)) {
                        lastMessage = msg;
                        if (!msg.equals(ssddKeepAlive)) {
                            try {
                                JSONObject object = new JSONObject(msg);
                                // A reqid with no entry is ignored; a reply without reqid, or text
                                // that is not JSON, ends in the printed JSONException.
                                Object inst = listeners.get(object.getString(reqId));

                                if (inst instanceof SingleValueEventListener) {
                                    // Removed before the callback, so a later reply with the same
                                    // reqid reaches no listener.
                                    listeners.remove(object.getString(reqId));

                                    Object messageValue = object.get(message);
                                    // An empty string means no data and is delivered as null; any
                                    // other value is passed as org.json read it.
                                    if (messageValue.equals("")) {
                                        ((SingleValueEventListener) inst).onDataChange(null);
                                    } else {
                                        ((SingleValueEventListener) inst).onDataChange(messageValue);
                                    }
                                } else if (inst instanceof ValueEventListener) {
                                    // Subscriptions stay registered; the message is turned into
                                    // text and wrapped in DataSnapshots, with empty text delivered
                                    // as null.
                                    String msgText = object.get(message).toString();
                                    if (msgText.equals("")) {
                                        ((ValueEventListener) inst).onDataChange(null);
                                    } else {
                                        ((ValueEventListener) inst).onDataChange(new DataSnapshots(msgText));
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

                // periodic keep-alive ping every 23 hours, started by the first message only
                if (!keepAliveStarted) {
                    keepAliveStarted = true;
                    new Thread(() -> {
                        Timer timer = new Timer();
                        // First run after 23 hours, then every 23 hours (23 * 3600 * 1000 =
                        // 82,800,000 ms); send is the client's own method, since this code sits
                        // inside it.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                send("ssdd");
                            }
                        }, 23 * 3600 * 1000L, 23 * 3600 * 1000L);
                    }).start();
                }

            }

            @Override
            public void onOpen() {
                super.onOpen();
            }
        };
        client.enableAutomaticReconnection();
        client.connect();
    }

    /**
     * Takes the database id from the last slash-separated part of the url, so "a/b/abc" gives
     * "abc"; the constructor's checked exception is rethrown unchecked.
     */
    public static ZotDB init(String url) {
        String[] urlParts = url.split("/");
        try {
            return new ZotDB(url, urlParts[urlParts.length - 1]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A path with a rejected character is ignored and the old base kept.
     */
    public void reference(String path) {
        if (isValidPathString(path)) {
            absPath = path;
        }
    }

    /**
     * Adds a new key as the last segment, inserting a slash when needed, so "users/" becomes
     * "users/" plus the key; only childrenHolder changes.
     */
    public synchronized ZotDB push() {
        String pushkey = generateUID(System.currentTimeMillis());
        if (childrenHolder.endsWith("/")) {
            childrenHolder = childrenHolder + pushkey;
        } else {
            childrenHolder += "/" + pushkey;
        }
        return this;
    }

    /**
     * Adds one or more segments and rebuilds childrenHolder from all of children. With absPath
     * "db/" and an empty chain, child("users/alice") gives children [db, users, alice] and
     * childrenHolder "db/users/alice/".
     */
    public ZotDB child(String path) {
        if (isValidPathString(path)) {
            // prepend the absPath to the first child of a chain only
            path = (children.isEmpty() ? absPath : "") + path;

            if (path.contains("/")) {
                String[] pathSplitter = path.split("/");
                children.addAll(Arrays.asList(pathSplitter));

                StringBuilder stringBuilder = new StringBuilder();
                // The assignment on the last index leaves childrenHolder as every segment followed
                // by a slash.
                for (int i = 0; i < children.size(); i++) {
                    stringBuilder.append(children.get(i)).append("/");
                    if (i == children.size() - 1) {
                        childrenHolder = stringBuilder.toString();
                    }
                }
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                children.add(path);
                for (int i = 0; i < children.size(); i++) {
                    stringBuilder.append(children.get(i)).append("/");
                    if (i == children.size() - 1) {
                        childrenHolder = stringBuilder.toString();
                    }
                }
            }
        } else {
            // The chain stays unchanged and this is still returned, so a chained call goes on with
            // the old path.
            try {
                throw new Exception("Invalid Database path: " + path + ". Database paths must not contain '.', '#', '$', '[', or ']'");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Shares the key sequence with push and the listener ids.
     */
    public String generatePushkey() {
        return generateUID(System.currentTimeMillis());
    }

    private static boolean isValidPathString(String pathString) {
        return !INVALID_PATH_REGEX.matcher(pathString).find();
    }

    /**
     * The path is captured and the chain cleared before sending, so the instance is ready for a
     * new chain.
     */
    public void removeValue() {
        String currentPath = childrenHolder;

        // clearing
        childrenHolder = "";
        try {
            children.clear();
        } catch (Exception ignored) {
        }

        // Remove request: kind "rm", database id and path; no reply is awaited.
        JSONObject object = new JSONObject();
        object.put(id, "rm");
        object.put(dbid, databaseId);
        object.put(path, currentPath);
        client.send(object.toString());
    }

    public void setValue(Object value) {
        String currentPath = childrenHolder;

        // clearing
        childrenHolder = "";
        try {
            children.clear();
        } catch (Exception ignored) {
        }

        // The value goes into the message field as org.json accepts it.
        client.send(generateJSON(currentPath, value).toString());
    }

    private JSONObject generateJSON(String currentPath, Object value) {
        JSONObject object = new JSONObject();
        object.put(id, "sv");
        object.put(path, currentPath);
        object.put(dbid, databaseId);
        object.put(message, value);
        return object;

    }

    public void addSingleValueEventListener(SingleValueEventListener s) {
        String uid = generateUID(System.currentTimeMillis());
        // The listener stays registered under uid until the first reply carrying that reqid.
        listeners.put(uid, s);

        // Unlike setValue, childrenHolder is kept here; only children is cleared.
        // clearing
        try {
            children.clear();
        } catch (Exception ignored) {
        }
        // onText sends any reply whose reqid equals uid to this listener.
        JSONObject object = new JSONObject();
        try {
            object.put(id, single);
            object.put(path, childrenHolder);
            object.put(dbid, databaseId);
            object.put(reqId, uid);
            client.send(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addValueEventListener(ValueEventListener v) {
        String uid = generateUID(System.currentTimeMillis());
        // Never removed by onText, so each later reply with this reqid reaches v.
        listeners.put(uid, v);

        // clearing
        try {
            children.clear();
        } catch (Exception ignored) {
        }
        JSONObject object = new JSONObject();
        try {
            object.put(id, nsv);
            object.put(path, childrenHolder);
            object.put(dbid, databaseId);
            object.put(reqId, uid);
            client.send(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and synchronized because lastPushTime and lastRandChars are shared by all instances;
     * the 8 time digits come first, most significant leading.
     */
    public static synchronized String generateUID(long now) {
        boolean duplicateTime = (now == lastPushTime);
        lastPushTime = now;

        char[] timeStampChars = new char[8];

        StringBuilder result = new StringBuilder(20);
        // Base-64 digits of now from the right; now = 64 gives "------0-".
        for (int i = 7; i >= 0; i--) {
            timeStampChars[i] = ZotDB.PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        // Eight digits hold 48 bits; a larger time leaves now nonzero, which only prints a
        // message.
        hardAssert(now == 0);

        result.append(timeStampChars);

        // A new millisecond gets 12 fresh random digits; the same millisecond adds one to the
        // previous ones.
        if (!duplicateTime) {
            for (int i = 0; i < 12; i++) {
                lastRandChars[i] = randGen.nextInt(64);
            }
        } else {
            // If the timestamp hasn't changed since last push, use the same random number,
            // except incremented by 1.
            incrementArray();
        }
        for (int i = 0; i < 12; i++) {
            result.append(ZotDB.PUSH_CHARS.charAt(lastRandChars[i]));
        }
        hardAssert(result.length() == 20);
        return result.toString();
    }

    public static void hardAssert(boolean condition) {
        ZotDB.hardAssert(condition, "");
    }

    /**
     * Adds one to the 12-digit base-64 number with carry from the end, so [..., 5, 63] becomes
     * [..., 6, 0]; all 63s wrap to all 0s.
     */
    private static void incrementArray() {
        for (int i = 11; i >= 0; i--) {
            if (lastRandChars[i] != 63) {
                lastRandChars[i] = lastRandChars[i] + 1;
                return;
            } else {
                lastRandChars[i] = 0;
            }
        }
    }

    /**
     * A failed check only prints to standard output; execution continues.
     */
    public static void hardAssert(boolean condition, String message) {
        if (!condition) {
            System.out.println("Assertion failed " + message);
        }
    }

}
