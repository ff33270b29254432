/*
 * A stand-in for the forum, not the forum itself: a small server on this machine for runs and
 * tests, since no forum can be reached from here. It renders the threads stored in stubs/threads/
 * in the layout the archiver reads, 20 posts to a page, and serves the forum's files from
 * stubs/forum/. Start it from the project's root: java stubs/ForumStandIn.java 8080
 *
 * A thread file holds the title on its first line, then one post a line: author, avatar src and
 * the post's HTML, split by tabs. "{base}" in a post becomes this server's own address.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumStandIn {
    static final int POSTS_PER_PAGE = 20;
    static final Pattern THREAD_PAGE = Pattern.compile("/threads/([^/]+)/(?:page-(\\d+))?");
    static final Path THREADS = Paths.get("stubs", "threads").toAbsolutePath();
    static final Path FILES = Paths.get("stubs", "forum").toAbsolutePath();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, "http://localhost:" + port + "/");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Forum stand-in at http://localhost:" + port + "/");
    }

    static void serve(HttpExchange exchange, String base) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher threadPage = THREAD_PAGE.matcher(path);
        if (threadPage.matches()) {
            Path threadFile = THREADS.resolve(threadPage.group(1) + ".txt");
            int page = threadPage.group(2) == null ? 1 : Integer.parseInt(threadPage.group(2));
            String html = Files.exists(threadFile) ? renderPage(Files.readAllLines(threadFile), page, base) : null;
            if (html != null) {
                send(exchange, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else {
            Path file = FILES.resolve(path.substring(1)).normalize();
            if (file.startsWith(FILES) && Files.isRegularFile(file)) {
                send(exchange, "application/octet-stream", Files.readAllBytes(file));
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    /** Returns the page's HTML, or null if the thread has no such page. */
    static String renderPage(List<String> lines, int page, String base) {
        List<String> posts = lines.subList(1, lines.size());
        int last = Math.max(1, (posts.size() + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE);
        if (page < 1 || page > last) {
            return null;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(lines.get(0)).append("</title></head><body>\n")
                .append("<div class=\"titleBar\"><h1>").append(lines.get(0)).append("</h1></div>\n")
                .append("<div class=\"PageNav\" data-page=\"").append(page)
                .append("\" data-last=\"").append(last).append("\"></div>\n")
                .append("<ol class=\"messageList\" id=\"messageList\">\n");
        for (int i = (page - 1) * POSTS_PER_PAGE; i < Math.min(posts.size(), page * POSTS_PER_PAGE); i++) {
            String[] post = posts.get(i).split("\t", 3);
            html.append("<li id=\"post-").append(i + 1).append("\" class=\"message\" data-author=\"")
                    .append(post[0]).append("\">")
                    .append("<div class=\"messageUserInfo\"><img src=\"").append(post[1])
                    .append("\" alt=\"").append(post[0]).append("\" /></div>")
                    .append("<div class=\"messageContent\"><blockquote class=\"messageText\">")
                    .append(post[2].replace("{base}", base)).append("</blockquote></div></li>\n");
        }
        return html.append("</ol>\n</body></html>\n").toString();
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
