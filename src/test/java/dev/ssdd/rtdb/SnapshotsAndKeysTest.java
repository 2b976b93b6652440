/*
 * Checks, without a server, how DataSnapshots and DataSnapshot turn JSON replies into Snapshot
 * lists and class instances. Also checks the order of the keys that ZotDB.generateUID makes.
 */
package dev.ssdd.rtdb;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How replies turn into values, and the rules of the keys that push() makes. */
class SnapshotsAndKeysTest {
    static class User {
        String name;
        int age;
    }

    /**
     * The closing brace is left off so each test can add a plain child "k" first; u2 comes before
     * u1 to show that results keep the reply's order.
     */
    private static final String USERS = "{\"u2\":{\"name\":\"Ann Lee\",\"age\":3},\"u1\":{\"name\":\"Bob\",\"age\":4}";

    @Test
    void convertibleChildrenConvertAndOthersAreDropped() {
        // There are three children, but "k" holds a string and is dropped, which leaves 2 users:
        // Ann Lee from u2 first, then Bob (age 4) from u1.
        List<User> users = new DataSnapshots(USERS + ",\"k\":\"plain\"}").getValue(User.class);
        assertEquals(2, users.size());
        assertEquals("Ann Lee", users.get(0).name);
        assertEquals(4, users.get(1).age);
    }

    @Test
    void eachSnapshotCarriesItsOwnKey() {
        // Without a class, all three children are kept, the plain string too, each with its key in
        // getParentkey.
        List<Snapshot> snapshots = new DataSnapshots(USERS + ",\"k\":\"plain\"}").getValue();
        assertEquals("u2", snapshots.get(0).getParentkey());
        assertEquals("Ann Lee", ((Map<?, ?>) snapshots.get(0).getValue()).get("name"));
        assertEquals("u1", snapshots.get(1).getParentkey());
        assertEquals("k", snapshots.get(2).getParentkey());
        assertEquals("plain", snapshots.get(2).getValue());
    }

    @Test
    void objectConvertsToClass() {
        User user = new DataSnapshot("{\"name\":\"Bob\",\"age\":4}").getValue(User.class);
        assertEquals("Bob", user.name);
        assertEquals(4, user.age);
    }

    @Test
    void pushKeysSortByTime() {
        // Keys made in the same millisecond share their first 8 characters, and the later key
        // still sorts higher.
        String earlier = ZotDB.generateUID(1_000_000L);
        String later = ZotDB.generateUID(1_000_001L);
        String sameMillisecond = ZotDB.generateUID(1_000_001L);
        assertEquals(20, earlier.length());
        assertTrue(later.compareTo(earlier) > 0);
        assertEquals(later.substring(0, 8), sameMillisecond.substring(0, 8));
        assertTrue(sameMillisecond.compareTo(later) > 0);
    }
}
