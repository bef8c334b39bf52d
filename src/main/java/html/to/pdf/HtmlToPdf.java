/*
 * Fetches a fixed, ordered list of wiki pages with jsoup and copies each page's markdown content
 * into a local HTML file of the same name. Depending on the first argument, it instead adds or
 * removes a generated table of contents in copies of those files under a docs folder. main chooses
 * one of the three modes and runs it over the same page list. updateHtml downloads a page and its
 * images, rewrites image sources and the file's version meta tag, and saves the result. addToc and
 * removeToc work only on local files, and every write goes through saveFile.
 */
package html.to.pdf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlToPdf {

    public static void main(String[] args) throws IOException {

        // With no argument, version stays empty and updateHtml writes an empty string into the
        // version meta tag.
        String version = "";
        boolean addToc = false;
        boolean removeToc = false;
        // Specify "addtoc" as first argument to add Table of Contents in
        // docs.
        // Specify "removetoc" to remove Table of Contents in docs.
        // Otherwise, any string argument will be treated as version value.
        if (args.length >= 1) {
            // Only args[0] is read, and the two mode words are matched ignoring case. So "AddToc"
            // selects TOC mode, while any other word, such as "3.2", becomes the version.
            if (args[0].equalsIgnoreCase("addtoc")) {
                addToc = true;
            } else if (args[0].equalsIgnoreCase("removetoc")) {
                removeToc = true;
            } else {
                version = args[0];
            }
        }

        // Both locations can be overridden with -D system properties. filesPath is joined to
        // subfolder names by plain concatenation, so it must end with a separator.
        String wikiUrl = System.getProperty("wikiUrl", "http://sourceforge.net/p/art/wiki/");
        String filesPath = System.getProperty("filesPath", "C:\\user\\Projects\\ART\\Manuals\\automated\\");
        String imagesPath = filesPath + "images" + File.separator;
        String docsPath = filesPath + "docs" + File.separator;

        // Preserve entries order:
        Map<String, String> pages = new LinkedHashMap<>();
        // Each key is a page URL built from wikiUrl, so wikiUrl needs its trailing slash. The
        // value is a bare file name that main joins to filesPath when fetching, or to docsPath in
        // the TOC modes.
        pages.put(wikiUrl + "Tips/", "Tips.htm");
        pages.put(wikiUrl + "Features/", "Features.htm");
        pages.put(wikiUrl + "Installing/", "Installing.htm");
        pages.put(wikiUrl + "Upgrading/", "Upgrading.htm");
        pages.put(wikiUrl + "Libraries/", "Libraries.htm");
        pages.put(wikiUrl + "Manual/", "Manual.htm");

        // The modes are exclusive: the TOC modes touch only files under docs and make no network
        // requests, while the default mode updates files directly in filesPath.
        for(Map.Entry<String, String> entry : pages.entrySet()) {
            if (addToc) {
                String filePath = docsPath + entry.getValue();
                addToc(filePath);
            } else if(removeToc) {
                String filePath = docsPath + entry.getValue();
                removeToc(filePath);
            } else {
                String url = entry.getKey();
                String filePath = filesPath + entry.getValue();
                System.out.println("Getting html: " + url);
                updateHtml(url, filePath, version, imagesPath);
            }
        }

        System.out.println("Done.");
    }

    public static void updateHtml(String url, String filePath, String version, String imagesPath) throws IOException {
        // The timeout is in seconds and is multiplied by 1000 because jsoup takes milliseconds,
        // giving 20000 ms for page and image requests.
        int TIMEOUT = 20;

        Document doc = Jsoup.connect(url).timeout(TIMEOUT * 1000).get();
        // The page must contain a div.markdown_content, since contents is used below without a
        // null check.
        Element contents = doc.select("div.markdown_content").first();

        // Remove [TOC] from the page:
        Elements tocs = doc.select("div.toc");
        // The wiki's TOC is removed from the whole document before contents is serialized, so the
        // saved content carries none and addToc can build a fresh one.
        if(tocs != null && !tocs.isEmpty()) {
            for (Element toc : tocs) {
                toc.remove();
            }
        }

        // Set Table's params:
        Elements tables = contents.select("table");
        if (tables != null) {
            for (Element table : tables) {
                table.attr("border", "1");
                table.attr("cellpadding", "5");
                table.attr("cellspacing", "0");
            }
        }

        // Save images from content:
        Elements imgs = contents.select("img");
        if (imgs != null) {
            for (Element img : imgs) {
                // Get and download image from online to the local file; a relative source is
                // resolved against the page's URL:
                String absoluteUrl = img.absUrl("src");
                // The file name is everything after the last slash, so ".../attachment/shot.png"
                // gives "shot.png".
                int slashIndex = absoluteUrl.lastIndexOf('/');
                String fileName = absoluteUrl.substring(slashIndex + 1);
                String imagePath = imagesPath + fileName;
                // Canonical paths are compared so that only files whose parent is exactly the
                // images folder are written. For example, a URL ending in "/" gives an empty name,
                // which resolves to the images folder itself; its parent differs, so the image is
                // skipped.
                File imageFile = new File(imagePath).getCanonicalFile();
                File imagesDir = new File(imagesPath).getCanonicalFile();
                if (!imagesDir.equals(imageFile.getParentFile())) {
                    System.out.println("Skipping image with invalid file name: " + absoluteUrl);
                    continue;
                }
                // Update path to image file in the HTML:
                img.attr("src", fileName);

                System.out.println("Getting image: " + absoluteUrl);
                // ignoreContentType lets jsoup accept image bodies instead of rejecting non-HTML
                // responses. The body is written whole, overwriting any existing file of that
                // name.
                Connection.Response resultImageResponse = Jsoup.connect(absoluteUrl).timeout(TIMEOUT * 1000).ignoreContentType(true).execute();
                FileOutputStream out = new FileOutputStream(imageFile);
                out.write(resultImageResponse.bodyAsBytes());
                out.close();
            }
        }

        String markdownContent = contents.html();
        if(url.contains("Manual")) {
            // On pages whose URL contains "Manual", this plain text replacement puts a NewPage
            // marker comment before each h1, so "<h1 id=a>" becomes "<!--NewPage--><h1 id=a>".
            markdownContent = markdownContent.replace("<h1", "<!--NewPage--><h1");
        }

        // Replace <div class="markdown_content"> in file with markdownContent:
        File input = new File(filePath);
        // The local file acts as a template: only its markdown_content div and version meta
        // change, and the rest of its markup is kept. If the file is missing, nothing is written,
        // but images have already been downloaded.
        if (input.exists()) {
            Document fileDoc = Jsoup.parse(input, "UTF-8");
            Element fileContents = fileDoc.select("div.markdown_content").first();
            // The local file must also contain a div.markdown_content, whose children are replaced
            // by the fetched content.
            fileContents.html(markdownContent);

            // Set new version number:
            Element meta = fileDoc.select("meta[name=version]").first();
            if (meta != null) {
                meta.attr("content", version);
            }

            StringBuilder updatedHtml = new StringBuilder();
            updatedHtml.append(fileDoc.html());

            // Save file html:
            saveFile(updatedHtml, filePath);
        } else {
            System.out.println("File not found: " + filePath);
        }
    }

    public static void addToc(String filePath) throws IOException {
        File input = new File(filePath);
        if (input.exists()) {
            Document doc = Jsoup.parse(input, "UTF-8");
            // Proceed only if more than one h1 is present in doc:
            Elements h1s = doc.select("h1");
            // A file with zero or one h1 is not rewritten, and any TOC it already has is kept.
            if(h1s != null && h1s.size() > 1) {
                StringBuilder sb = new StringBuilder();
                sb.append("<div class=\"toc\">");
                // Generate toc html (ordered):
                Elements headings = doc.select("h1, h2, h3, h4, h5, h6");
                // lastLevel is the depth of the previous heading; 0 means no list is open yet, so
                // the first heading opens one ol per level down to its own.
                int lastLevel = 0;
                for (Element h : headings) {
                    String currentTag = h.tagName();
                    // The level is the tag name without its "h", for example 3 for h3.
                    int currentLevel = Integer.parseInt(currentTag.substring(1));
                    // For a deeper heading, the previous li stays open so the new lists nest
                    // inside it. For h1, h2, h1, this builds "<ol><li>h1", "<ol><li>h2", then
                    // "</li></ol></li>", then "<li>h1", and the final loop closes with
                    // "</li></ol>".
                    if (currentLevel > lastLevel) {
                        // A skipped level, such as h1 to h3, gets its own list and item, so that
                        // each level is closed once below:
                        for (int i = lastLevel + 1; i < currentLevel; i++) {
                            sb.append(System.lineSeparator());
                            sb.append("<ol><li>");
                        }
                        sb.append(System.lineSeparator());
                        sb.append("<ol>");
                    } else {
                        // For the same or a shallower heading, one li and ol pair is closed per
                        // level climbed, and then the previous sibling li is closed.
                        for (int i = 1; i <= lastLevel - currentLevel; i++) {
                            // Close each previous nesting level:
                            sb.append("</li>");
                            sb.append(System.lineSeparator());
                            sb.append("</ol>");
                        }
                        sb.append("</li>");
                    }
                    sb.append(System.lineSeparator());
                    // The link targets the heading's id; a heading without an id gets href "#",
                    // because jsoup returns an empty string for a missing attribute.
                    sb.append("<li><a href=\"#").append(h.attr("id")).append("\">")
                            .append(h.text()).append("</a>");
                    lastLevel = currentLevel;
                }
                // lastLevel lists are still open, one per level, because skipped levels also
                // opened their own ol.
                for (int i = 1; i <= lastLevel; i++) {
                    // Close each opened li and ol at the end:
                    sb.append("</li>");
                    sb.append(System.lineSeparator());
                    sb.append("</ol>");
                }
                sb.append(System.lineSeparator());
                sb.append("</div>");

                // Remove [TOC] if present:
                Elements tocs = doc.select("div.toc");
                if(tocs != null && !tocs.isEmpty()) {
                    for (Element toc : tocs) {
                        toc.remove();
                    }
                }

                // Add TOC at the start of markdown_content:
                Element fileContents = doc.select("div.markdown_content").first();
                fileContents.prepend(sb.toString());

                StringBuilder updatedHtml = new StringBuilder();
                updatedHtml.append(doc.html());

                // Save updated file html:
                saveFile(updatedHtml, filePath);
            }
        } else {
            System.out.println("File not found: " + filePath);
        }
    }

    /**
     * Unlike addToc, a missing file is ignored silently, and an existing file is rewritten even
     * when it has no TOC.
     */
    public static void removeToc(String filePath) throws IOException {
        File input = new File(filePath);
        if (input.exists()) {
            Document doc = Jsoup.parse(input, "UTF-8");

            // Remove [TOC] if present:
            Elements tocs = doc.select("div.toc");
            if(tocs != null && !tocs.isEmpty()) {
                for (Element toc : tocs) {
                    toc.remove();
                }
            }

            StringBuilder updatedHtml = new StringBuilder();
            updatedHtml.append(doc.html());

            // Save updated file html:
            saveFile(updatedHtml, filePath);
        }
    }

    public static void saveFile(StringBuilder content, String saveLocation) throws IOException {
        // Files are parsed as UTF-8, so they are saved as UTF-8 too:
        FileWriter fileWriter = new FileWriter(saveLocation, StandardCharsets.UTF_8);
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(content.toString());
        bufferedWriter.close();
    }

}
