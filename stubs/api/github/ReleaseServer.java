// Stand-in for GitHub's releases API, which can't be reached from here: a JDK-only HTTP server on
// loopback. GET /repos/{owner}/{repo}/releases/latest answers with the newest release (by
// created_at) among the release JSON files in <folder>/{owner}/{repo}/, drafts and prereleases left
// out as GitHub does, or 404 when there is none. Anything else is 404.
//   java stubs/api/github/ReleaseServer.java <port> <folder>
package github;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReleaseServer {
    // Port 0 takes a free one: getAddress().getPort() tells which.
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            // "", repos, owner, repo, releases, latest
            String[] p = ex.getRequestURI().getPath().split("/");
            byte[] body = null;
            if (ex.getRequestMethod().equals("GET") && p.length == 6 && p[1].equals("repos")
                && p[4].equals("releases") && p[5].equals("latest"))
                body = latest(folder.resolve(p[2]).resolve(p[3]));
            int code = body != null ? 200 : 404;
            if (body == null)
                body = "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    // The newest published release in the folder, or null.
    private static byte[] latest(Path repo) throws IOException {
        if (!Files.isDirectory(repo)) return null;
        String newest = null, newestAt = null;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(repo, "*.json")) {
            for (Path f : files) {
                String text = Files.readString(f);
                Map<?, ?> rel = (Map<?, ?>) new Json(text).value();
                if (Boolean.TRUE.equals(rel.get("draft"))
                    || Boolean.TRUE.equals(rel.get("prerelease")))
                    continue;
                // ISO 8601 times in UTC sort as text.
                String at = String.valueOf(rel.get("created_at"));
                if (newest == null || at.compareTo(newestAt) > 0) {
                    newest = text;
                    newestAt = at;
                }
            }
        }
        return newest == null ? null : newest.getBytes(StandardCharsets.UTF_8);
    }

    // Just enough JSON to read a release's top-level fields. An escaped character is kept as it
    // stands after the backslash, as none of the fields read here hold one.
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new HashMap<>();
                List<Object> list = new ArrayList<>();
                char end = c == '{' ? '}' : ']';
                if (next() != end) {
                    i--;
                    do {
                        if (c == '[') {
                            list.add(value());
                            continue;
                        }
                        String key = (String) value();
                        next(); // the colon
                        map.put(key, value());
                    } while (next() == ',');
                }
                return c == '{' ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (char d; (d = s.charAt(i++)) != '"'; )
                    b.append(d == '\\' ? s.charAt(i++) : d);
                return b.toString();
            }
            // A number or a literal runs to the next delimiter.
            int start = i - 1;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return Double.valueOf(word);
        }

        // The next character that isn't white space, consumed.
        private char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i++);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Serving the releases in " + args[1]
            + " on http://127.0.0.1:" + args[0]);
    }
}
