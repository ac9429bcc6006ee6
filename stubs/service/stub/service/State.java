// A stand-in for the app's service, which can't be had; written for the tests and the start.
package stub.service;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Everything the service remembers, in memory. Callers hold the lock (the instance). */
final class State {
    /** The sender of system messages; its notices count as system notices. */
    static final String ADMIN = "admin";

    static final class User {
        final String name, phone, lianghao;
        String pass, nickname = "", gender = "";      // gender: 男, 女 or empty
        Geo.City city;                                // the city the user set
        Geo.Pos fix;                                  // the last position a request carried
        int privacy;                                  // 0 everybody, 1 friends only, 2 nobody
        String status = "";                           // status text built from SetMyStatus
        final Set<String> follows = new LinkedHashSet<>(), friends = new LinkedHashSet<>();

        User(String name, String phone, String lianghao, String pass) {
            this.name = name; this.phone = phone; this.lianghao = lianghao; this.pass = pass;
        }

        String title() { return nickname.isEmpty() ? name : nickname; }

        /** "user#nickname" with the nickname URL-encoded, as txke links and notices carry it. */
        String ref() { return name + "#" + Xml.url(nickname); }

        Geo.Pos position() { return fix != null ? fix : city != null ? city.pos() : null; }
    }

    record Post(long id, String author, String subject, String topic, long repostOf, String time) {}

    record Msg(long no, String from, String to, String created, String content) {}

    record Notice(long no, String to, boolean system, String body, String view, String data) {}

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();   // sid -> user name
    final Map<String, String> devices = new HashMap<>();    // X_UniqueId -> user last registered there
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long seq;               // numbers posts, messages and notices, so ts values only grow
    private int nextLianghao = 100001, nextAuto = 1001;

    State() {
        User admin = add(new User(ADMIN, "", "10000", digits(12)));
        admin.nickname = "系统消息";
    }

    long next() { return ++seq; }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A user by name or by lianghao. */
    User user(String key) {
        if (key == null || key.isEmpty()) return null;
        User u = users.get(key);
        if (u != null) return u;
        for (User v : users.values()) if (v.lianghao.equals(key)) return v;
        return null;
    }

    boolean phoneTaken(String phone) {
        return user(phone) != null || users.values().stream().anyMatch(u -> u.phone.equals(phone));
    }

    User add(User u) {
        users.put(u.name, u);
        return u;
    }

    String freeLianghao() {
        while (user(String.valueOf(nextLianghao)) != null) nextLianghao++;
        return String.valueOf(nextLianghao++);
    }

    String freeAutoName() {
        while (user("txk" + nextAuto) != null) nextAuto++;
        return "txk" + nextAuto++;
    }

    String newSession(User u) {
        String sid = digits(24);
        sessions.put(sid, u.name);
        return sid;
    }

    boolean online(User u) { return sessions.containsValue(u.name); }

    boolean friends(User a, User b) { return a.friends.contains(b.name); }

    void notice(User to, User from, String body, String view, String data) {
        notices.add(new Notice(next(), to.name, from.name.equals(ADMIN), body, view, data));
    }

    Post newestPost(String author) {
        Post newest = null;
        for (Post p : posts.values()) if (p.author().equals(author)) newest = p;
        return newest;
    }

    /** 1 to 5, growing with the user's posts and followers. */
    int level(User u) {
        long posts = this.posts.values().stream().filter(p -> p.author().equals(u.name)).count();
        long fans = users.values().stream().filter(v -> v.follows.contains(u.name)).count();
        return (int) Math.min(5, 1 + (posts + fans) / 5);
    }
}
