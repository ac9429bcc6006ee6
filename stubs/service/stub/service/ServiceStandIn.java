// A stand-in for the app's service, which can't be had; written for the tests and the start.
package stub.service;

import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import stub.service.Calls.Reply;
import stub.service.Calls.Req;
import stub.service.State.User;
import txke.resource.SResources;

/**
 * The service at SResources.HOST_NAME, served from memory on a free loopback port. Usage:
 * {@code s = new ServiceStandIn(); s.start(); SResources.HOST_NAME = s.baseUrl(); … s.stop();}
 */
public class ServiceStandIn {
    private final State state = new State();
    private final Calls calls = new Calls(state);
    private Server server;
    private volatile String baseUrl;

    /** Binds 127.0.0.1 on a port the system picks. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        server = new Server();
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        baseUrl = "http://127.0.0.1:" + server.getListeningPort();
    }

    /** "http://127.0.0.1:PORT", the value for SResources.HOST_NAME. */
    public String baseUrl() {
        if (baseUrl == null) throw new IllegalStateException("not started");
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) server.stop();
        server = null;
        baseUrl = null;
    }

    /** The newest version the service offers (default "V1.0.0", the app's own) and its link. */
    public void setNewestVersion(String version, String link) {
        synchronized (state) {
            calls.setNewestVersion(version, link);
        }
    }

    /** The oldest version the service still supports (default: any); an older client is told force=1. */
    public void setOldestSupportedVersion(String version) {
        synchronized (state) {
            calls.setOldestSupported(version);
        }
    }

    private final class Server extends NanoHTTPD {
        Server() { super("127.0.0.1", 0); }

        @Override
        public Response serve(IHTTPSession session) {
            try {
                return respond(session);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
            }
        }
    }

    private NanoHTTPD.Response respond(NanoHTTPD.IHTTPSession s) throws IOException {
        String body = s.getMethod() == NanoHTTPD.Method.POST ? readBody(s) : "";
        Function<Req, Reply> call = calls.call(s.getUri());
        if (call == null)
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, List<String>> e : s.getParameters().entrySet())
            params.put(e.getKey(), e.getValue().isEmpty() || e.getValue().get(0) == null ? "" : e.getValue().get(0));
        Map<String, String> headers = s.getHeaders();
        String host = headers.get("host");
        synchronized (state) {
            Req probe = new Req(params, headers, body, "", null, null);
            Geo.Pos fix = fix(probe.h("X_BasicStr"));
            User caller = caller(probe);
            if (caller != null && fix != null) caller.fix = fix;
            Reply reply = call.apply(new Req(params, headers, body, host == null ? baseUrl : "http://" + host, caller, fix));
            User who = reply.user != null ? reply.user : caller;
            Geo.Pos pos = fix != null ? fix : who != null ? who.position() : null;
            if (pos != null)
                reply.headers.put(SResources.HEADER_GEO, Base64.getEncoder()
                        .encodeToString(Geo.nearest(pos).geo().getBytes(StandardCharsets.UTF_8)));
            NanoHTTPD.Response res = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, reply.mime, reply.body);
            reply.headers.forEach(res::addHeader);          // NanoHTTPD keeps names as written
            return res;
        }
    }

    /** The user of the session in X_Sid; else the X_Username header; else the username parameter. */
    private User caller(Req r) {
        String name = state.sessions.get(r.h("X_Sid"));
        if (name == null && state.users.containsKey(r.h("X_Username"))) name = r.h("X_Username");
        if (name == null) name = r.p("username");
        return state.users.get(name);
    }

    /** lat and lng, the last two fields of X_BasicStr (Base64 of "username:…:lat:lng"); null if empty. */
    private static Geo.Pos fix(String basic) {
        try {
            // A query parameter turns Base64's '+' into a space.
            String[] f = new String(Base64.getDecoder().decode(basic.trim().replace(' ', '+')), StandardCharsets.UTF_8)
                    .split(":", -1);
            return f.length < 3 ? null : Geo.parse(f[f.length - 2], f[f.length - 1]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The POST body; the app's EntityTemplate has no length, so it comes chunked. */
    private static String readBody(NanoHTTPD.IHTTPSession s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String length = s.getHeaders().get("content-length");
        if (s.getHeaders().getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            for (int size; (size = chunkSize(line(in))) > 0; line(in)) out.write(in.readNBytes(size));
            while (!line(in).isEmpty()) { /* trailers */ }
        } else if (length != null) {
            out.write(in.readNBytes(Integer.parseInt(length.trim())));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int chunkSize(String line) {
        String hex = line.split(";")[0].trim();
        return hex.isEmpty() ? 0 : Integer.parseInt(hex, 16);
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }
}
