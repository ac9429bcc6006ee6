// A stand-in for the app's service, which can't be had; written for the tests and the start.
package stub.service;

import static stub.service.Xml.el;
import static stub.service.Xml.esc;
import static stub.service.Xml.result;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import stub.service.State.Msg;
import stub.service.State.Notice;
import stub.service.State.Post;
import stub.service.State.User;
import txke.resource.SResources;

/** The calls the app's own code makes and parses, one method each, computed from State. */
final class Calls {
    private static final double NEAR_KM = 50;

    /**
     * One request. h() reads a request header, or the HTTP_X_… query parameter that
     * UiUtils.addHeadsToUrl puts on pages a WebView loads; p() reads a query parameter.
     */
    record Req(Map<String, String> params, Map<String, String> headers, String body, String base,
               User caller, Geo.Pos fix) {
        String p(String name) { return params.getOrDefault(name, ""); }

        String h(String name) {
            String v = headers.get(name.toLowerCase(Locale.ROOT));
            return v != null ? v : params.getOrDefault("HTTP_" + name.toUpperCase(Locale.ROOT), "");
        }
    }

    /** A reply body and its headers; user, when set, is whom X_Geo is about (the login's user). */
    static final class Reply {
        final String mime, body;
        final Map<String, String> headers = new LinkedHashMap<>();
        User user;

        Reply(String mime, String body) { this.mime = mime; this.body = body; }

        static Reply xml(String body) { return new Reply("text/xml; charset=utf-8", body); }
    }

    private final State st;
    private final Map<String, Function<Req, Reply>> routes = new HashMap<>();
    private String newestVersion = "V1.0.0", updateLink = "", oldestSupported = "";

    Calls(State st) {
        this.st = st;
        route(SResources.LINK_KEuLoginFindUserUrl, this::findUser);
        route(SResources.LINK_KEuLoginAutoRegisterUrl, this::autoRegister);
        route(SResources.LINK_KEuLoginMenuRegisterUrl, this::menuRegister);
        route(SResources.LINK_KEuLoginFindPassUrl, this::findPass);
        route(SResources.LINK_KEuLoginLoginUrl, this::login);
        route(SResources.LINK_KEuGetNewVersion, this::newVersion);
        route(SResources.LINK_KEuPasswordEditUrl, this::editPassword);
        route(SResources.LINK_KEuUpdateHomePageUrl, this::homePage);
        route(SResources.LINK_KEuPiaoWriteUrl, this::write);
        route(SResources.LINK_KEuPiaoGetHotTags, this::hotTags);
        route(SResources.LINK_KEuPiaoFollowUrl, this::follow);
        route(SResources.LINK_KEuPiaoFriendUrl, this::friend);
        route(SResources.LINK_KEuMessageTaoBaoMsgUrl, this::messages);
        route(SResources.LINK_KEuMessageSubmmitUrl, this::submitMessage);
        route(SResources.LINK_KEuSetLocalcityUrl, this::setCity);
        route(SResources.LINK_KEuSetMyStatus, this::setStatus);
        route(SResources.LINK_KEuPiaoGetFellowsUrl, this::fellows);
        route(SResources.LINK_KEuPiaoGetCityUsers, this::cityUsers);
        route(SResources.LINK_KEuPiaoSetLocationPrivacy, this::setPrivacy);
        route(SResources.LINK_KEuGetNotifylistUrl, this::notices);
    }

    private void route(String link, Function<Req, Reply> call) {
        int q = link.indexOf('?');                 // LINK_KEuPiaoGetHotTags carries a query
        routes.put(q < 0 ? link : link.substring(0, q), call);
    }

    Function<Req, Reply> call(String path) { return routes.get(path); }

    void setNewestVersion(String version, String link) {
        newestVersion = version;
        updateLink = link == null ? "" : link;
    }

    void setOldestSupported(String version) { oldestSupported = version == null ? "" : version; }

    // ---- accounts ----

    private static String account(User u, String msg) {
        return result(0, msg, el("username", u.name) + el("password", u.pass) + el("lianghao", u.lianghao));
    }

    private Reply findUser(Req r) {
        User u = st.users.get(st.devices.get(r.h("X_UniqueId")));
        return Reply.xml(u == null ? result(1, "没有找到在此手机上注册的用户") : account(u, "找到了您的注册信息"));
    }

    private Reply autoRegister(Req r) {
        String phone = r.p("phone").trim();
        if (phone.isEmpty()) return Reply.xml(result(1, "手机号不能为空"));
        if (st.phoneTaken(phone)) return Reply.xml(result(1, "该手机号已经注册过了"));
        User u = register(r, new User(st.freeAutoName(), phone, st.freeLianghao(), st.digits(6)));
        return Reply.xml(account(u, "注册成功"));
    }

    private Reply menuRegister(Req r) {
        String phone = r.p("phone").trim(), pass = r.p("pass");
        if (phone.isEmpty()) return Reply.xml(result(1, "手机号不能为空"));
        if (pass.isEmpty()) return Reply.xml(result(1, "密码不能为空"));
        if (st.phoneTaken(phone)) return Reply.xml(result(1, "该手机号已经注册过了"));
        User u = register(r, new User(phone, phone, st.freeLianghao(), pass));
        return Reply.xml(account(u, "注册成功"));
    }

    /** Stores the account and remembers the device; nickname and gender may come along. */
    private User register(Req r, User u) {
        u.nickname = r.p("nickname").trim();
        if (r.p("gender").equals("男") || r.p("gender").equals("女")) u.gender = r.p("gender");
        if (!r.h("X_UniqueId").isEmpty()) st.devices.put(r.h("X_UniqueId"), u.name);
        return st.add(u);
    }

    private Reply findPass(Req r) {
        String phone = r.p("key").trim();
        boolean known = !phone.isEmpty() && st.users.values().stream().anyMatch(u -> u.phone.equals(phone));
        return Reply.xml(known ? result(0, "您的注册信息已经以短信发送到" + phone) : result(1, "该手机号没有注册"));
    }

    private Reply login(Req r) {
        User u = st.user(r.p("user"));
        Reply reply;
        if (u == null || !u.pass.equals(r.p("pass"))) {
            reply = Reply.xml(result(1, "用户名或密码错误"));
        } else {
            String info = "用户名：" + u.name + "\n靓号：" + u.lianghao + "\n昵称：" + u.title()
                    + "\n等级：" + st.level(u);
            reply = Reply.xml(result(0, info, el("username", u.name) + el("password", u.pass)
                    + el("lianghao", u.lianghao) + el("nickname", u.nickname) + el("level", st.level(u))
                    + el("gender", u.gender)));
            reply.headers.put(SResources.HEADER_SID, st.newSession(u));
            reply.user = u;
            if (r.fix() != null) u.fix = r.fix();
        }
        reply.headers.put(SResources.HEADER_NewVersion, version(r, true));
        return reply;
    }

    private Reply newVersion(Req r) {
        String v = version(r, false);
        Reply reply = Reply.xml(result(0, v == null ? "您使用的已是最新版本" : "发现新版本V" + bare(newestVersion)));
        if (v != null) reply.headers.put(SResources.HEADER_NewVersion, v);
        return reply;
    }

    /**
     * "version;link;force=2" when the newest version is newer than X_Version (force=1 when
     * X_Version is also older than the oldest supported one); at login
     * "version;link;force=0" otherwise; else null. HomePageAct shows "V" + version, so the
     * version goes without its V.
     */
    private String version(Req r, boolean atLogin) {
        String client = r.h("X_Version");
        boolean newer = !client.isEmpty() && compare(newestVersion, client) > 0;
        if (!newer && !atLogin) return null;
        String link = updateLink.isEmpty() ? r.base() + "/download/txke_" + bare(newestVersion) + ".apk" : updateLink;
        int force = !newer ? 0 : !oldestSupported.isEmpty() && compare(oldestSupported, client) > 0 ? 1 : 2;
        return bare(newestVersion) + ";" + link + ";force=" + force;
    }

    private static String bare(String v) {
        v = v.substring(v.lastIndexOf('_') + 1).trim();
        return v.startsWith("V") || v.startsWith("v") ? v.substring(1) : v;
    }

    private static int compare(String a, String b) {
        String[] x = bare(a).split("\\D+"), y = bare(b).split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0;
    }

    private Reply editPassword(Req r) {
        User u = r.caller();
        if (u == null) return Reply.xml(result(1, "请先登录"));
        if (r.p("pass").length() < 3) return Reply.xml(result(1, "密码至少要3位"));
        u.pass = r.p("pass");
        return Reply.xml(result(0, "密码修改成功"));
    }

    // ---- home page and posts ----

    private Reply homePage(Req r) {
        User u = r.caller();
        StringBuilder b = new StringBuilder("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
                + "<title>同行客</title></head><body>");
        if (u == null) {
            b.append("<p>请先登录</p>");
        } else {
            b.append("<p>").append(esc(u.title())).append("　靓号：").append(esc(u.lianghao))
                    .append("　等级：").append(st.level(u));
            if (!u.status.isEmpty()) b.append("　").append(esc(u.status));
            b.append("</p><p>").append(link("txke://piaotxke/view/", "同路人")).append(" | ")
                    .append(link("txke://piaoblog/view/" + r.base() + SResources.LINK_KEuPiaoBlogSyXhtmlUrl, "漂博"))
                    .append(" | ").append(link("txke://flight/view/", "机票"))
                    .append(" | ").append(link("txke://hotel/view/", "酒店"))
                    .append(" | ").append(link("txke://specialshop/view/", "特产"))
                    .append(" | ").append(link("txke://city/set/", "设置城市")).append("</p><h4>最新动态</h4>");
            Set<String> authors = new LinkedHashSet<>(List.of(u.name));
            authors.addAll(u.follows);
            authors.addAll(u.friends);
            List<Post> shown = new ArrayList<>(st.posts.values().stream().filter(p -> authors.contains(p.author())).toList());
            shown.sort(Comparator.comparingLong(Post::id).reversed());
            if (shown.isEmpty()) b.append("<p>还没有动态，发表一条漂博吧。</p>");
            for (Post p : shown.subList(0, Math.min(20, shown.size()))) b.append(postHtml(p));
        }
        return new Reply("text/html; charset=utf-8", b.append("</body></html>").toString());
    }

    private String postHtml(Post p) {
        StringBuilder b = new StringBuilder("<p>").append(userLink(p.author())).append("：【")
                .append(esc(p.subject())).append("】").append(esc(p.topic()));
        if (p.repostOf() != 0) {
            Post o = st.posts.get(p.repostOf());
            b.append(" //转发");
            b.append(o == null ? "的漂博已删除" : " " + userLink(o.author()) + "：" + esc(o.topic()));
        }
        return b.append(" <small>").append(p.time()).append("</small> ")
                .append(link("txke://piaoblog/republic/" + p.id(), "转发")).append("</p>").toString();
    }

    private String userLink(String name) {
        User u = st.users.get(name);
        return u == null ? esc(name) : link("txke://personalhomepage/view/" + u.ref(), u.title());
    }

    private static String link(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    private Reply write(Req r) {
        User u = r.caller();
        if (u == null) return Reply.xml(result(1, "请先登录"));
        String subject = r.p("subject").trim(), topic = r.p("topic").trim();
        Post o = st.posts.get(number(r.p("id")));
        switch (r.p("mode")) {
            case "0" -> {
                if (subject.isEmpty() || topic.isEmpty()) return Reply.xml(result(1, "主题或者内容不能为空"));
                addPost(u, subject, topic, 0);
                return Reply.xml(result(0, "发布成功"));
            }
            case "1" -> {
                if (o == null) return Reply.xml(result(1, "要转发的漂博不存在"));
                addPost(u, subject.isEmpty() ? o.subject() : subject, topic, o.id());
                return Reply.xml(result(0, "转发成功"));
            }
            case "2" -> {
                if (o == null) return Reply.xml(result(1, "要删除的漂博不存在"));
                if (!o.author().equals(u.name)) return Reply.xml(result(1, "不能删除别人的漂博"));
                st.posts.remove(o.id());
                return Reply.xml(result(0, "删除成功"));
            }
            default -> {
                return Reply.xml(result(1, "未知的操作"));
            }
        }
    }

    private void addPost(User u, String subject, String topic, long repostOf) {
        long id = st.next();
        st.posts.put(id, new Post(id, u.name, subject, topic, repostOf, State.now().substring(0, 16)));
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Subjects by use, most used first; "<list/>" when there are none, so the app keeps its own. */
    private Reply hotTags(Req r) {
        Map<String, Long> uses = new LinkedHashMap<>(), last = new HashMap<>();
        for (Post p : st.posts.values()) {
            uses.merge(p.subject(), 1L, Long::sum);
            last.put(p.subject(), p.id());
        }
        if (uses.isEmpty()) return Reply.xml("<list/>");
        StringBuilder b = new StringBuilder("<list>");
        uses.keySet().stream()
                .sorted(Comparator.comparing((String s) -> -uses.get(s)).thenComparing(s -> -last.get(s)))
                .limit(10).forEach(s -> b.append("<item>").append(el("title", s)).append("</item>"));
        return Reply.xml(b.append("</list>").toString());
    }

    // ---- follows and friends ----

    private Reply follow(Req r) {
        User u = r.caller(), t = st.user(r.p("id"));
        if (u == null) return Reply.xml(result(1, "请先登录"));
        if (t == null) return Reply.xml(result(1, "该用户不存在"));
        if (t == u) return Reply.xml(result(1, "不能关注自己"));
        switch (r.p("mode")) {
            case "0" -> {
                if (!u.follows.add(t.name)) return Reply.xml(result(1, "您已经关注了" + t.title()));
                st.notice(t, u, u.title() + "关注了您", SResources.PRODUCT_personalhomepage, u.ref());
                return Reply.xml(result(0, "关注成功"));
            }
            case "1" -> {
                if (!u.follows.remove(t.name)) return Reply.xml(result(1, "您还没有关注" + t.title()));
                return Reply.xml(result(0, "已取消关注"));
            }
            default -> {
                return Reply.xml(result(1, "未知的操作"));
            }
        }
    }

    /** Every reply carries the caller's friends after the msg; the app stores it as its friend list. */
    private Reply friend(Req r) {
        User u = r.caller();
        if (u == null) return Reply.xml(result(1, "请先登录"));
        String mode = r.p("mode");
        if (mode.equals("3")) return friends(u, 0, "好友列表");
        User t = st.user(r.p("id"));
        if (t == null) return friends(u, 1, "该用户不存在");
        if (t == u) return friends(u, 1, "不能加自己为好友");
        switch (mode) {
            case "0" -> {
                if (st.friends(u, t)) return friends(u, 1, "你们已经是好友了");
                u.friends.add(t.name);
                t.friends.add(u.name);
                st.notice(t, u, u.title() + "加您为好友", SResources.PRODUCT_personalhomepage, u.ref());
                return friends(u, 0, "添加好友成功");
            }
            case "1" -> {
                if (!st.friends(u, t)) return friends(u, 1, "你们还不是好友");
                u.friends.remove(t.name);
                t.friends.remove(u.name);
                return friends(u, 0, "已删除好友");
            }
            default -> {
                return friends(u, 1, "未知的操作");
            }
        }
    }

    private Reply friends(User u, int error, String msg) {
        StringBuilder items = new StringBuilder();
        for (String f : u.friends)
            items.append("<item>").append(el("id", f)).append(el("title", st.users.get(f).title())).append("</item>");
        return Reply.xml(result(error, msg, items.toString()));
    }

    // ---- messages and notices ----

    /** The list element is the document's first node, so no XML declaration goes before it. */
    private Reply messages(Req r) {
        User u = r.caller();
        long ts = number(r.p("ts"));
        Map<String, List<Msg>> bySender = new LinkedHashMap<>();
        long newest = ts;
        for (Msg m : st.messages) {
            if (u != null && m.to().equals(u.name) && m.no() > ts) {
                bySender.computeIfAbsent(m.from(), k -> new ArrayList<>()).add(m);
                newest = Math.max(newest, m.no());
            }
        }
        StringBuilder b = new StringBuilder("<list ts=\"").append(newest > ts ? newest : orZero(r.p("ts"))).append("\">");
        bySender.forEach((from, list) -> {
            User s = st.users.get(from);
            String group = from.equals(State.ADMIN) ? "system" : st.friends(u, s) ? "friend" : "stranger";
            b.append("<user group=\"").append(group).append("\" name=\"").append(esc(from))
                    .append("\" nickname=\"").append(esc(s.nickname)).append("\">").append(el("status", s.status))
                    .append("<msglist count=\"").append(list.size()).append("\">");
            for (Msg m : list)
                b.append("<message>").append(el("from", m.from())).append(el("to", m.to()))
                        .append(el("created", m.created())).append(el("content", m.content())).append("</message>");
            b.append("</msglist></user>");
        });
        if (u != null)
            for (String f : u.friends)
                if (!bySender.containsKey(f))
                    b.append("<user group=\"friend\" name=\"").append(esc(f)).append("\">")
                            .append(el("status", st.users.get(f).status)).append("</user>");
        return Reply.xml(b.append("</list>").toString());
    }

    private static String orZero(String given) {
        return esc(given.isBlank() ? "0" : given.trim());
    }

    /** POST body {@code <message><from/><to/><created/><content/>…</message>}; the reply is text shown as is. */
    private Reply submitMessage(Req r) {
        Map<String, String> m = parseMessage(r.body());
        if (m == null) return text("私信格式有误");
        User u = r.caller() != null ? r.caller() : st.users.get(m.get("from"));
        User t = st.user(m.get("to"));
        if (u == null) return text("请先登录");
        if (t == null) return text("用户" + m.get("to") + "不存在");
        if (t == u) return text("不能给自己发私信");
        if (m.get("content").isBlank()) return text("私信内容不能为空");
        String created = m.get("created").isBlank() ? State.now() : m.get("created");
        st.messages.add(new Msg(st.next(), u.name, t.name, created, m.get("content")));
        st.notice(t, u, u.title() + "给您发来一封私信", SResources.PRODUCT_PiaoMsg, "");
        return text("私信已发送给" + t.title());
    }

    private static Reply text(String s) { return new Reply("text/plain; charset=utf-8", s); }

    private static Map<String, String> parseMessage(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Map<String, String> m = new HashMap<>();
            for (String name : List.of("from", "to", "created", "content")) {
                Node n = doc.getElementsByTagName(name).item(0);
                m.put(name, n == null ? "" : n.getTextContent().trim());
            }
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    private Reply notices(Req r) {
        User u = r.caller();
        long systs = number(r.p("systs")), perts = number(r.p("perts")), s = systs, p = perts;
        StringBuilder items = new StringBuilder();
        if (u != null) {
            for (int i = st.notices.size() - 1; i >= 0; i--) {     // newest first
                Notice n = st.notices.get(i);
                if (!n.to().equals(u.name) || n.no() <= (n.system() ? systs : perts)) continue;
                if (n.system()) s = Math.max(s, n.no()); else p = Math.max(p, n.no());
                items.append("<item>").append(el("body", n.body())).append("<view name=\"").append(esc(n.view()))
                        .append("\" command=\"view\" data=\"").append(esc(n.data())).append("\"/></item>");
            }
        }
        return Reply.xml("<list systs=\"" + (s > systs ? s : orZero(r.p("systs"))) + "\" perts=\""
                + (p > perts ? p : orZero(r.p("perts"))) + "\">" + items + "</list>");
    }

    // ---- city, status and fellows ----

    private Reply setCity(Req r) {
        User u = r.caller();
        Geo.City c = Geo.find(r.p("locationId"));
        if (u == null) return Reply.xml(result(1, "请先登录"));
        if (c == null) return Reply.xml(result(1, "没有这个城市"));
        u.city = c;
        return Reply.xml(result(0, "您的城市已设为" + c.name()));
    }

    /** 1: at the note's city (which also becomes the user's city), 2: from → to, 3: find me. */
    private Reply setStatus(Req r) {
        User u = r.caller();
        if (u == null) return Reply.xml(result(1, "请先登录"));
        String note = r.p("note").trim(), from = r.p("from").trim(), to = r.p("to").trim();
        switch (r.p("condition")) {
            case "3" -> {
                Geo.Pos pos = r.fix() != null ? r.fix() : u.position();
                if (pos == null) return Reply.xml(result(1, "暂时无法获取您的位置"));
                Geo.City c = Geo.nearest(pos);
                u.status = "我在" + c.name();
                return Reply.xml(result(0, c.geo()));
            }
            case "1" -> {
                Geo.City c = Geo.find(note);
                if (c != null) u.city = c;
                u.status = note.isEmpty() ? "在家" : "我正在" + (c != null ? c.name() : cityName(note));
            }
            case "2" -> u.status = from.isEmpty() || to.isEmpty() ? "在公司"
                    : "正在从" + cityName(from) + "到" + cityName(to) + "的旅行";
            default -> u.status = note;
        }
        return Reply.xml(result(0, "状态设置成功"));
    }

    private static String cityName(String s) {
        Geo.City c = Geo.find(s);
        return c != null ? c.name() : s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
    }

    private Reply fellows(Req r) {
        User u = r.caller();
        if (u == null) return Reply.xml(el("error", "请先登录"));
        Geo.Pos pos = r.fix() != null ? r.fix() : u.position();
        if (pos == null) return Reply.xml(el("error", "暂时无法获取您的位置，请先设置您所在的城市"));
        return nearby(u, pos);
    }

    private Reply cityUsers(Req r) {
        User u = r.caller();
        if (u == null) return Reply.xml(el("error", "请先登录"));
        Geo.Pos pos = Geo.parse(r.p("lat"), r.p("lon"));
        Geo.City c = Geo.find(r.p("city"));
        if (pos == null && c != null) pos = c.pos();
        if (pos == null) return Reply.xml(el("error", "没有找到该城市"));
        return nearby(u, pos);
    }

    /** Users within about 50 km of pos whose privacy lets u see them; u first, then by distance. */
    private Reply nearby(User u, Geo.Pos pos) {
        List<User> near = new ArrayList<>();
        for (User v : st.users.values()) {
            Geo.Pos p = v.position();
            boolean visible = v == u || v.privacy == 0 || v.privacy == 1 && st.friends(v, u);
            if (p != null && visible && Geo.km(pos, p) <= NEAR_KM) near.add(v);
        }
        near.sort(Comparator.comparing((User v) -> v != u).thenComparingDouble(v -> Geo.km(pos, v.position())));
        StringBuilder b = new StringBuilder("<list>");
        for (User v : near) {
            Post newest = st.newestPost(v.name);
            b.append("<item>").append(el("name", v.name + "#" + v.nickname))
                    .append(el("latitude", v.position().lat())).append(el("longitude", v.position().lng()))
                    .append(el("type", v == u ? 2 : st.friends(u, v) ? 1 : 0))
                    .append(el("online", st.online(v) ? "y" : "n"))
                    .append(el("gender", v.gender.equals("男") ? "m" : v.gender.equals("女") ? "f" : ""))
                    .append(el("message", newest == null ? "" : newest.topic())).append("</item>");
        }
        return Reply.xml(b.append("</list>").toString());
    }

    private Reply setPrivacy(Req r) {
        User u = r.caller();
        if (u == null) return Reply.xml(result(1, "请先登录"));
        String s = r.p("status").trim();
        if (!s.equals("0") && !s.equals("1") && !s.equals("2")) return Reply.xml(result(1, "无效的隐私设置"));
        u.privacy = Integer.parseInt(s);
        return Reply.xml(result(0, new String[] {"所有人可见", "仅好友可见", "所有人不可见"}[u.privacy]));
    }
}
