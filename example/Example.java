/*
 * Writes two users and a pushed chat message, reads one user once, then listens on users, removes
 * one and waits for the listener's next call before it exits. Each step hands its asynchronous
 * reply back to main through a CountDownLatch. Every await gives up after ten seconds, so the
 * program ends even without a reply.
 */
import dev.ssdd.rtdb.DataSnapshots;
import dev.ssdd.rtdb.SingleValueEventListener;
import dev.ssdd.rtdb.Snapshot;
import dev.ssdd.rtdb.ValueEventListener;
import dev.ssdd.rtdb.ZotDB;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: writes, reads, listens and removes as a caller of the library would.
 * Argument: the database URL, for example ws://localhost:8765/demo
 */
public class Example {
    /**
     * Its fields have the same names as the keys written below, which
     * snapshots.getValue(User.class) fills in.
     */
    static class User {
        String name;
        int age;

        @Override
        public String toString() {
            return "User " + name + ", " + age;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // Needs a URL as the first argument; an empty URL makes init throw a RuntimeException.
        ZotDB db = ZotDB.init(args[0]);
        db.child("users").child("u1").setValue(new JSONObject().put("name", "Ann Lee").put("age", 31));
        db.child("users").child("u2").setValue(new JSONObject().put("name", "Bob").put("age", 42));
        // push() makes a new 20-character key that sorts by the time it was made, and the value
        // goes under it.
        db.child("chat").push().setValue("hello");
        System.out.println("wrote users/u1, users/u2 and a message under chat");

        CountDownLatch read = new CountDownLatch(1);
        db.child("users").child("u1").addSingleValueEventListener(new SingleValueEventListener() {
            @Override
            public void onDataChange(Object value) {
                System.out.println("read users/u1 once: " + value);
                read.countDown();
            }
        });
        read.await(10, TimeUnit.SECONDS);

        CountDownLatch first = new CountDownLatch(1);
        // The listener counts down both latches on every call, so first opens after its first call
        // and second only after a second call, the one caused by the removal.
        CountDownLatch second = new CountDownLatch(2);
        db.child("users").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshots snapshots) {
                System.out.println("users now:");
                if (snapshots != null) {
                    for (Snapshot snapshot : snapshots.getValue()) {
                        System.out.println("  " + snapshot.getParentkey() + " = " + snapshot.getValue());
                    }
                    // Children that cannot become a User are left out of this list.
                    System.out.println("  as users: " + snapshots.getValue(User.class));
                }
                first.countDown();
                second.countDown();
            }
        });
        // Removing only after the first call makes sure the removal shows up as a separate, later
        // call.
        first.await(10, TimeUnit.SECONDS);
        db.child("users").child("u2").removeValue();
        System.out.println("removed users/u2");
        second.await(10, TimeUnit.SECONDS);
        System.exit(0);
    }
}
