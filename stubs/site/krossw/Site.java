// Stand-in for the crossword dictionary site www.krossw.ru, which can't be reached from here. It
// serves the two pages that Task reads, /cgi-bin/slv_fnd2.pl (a search) and /cgi-bin/slv_view2.pl
// (a further page of 20), computing each from the query and the word list words.txt beside this
// file, and answers in windows-1251 on 127.0.0.1 port 80. stubs/hosts points the site's name here.
package krossw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class Site {

    static final int PAGE = 20;
    static final String CHARSET = "Cp1251";

    private final List<String[]> words = new ArrayList<>();
    private HttpServer server;

    /** Reads the word list: a line is "WORD - meaning", or "WORD" alone. */
    public Site() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/site/words.txt"))) {
            if (!line.isBlank()) {
                String[] word = line.split(" - ", 2);
                words.add(new String[] {word[0].trim(), word.length > 1 ? word[1].trim() : ""});
            }
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/cgi-bin/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean view = path.equals("/cgi-bin/slv_view2.pl");
        if (!view && !path.equals("/cgi-bin/slv_fnd2.pl")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] field = pair.split("=", 2);
            query.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], CHARSET) : "");
        }
        int page = view ? Integer.parseInt(query.getOrDefault("page", "1")) : 1;
        byte[] body = page(query.getOrDefault("zprw", ""), query.getOrDefault("zpro", ""), page, view)
                .getBytes(CHARSET);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=windows-1251");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Letters of the pattern match themselves, "." one letter and "*" any run of letters, and an
     * empty pattern every word; the meaning must contain meaningPart. Lists the given page of 20 and links to the others.
     */
    private String page(String pattern, String meaningPart, int page, boolean view) throws IOException {
        StringBuilder regex = new StringBuilder(pattern.isEmpty() ? ".*" : "");
        for (char c : pattern.toCharArray()) {
            regex.append(c == '.' ? "." : c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
        }
        Pattern match = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        List<String[]> found = new ArrayList<>();
        for (String[] word : words) {
            if (match.matcher(word[0]).matches() && word[1].toLowerCase().contains(meaningPart.toLowerCase())) {
                found.add(word);
            }
        }
        StringBuilder html = new StringBuilder("<html><body>\n");
        if (found.isEmpty()) {
            return html.append("<b>По вашему запросу ничего не найдено</b>\n</body></html>\n").toString();
        }
        for (String[] word : found.subList((page - 1) * PAGE, Math.min(found.size(), page * PAGE))) {
            html.append("<font color=red>").append(word[0]).append("</font>");
            html.append(word[1].isEmpty() ? "" : " - " + word[1]).append("<hr>\n");
        }
        html.append("Всего найдено<br>").append(found.size()).append("<p>\n");
        for (int other = 1; found.size() > PAGE && (other - 1) * PAGE < found.size(); other++) {
            if (other != page) {
                html.append("<a href='../cgi-bin/slv_view2.pl?zprw=").append(URLEncoder.encode(pattern, CHARSET))
                        .append("&zpro=").append(URLEncoder.encode(meaningPart, CHARSET))
                        .append("&page=").append(other).append("'>Слова ").append((other - 1) * PAGE + 1)
                        .append('-').append(Math.min(found.size(), other * PAGE))
                        .append(view ? "\n</a><br>\n" : "</a><br>\n");
            }
        }
        return html.append("</body></html>\n").toString();
    }
}
