/*
 * Stand-in for a Riak 1.4 server, which cannot be installed here: a small in-memory key/value
 * store that answers riak-client 1.4.4 on the client's default addresses, protocol buffers on
 * 127.0.0.1:8087 and HTTP on 127.0.0.1:8098/riak. It keeps bucket properties, values with their
 * links and _bin indexes, and siblings in buckets that allow them; it knows only the requests the
 * back end's calls send. Start it with main, or in-process with start().
 */
package standin.riak;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class RiakStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int PB_PORT = 8087;
    public static final int HTTP_PORT = 8098;

    private static RiakStandIn running;

    private final Map<String, JSONObject> bucketProperties = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, Entry>> buckets = new HashMap<String, Map<String, Entry>>();
    private final AtomicLong versions = new AtomicLong();

    public static void main(final String[] args) throws Exception {
        start();
        System.out.println("Riak stand-in: protocol buffers on " + HOST + ":" + PB_PORT + ", HTTP on " + HOST + ":" + HTTP_PORT + "/riak");
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-in once per process; later calls return the running one.
     */
    public static synchronized RiakStandIn start() throws IOException {
        if (running == null) {
            final RiakStandIn store = new RiakStandIn();
            new ProtocolBuffersPort(store).start(HOST, PB_PORT);
            new HttpPort(store).start(HOST, HTTP_PORT);
            running = store;
        }
        return running;
    }

    /**
     * One stored value with its metadata.
     */
    static class Content {
        byte[] value;
        String contentType;
        String charset;
        final List<String[]> links = new ArrayList<String[]>();     // bucket, key, tag
        final List<String[]> indexes = new ArrayList<String[]>();   // name, value
        long lastModifiedMillis = System.currentTimeMillis();
        String vtag = UUID.randomUUID().toString();
    }

    /**
     * The siblings under one key and the vector clock that names them.
     */
    static class Entry {
        final String vclock;
        final List<Content> siblings;

        Entry(final String vclock, final List<Content> siblings) {
            this.vclock = vclock;
            this.siblings = siblings;
        }
    }

    /**
     * The bucket's properties: Riak's defaults overlaid with what was written.
     */
    synchronized JSONObject properties(final String bucket) throws JSONException {
        final JSONObject result = new JSONObject("{\"allow_mult\":false,\"last_write_wins\":false,\"n_val\":3,"
                + "\"r\":\"quorum\",\"w\":\"quorum\",\"dw\":\"quorum\",\"rw\":\"quorum\",\"pr\":0,\"pw\":0,"
                + "\"basic_quorum\":false,\"notfound_ok\":true,\"precommit\":[],\"postcommit\":[],\"search\":false,"
                + "\"small_vclock\":50,\"big_vclock\":50,\"young_vclock\":20,\"old_vclock\":86400,"
                + "\"chash_keyfun\":{\"mod\":\"riak_core_util\",\"fun\":\"chash_std_keyfun\"},"
                + "\"linkfun\":{\"mod\":\"riak_kv_wm_link_walker\",\"fun\":\"mapreduce_linkfun\"}}");
        result.put("name", bucket);
        final JSONObject written = bucketProperties.get(bucket);
        if (written != null) {
            for (Iterator<?> names = written.keys(); names.hasNext(); ) {
                final String name = (String) names.next();
                result.put(name, written.get(name));
            }
        }
        return result;
    }

    synchronized void setProperties(final String bucket, final JSONObject properties) throws JSONException {
        JSONObject written = bucketProperties.get(bucket);
        if (written == null) {
            written = new JSONObject();
            bucketProperties.put(bucket, written);
        }
        for (Iterator<?> names = properties.keys(); names.hasNext(); ) {
            final String name = (String) names.next();
            written.put(name, properties.get(name));
        }
    }

    synchronized Entry get(final String bucket, final String key) {
        final Map<String, Entry> objects = buckets.get(bucket);
        return (objects == null) ? null : objects.get(key);
    }

    /**
     * In a bucket that allows siblings, a write whose vector clock is not the current one is added
     * beside the values there; elsewhere a write replaces them.
     */
    synchronized Entry put(final String bucket, final String key, final String vclock, final Content content) {
        Map<String, Entry> objects = buckets.get(bucket);
        if (objects == null) {
            objects = new LinkedHashMap<String, Entry>();
            buckets.put(bucket, objects);
        }
        final Entry current = objects.get(key);
        final List<Content> siblings = new ArrayList<Content>();
        final JSONObject written = bucketProperties.get(bucket);
        // Siblings are kept only when allow_mult was written for the bucket. Unlike in Riak,
        // last_write_wins and the other written properties have no effect on how values are
        // stored.
        if (current != null && written != null && written.optBoolean("allow_mult") && !current.vclock.equals(vclock)) {
            siblings.addAll(current.siblings);
        }
        siblings.add(content);
        // The vector clock is a decimal counter, unlike Riak's opaque encoded clocks. A client can
        // only pass it back unchanged.
        final Entry stored = new Entry(Long.toString(versions.incrementAndGet()), siblings);
        objects.put(key, stored);
        return stored;
    }

    synchronized void delete(final String bucket, final String key) {
        final Map<String, Entry> objects = buckets.get(bucket);
        if (objects != null) {
            objects.remove(key);
        }
    }

    /**
     * Keys whose values carry the index with exactly this value. Index names are matched without
     * regard to case, as HTTP headers carry them.
     */
    synchronized List<String> index(final String bucket, final String indexName, final String value) {
        final List<String> keys = new ArrayList<String>();
        final Map<String, Entry> objects = buckets.get(bucket);
        if (objects != null) {
            for (Map.Entry<String, Entry> eachObject : objects.entrySet()) {
                if (hasIndex(eachObject.getValue(), indexName, value)) {
                    keys.add(eachObject.getKey());
                }
            }
        }
        return keys;
    }

    private static boolean hasIndex(final Entry entry, final String indexName, final String value) {
        for (Content eachSibling : entry.siblings) {
            for (String[] eachIndex : eachSibling.indexes) {
                if (eachIndex[0].equalsIgnoreCase(indexName) && eachIndex[1].equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows the links step by step from one object; each step is bucket, tag and keep, "_"
     * matching any bucket or tag. A step's objects are kept when its keep is "1", or "_" on the
     * last step. Each result is bucket, key and entry.
     */
    synchronized List<List<Object[]>> walk(final String bucket, final String key, final List<String[]> steps) {
        final List<List<Object[]>> kept = new ArrayList<List<Object[]>>();
        List<Object[]> current = new ArrayList<Object[]>();
        final Entry start = get(bucket, key);
        if (start != null) {
            current.add(new Object[]{bucket, key, start});
        }
        for (int i = 0; i < steps.size(); i++) {
            final String[] step = steps.get(i);
            final List<Object[]> next = new ArrayList<Object[]>();
            for (Object[] eachObject : current) {
                for (Content eachSibling : ((Entry) eachObject[2]).siblings) {
                    for (String[] eachLink : eachSibling.links) {
                        final Entry target = get(eachLink[0], eachLink[1]);
                        if ((step[0].equals("_") || step[0].equals(eachLink[0]))
                                && (step[1].equals("_") || step[1].equals(eachLink[2])) && target != null) {
                            next.add(new Object[]{eachLink[0], eachLink[1], target});
                        }
                    }
                }
            }
            if (step[2].equals("1") || (step[2].equals("_") && i == steps.size() - 1)) {
                kept.add(next);
            }
            current = next;
        }
        return kept;
    }
}
