/*
 * Tests drive HtmlToPdf.main in three modes by pointing the global filesPath property at a
 * temporary folder, then parse the files it leaves there with Jsoup and check the result. Fetch
 * mode (the argument "2.5") also gets a wikiUrl property aimed at an HttpServer on loopback, which
 * serves fixed pages and images. The addtoc and removetoc modes work only on pages written
 * beforehand under docs.
 */
package html.to.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs each mode of HtmlToPdf.main against a wiki served on loopback and a temporary files folder.
 */
class HtmlToPdfTest {

    /**
     * Starting page for fetch mode: the version meta content and the markdown_content div are both
     * empty, so the assertions can show they were filled.
     */
    private static final String TEMPLATE = "<html><head><meta name=\"version\" content=\"\"></head>"
            + "<body><div class=\"markdown_content\"></div></body></html>";
    /**
     * Served for every path ending in .gif; saved images are compared byte for byte against it, so
     * only its identity matters.
     */
    private static final byte[] IMAGE = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0};

    @TempDir
    Path dir;

    private void run(String mode) throws IOException {
        // The trailing separator is appended before main runs; the property is JVM-wide, so each
        // run sets it again for the current temporary folder.
        System.setProperty("filesPath", dir.toString() + File.separator);
        HtmlToPdf.main(new String[] {mode});
    }

    private Document read(String path) throws IOException {
        // UTF-8 is given explicitly so the non-ASCII heading in Manual.htm reads back intact.
        return Jsoup.parse(dir.resolve(path).toFile(), "UTF-8");
    }

    @Test
    void fetchFillsTemplatesAndSavesImages() throws IOException {
        // Port 0 lets the system choose a free port, and the wiki URL is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String wiki = "http://127.0.0.1:" + server.getAddress().getPort() + "/p/art/wiki/";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String content = "<h1 id=\"a\">A</h1>";
            // The Tips page adds a toc, a bare table and three images: one absolute under the
            // wiki, one whose URL ends in "..", and one relative.
            if (path.endsWith("/Tips/")) {
                content = "<div class=\"toc\"><ul><li>A</li></ul></div><h1 id=\"a\">A</h1>"
                        + "<table><tr><td>1</td></tr></table>"
                        + "<img src=\"" + wiki + "Tips/logo.gif\"><img src=\"" + wiki + "Tips/..\"><img src=\"pic.gif\">";
            } else if (path.endsWith("/Manual/")) {
                content = "<h1 id=\"a\">A</h1><h2 id=\"b\">B</h2><h1 id=\"c\">Ä</h1>";
            }
            // Pages are wrapped in a markdown_content div, while .gif paths get the image bytes
            // with a matching content type.
            byte[] body = path.endsWith(".gif") ? IMAGE : ("<html><body><div class=\"markdown_content\">"
                    + content + "</div></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".gif") ? "image/gif" : "text/html");
            // The length is known up front because the whole body is built before the headers are
            // sent.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The images folder is created in advance; downloaded images are expected to land in it.
        Files.createDirectories(dir.resolve("images"));
        Files.writeString(dir.resolve("Tips.htm"), TEMPLATE);
        Files.writeString(dir.resolve("Manual.htm"), TEMPLATE);
        try {
            System.setProperty("wikiUrl", wiki);
            run("2.5");
        } finally {
            server.stop(0);
        }

        Document tips = read("Tips.htm");
        Element contents = tips.selectFirst("div.markdown_content");
        assertEquals("a", contents.selectFirst("h1").id());
        // The fetched toc must be gone, while the h1 keeps its id.
        assertTrue(tips.select("div.toc").isEmpty());
        Element table = contents.selectFirst("table");
        assertEquals(List.of("1", "5", "0"),
                List.of(table.attr("border"), table.attr("cellpadding"), table.attr("cellspacing")));
        // The absolute image becomes a bare file name and is saved, the ".." URL stays as it was,
        // and the relative one keeps its name; together that makes exactly two files.
        assertEquals("logo.gif", contents.select("img").get(0).attr("src"));
        assertEquals(wiki + "Tips/..", contents.select("img").get(1).attr("src"));
        assertArrayEquals(IMAGE, Files.readAllBytes(dir.resolve("images/logo.gif")));
        assertEquals("pic.gif", contents.select("img").get(2).attr("src"));
        assertArrayEquals(IMAGE, Files.readAllBytes(dir.resolve("images/pic.gif")));
        assertEquals(2, dir.resolve("images").toFile().list().length);
        // The mode argument itself is expected as the version value.
        assertEquals("2.5", tips.selectFirst("meta[name=version]").attr("content"));

        // Whitespace is stripped so layout does not matter; a NewPage comment must precede each
        // h1, including the first.
        String manual = read("Manual.htm").selectFirst("div.markdown_content").html().replaceAll("\\s", "");
        assertEquals("<!--NewPage--><h1id=\"a\">A</h1><h2id=\"b\">B</h2><!--NewPage--><h1id=\"c\">Ä</h1>", manual);
        // No template was written for Libraries.htm, and none may appear.
        assertFalse(Files.exists(dir.resolve("Libraries.htm")));
    }

    @Test
    void addTocBuildsNestedListsInDocsWithSeveralH1() throws IOException {
        Files.createDirectories(dir.resolve("docs"));
        String one = "<html><body><div class=\"markdown_content\"><h1 id=\"x\">X</h1></div></body></html>";
        Files.writeString(dir.resolve("docs/Tips.htm"), one);
        Files.writeString(dir.resolve("docs/Manual.htm"), "<html><body><div class=\"markdown_content\">"
                + "<p>Intro</p><div class=\"toc\"><ol><li>old</li></ol></div><h1 id=\"a\">A</h1>"
                + "<h2 id=\"b\">B</h2><h3 id=\"c\">C</h3><h1 id=\"d\">D</h1></div></body></html>");
        // Tips.htm has one h1, so it must stay unchanged, while Manual.htm's old toc is replaced.
        run("addtoc");

        Document manual = read("docs/Manual.htm");
        assertEquals(1, manual.select("div.toc").size());
        // The new toc goes first, ahead of the Intro paragraph, and nests h2 under h1 and h3 under
        // h2.
        Element toc = manual.selectFirst("div.markdown_content").child(0);
        assertTrue(toc.is("div.toc"));
        assertEquals(List.of("#a", "#b", "#c", "#d"), toc.select("a").eachAttr("href"));
        assertEquals(List.of("#a", "#d"), toc.select("> ol > li > a").eachAttr("href"));
        assertEquals(List.of("#b"), toc.select("> ol > li > ol > li > a").eachAttr("href"));
        assertEquals(List.of("#c"), toc.select("> ol > li > ol > li > ol > li > a").eachAttr("href"));
        assertEquals(one, Files.readString(dir.resolve("docs/Tips.htm")));
    }

    @Test
    void removeTocTakesTheTocOutOfDocs() throws IOException {
        Files.createDirectories(dir.resolve("docs"));
        Files.writeString(dir.resolve("docs/Manual.htm"), "<html><body><div class=\"markdown_content\">"
                + "<div class=\"toc\"><ol><li><a href=\"#a\">A</a></li></ol></div><h1 id=\"a\">A</h1>"
                + "</div></body></html>");
        run("removetoc");

        Element contents = read("docs/Manual.htm").selectFirst("div.markdown_content");
        assertTrue(contents.select("div.toc").isEmpty());
        // Only the heading may remain once the toc is removed.
        assertEquals("<h1 id=\"a\">A</h1>", contents.html());
    }
}
