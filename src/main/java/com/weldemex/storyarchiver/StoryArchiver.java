package com.weldemex.storyarchiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The main class that actually downloads the stories.  It will handle 
 * files' IO and will also write the archive .html file.
 * 
 * @see ArchiverUI
 */
public class StoryArchiver {

    static Logger logger = Logger.getLogger(StoryArchiver.class.getName());
    /**
     * Key under which Utils stores the forum's root, which relative image sources are fetched from.
     */
    static final String FORUM_URL = "storyArchiver.forumUrl";
    /**
     * Suffix for images with no alt text and no known extension, giving image0, image1 and so on.
     * It is unique only within one StoryArchiver instance.
     */
    int imageNameCount = 0; // Used for increasing number at end of image name, to prevent collisions
    private String url;
    private String destinationFolder;
    private String archive;
    private String archiveWithoutHtml;
    private String forumUrl;
    private String storyAuthor = "";
    private int numberOfPosts = 0;
    
    /* Used to enable extra output at runtime. */
    private boolean verboseMode = false;
    
    /* Used to track what images have not been downloaded, and therefore
       may have an invalid link in the output archive. */
    private Set <String> imagesFailed = new LinkedHashSet<>();
    
    /* How images downloaded are distributed in different categories. */
    private CountMap<String, Integer> imagesByHostWebsite = new CountMap<>(),
                                        imagesByGroupedWebsite = new CountMap<>();
    
    /* Counts for how many pictures were attempted/successful/etc. */
    private int imagesAttempted = 0,
                imagesSuccessful = 0,
                photobucketFixesAttempted = 0;
    
    /* Sets used as caches to determine which images/avatars already downloaded */
    private final Set<String> avatarsAlreadyDownloaded = new HashSet<>(),
                                imagesAlreadyDownloaded = new HashSet<>();
    
    /**
     * Constructor for the StoryArchiver class; sets the most important instance
     * variables for the class to properly perform its functions.  Also cuts
     * the ".html" portion of the archive file name to create archiveWithoutHtml.
     * 
     * @param url The URL of the master post on which the story resides
     * @param folder Where the story will be saved
     * @param archive The file name of the story archive to be created.
     */
    public StoryArchiver(String url, String folder, String archive) {
        this.url = url;
        this.destinationFolder = folder;
        this.archive = archive;
        // Assumes a 5-character extension such as ".html": "My Story.html" gives "My Story". A
        // name shorter than 5 characters throws StringIndexOutOfBoundsException.
        this.archiveWithoutHtml = archive.substring(0, archive.length() - 5);
        String forumUrlProp = Utils.getProperty(FORUM_URL);
        this.forumUrl = forumUrlProp != null ? forumUrlProp : "https://forums.weldemex.com/";
    }

    /**
     * Downloads the story posts, images, etc. for the story.  If posts span
     * more than one page, then it calls the method that traverses through them 
     * recursively.
     */
    public void downloadStory() {

        // destinationFolder must end with a separator, because every subfolder and file name is
        // appended to it directly.
        try {
            Files.createDirectories(Paths.get(destinationFolder));
            Files.createDirectories(Paths.get(destinationFolder + "images/"));
            Files.createDirectories(Paths.get(destinationFolder + "images/avatars/"));
            Files.createDirectories(Paths.get(destinationFolder + "images/smilies/"));
            Files.createDirectories(Paths.get(destinationFolder + "images/storyImages/"));
            Files.createDirectories(Paths.get(destinationFolder + "attachments/"));
            
            File archiveFile = new File(destinationFolder + archive);
            archiveFile.createNewFile();
            
            // Stylesheets are copied only when css.css is missing, so ones already in the folder
            // are kept. Files.copy would fail on an existing target.
            if (!Files.exists(Paths.get (destinationFolder + "css.css"))) {
                this.copyCssFiles(destinationFolder);
            }
            
            // Begin writing the actual .html contents of the archive
            try (Writer fw = new OutputStreamWriter(new FileOutputStream(archiveFile), "UTF-8")) {
                fw.write("<head>\n\t<meta charset=\"utf-8\" />" 
                        + "\t<link rel=\"stylesheet\" href=\"css.css\" />\n"
                        + "\t<link rel=\"stylesheet\" href=\"css2.css\" />\n"
                        + "   <title>"
                        + this.archive
                        + "</title>\n</head>");
                fw.write("<div id=\"content\">");
                fw.write("<div class=\"pageContent\">");
                fw.write("<ol class=\"messageList\" id=\"messageList\">");
                // The header is flushed before the page loop, which is bound by network calls.
                fw.flush();
                // Posts from every page are written here in thread order, between the opening and
                // closing list and div tags.
                downloadPage(url, destinationFolder, fw, true);
                fw.write("</ol>");
                fw.write("</div>");
                fw.write("</div>");
            }
            
            // If any IOException escapes above, the archive is closed and the whole archiveInfo.html
            // step is skipped; the exception reaches the caller.
            // archiveInfo.html is overwritten on each run and holds only this instance's
            // statistics.
            File archiveInfo = new File(destinationFolder + "archiveInfo.html");
            Writer aw = new OutputStreamWriter(new FileOutputStream(archiveInfo), "UTF-8");
            aw.write("<head>\n\t<meta charset=\"utf-8\" /></head>");
            aw.write("<p>Images successful: " + imagesSuccessful + " of " + imagesAttempted + "</p>");
            aw.write("<p>Photobucket fixes attempted: " + photobucketFixesAttempted + "</p>");
            aw.write("<p>Source websites for images:</p>");
            aw.write("<ul>");
            for (Map.Entry <String, Integer> entry : this.imagesByHostWebsite.entrySet()) {
                aw.write("<li>" + entry.getKey() + ": " + entry.getValue() + "</li>");
            }
            aw.write("</ul>");
            
            aw.write("<p>Grouped source websites for images:</p>");
            aw.write("<ul>");
            for (Map.Entry <String, Integer> entry : this.imagesByGroupedWebsite.entrySet()) {
                aw.write("<li>" + entry.getKey() + ": " + entry.getValue() + "</li>");
            }
            aw.write("</ul>");
            
            DecimalFormat df = new DecimalFormat("0%");
            
            aw.write("<p>Images failed:</p>");
            aw.write("<ol>");
            for (String imageUrl : this.imagesFailed) {
                aw.write("<li>" + imageUrl + "</li>");
            }
            aw.write("</ol>");
            
            Date today = new Date();
            // The month name follows the JVM's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
            String archiveDate = sdf.format(today);
            
            aw.write("<p>Website snippet:</p>\n<table>\n");
            // Start Date, Status, Description, Size, Completion and Restoration are written as
            // literal text.
            aw.write("<tr>\n"
                    + "\t\t\t<td>" + this.archiveWithoutHtml + "</td>\n"
                    + "\t\t\t<td>" + this.storyAuthor + "</td>\n"
                    + "\t\t\t<td>Start Date</td>\n"
                    + "\t\t\t<td>Status</td>\n"
                    + "\t\t\t<td>Description</td>\n"
                    + "\t\t\t<td>" + this.numberOfPosts + "</td>\n"
                    + "\t\t\t<td><a href=\"" + this.url + "\">CFC Link</a></td>\n"
                    + "\t\t\t<td><a href=\"storyDownloads/Stories and Tales/" + this.archiveWithoutHtml + ".zip\">Downloadable link</a></td>\n"
                    + "\t\t\t<td>Size</td>\n"
                    + "\t\t\t<td>Completion</td>\n"
                    + "\t\t\t<td>Restoration</td>\n"
                    + "\t\t\t<td>" + archiveDate + "</td>\n"
                    + "\t\t</tr>\n");
            aw.write("</table>\n");
            aw.flush();
            aw.close();
        } catch (IOException ex) {
            logger.log(Level.INFO, "IOException", ex);
            throw new UncheckedIOException(ex);
        }

    }
    
    /**
     * Copies the css.css and css2.css files to appropriate places within the
     * destinationFolder on the user's computer.
     * 
     * @param destinationFolder The story archive's destination folder
     */
    private void copyCssFiles(String destinationFolder) {
        try {
            // The directory that holds the code location (the jar or class folder) becomes the
            // loader's search path. As usual, the parent loader is asked first.
            File f = new File(StoryArchiver.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            f = new File(f.getParent() + "/");
            URL[] urls = new URL[1];
            
            try {
                urls[0] = f.toURL();
            } catch (MalformedURLException mfu) {
                
            }
            ClassLoader cl = new URLClassLoader(urls);
            URL cssFile = cl.getResource("css.css");
            System.out.println("CSS file location: " + cssFile.toString());
            Map <String, String> env = new HashMap <>();
            env.put ("create", "true");
            try {
                // A resource found inside a jar has a jar: URI, and Paths.get on it needs a zip
                // file system opened first. For a plain file: URI, or a jar whose file system is
                // already open from an earlier archive, this throws, and the exception is ignored.
                FileSystems.newFileSystem(cssFile.toURI(), env);
            } catch (IllegalArgumentException | IOException | FileSystemAlreadyExistsException ex) {
                logger.log (Level.INFO, "Failed to create JAR file system; must be running from IDE.  This should be fine.");
            }
            // Files.copy throws FileAlreadyExistsException if the target already exists.
            Files.copy (Paths.get (cssFile.toURI()), Paths.get (destinationFolder + "css.css"));
            cssFile = cl.getResource("css2.css");
            Files.copy (Paths.get (cssFile.toURI()), Paths.get (destinationFolder + "css2.css"));
            System.out.println ("Success!");
                                
        } catch (URISyntaxException | IOException ex) {
            logger.log (Level.SEVERE, "Error while copyign CSS files", ex);
        }

    }

    /**
     * Recursively downloads posts and their associated images.
     * 
     * @param url The URL of the page containing posts to be downloaded
     * @param folder The folder which the story should be downloaded to
     * @param fw A writer to write the actual content of the archive to 
     * @param isFirstPage Is true if this is the page 1 of the story; otherwise false
     * @throws java.io.IOException Exceptions while reading/writing to files 
     */
    private void downloadPage(String url, String folder, Writer fw, boolean isFirstPage) throws IOException {
        // One request per page. An HTTP or network error propagates and ends the whole run.
        Document doc = Jsoup.connect(url).get();
        Element pageNav;

        if (isFirstPage) {
            Element titleBar = doc.selectFirst(".titleBar");
            // The thread title bar is written only once, from page 1.
            fw.write(titleBar.outerHtml());
        }

        pageNav = doc.select(".PageNav").first();
        String page = "1";
        String maxPage = "1";

        
        // With no page navigation the thread is treated as one page, so the defaults give "1 of
        // 1".
        if (pageNav != null) {
            page = pageNav.attr("data-page");
            maxPage = pageNav.attr("data-last");
        }

        System.out.println("\nWe are on page " + page + " of " + maxPage);

        Integer pageInt = Integer.parseInt(page), 
                maxPageInt = Integer.parseInt(maxPage);
        
        if (isFirstPage) {
            // Assumes 20 posts per page. For example, 7 pages give a maximum of 140.
            ArchiverUI.progressBar.setMaximum(maxPageInt * 20);
        }
        
        // Each child of #messageList is treated as one post.
        Elements posts = doc.selectFirst("#messageList").children();

        downloadPostsFromPage(posts, folder, fw);
        
        fw.flush();

        // If there is another page, recursively call it
        if (pageInt < maxPageInt) {
            
            // Page 1's URL has no page suffix, so it must end with "/": ".../thread.123/" becomes
            // ".../thread.123/page-2". Later pages cut at "page-N" and append "page-N+1":
            // ".../page-2" becomes ".../page-3".
            if (pageInt == 1) {
                url += "page-2";
            } else {
                url = url.substring(0, url.indexOf("page-" + page));
                url += "page-" + (pageInt + 1);
            }

            // Each page adds one stack frame, and all pages share the same writer.
            downloadPage(url, folder, fw, false);
        }
        
    }
    
    /**
     * Iterates through all of the posts from a given page and archives them
     * sequentially to the archive file. 
     * 
     * @param posts A Jsoup Elements objects containing all of the posts on a page
     * @param folder The folder that the user specifies to download the story to
     * @param fw The writer that writes the archive
     * @throws IOException Exceptions thrown while trying to write the archive
     */
    private void downloadPostsFromPage(Elements posts, String folder, Writer fw) throws IOException {
        System.out.println("Number of posts: " + posts.size());
        Iterator <Element> iPosts = posts.iterator();
        int i = 0;
        while (iPosts.hasNext()) {
            // Counted across all pages. This total is written to the info snippet.
            this.numberOfPosts++;
            
            Element nextPost = iPosts.next();
            // The fixed HTML replaces the post's content before any image or link is rewritten.
            nextPost.html(StoryArchiver.unicodeFix(nextPost.html()));
            String authorName = nextPost.attr("data-author");
            // The author of the first post seen is recorded as the story's author.
            if (this.storyAuthor.equals("")) {
                this.storyAuthor = authorName;
            }

            nextPost.selectFirst(".messageContent");
            Elements images = nextPost.select("img");
            Iterator<Element> imageIterator = images.iterator();
            while (imageIterator.hasNext()) {
                Element image = imageIterator.next();
                if (this.verboseMode) {
                    System.out.println("Image: " + image.outerHtml());
                }
                String source = image.attr("src");

                if (source.startsWith("images/smilies")) {
                    String fullSource = this.forumUrl + source;
                    String smileyFolder = folder + "images/smilies/";
                    // substring(15) drops the 15-character "images/smilies/":
                    // "images/smilies/smile.gif" becomes "smile.gif". The src is left as is,
                    // because it already matches the local layout.
                    String smileyDestination = smileyFolder + source.substring(15);
                    // Names that resolve outside the smilies folder, such as "../x.gif", are not
                    // downloaded.
                    if (isInsideFolder(smileyFolder, smileyDestination)) {
                        downloadImage(fullSource, smileyDestination);
                    }
                    continue;
                } else if (source.startsWith("data/avatars") || source.startsWith("styles")) {
                    source = this.forumUrl + source;
                    authorName = Utils.sanitizeString(authorName);
                    // Avatars are cached by sanitized author name, so each author is fetched once
                    // and the file gets no extension. The name is marked even if the download
                    // failed, so it is not retried.
                    if (!this.avatarsAlreadyDownloaded.contains(authorName)) {
                        downloadImage(source, folder + "images/avatars/" + authorName);
                        this.avatarsAlreadyDownloaded.add(authorName);
                    }
                    image.attr("src", "images/avatars/" + authorName);
                    continue;
                } else if (source.startsWith("data/attachments")) {
                    source = this.forumUrl + source;
                    String localName = image.attr("alt");
                    localName = Utils.sanitizeString(localName);
                    // Attachment images are saved under their alt text.
                    downloadImage(source, folder + "images/storyImages/" + localName);
                    image.attr("src", "images/storyImages/" + localName);
                    continue;
                } else if (source.startsWith("images/icons")) {
                    source = this.forumUrl + source;
                    String localName = source.substring(source.lastIndexOf("/") + 1);
                    localName = Utils.sanitizeString(localName);
                    downloadImage(source, folder + "images/storyImages/" + localName);
                    image.attr("src", "images/storyImages/" + localName);
                    continue;
                } else {
                    String fileName = "";
                    // The file name comes from the alt text first. Without alt text, a generated
                    // name is used when the extension is not a known image type. Otherwise the
                    // last path segment is used.
                    if (!image.attr("alt").equals("")) {
                        fileName = image.attr("alt");
                    } else if (!(source.endsWith(".gif") || source.endsWith(".jpg") || source.endsWith(".png") || source.endsWith(".bmp") || source.endsWith(".jpeg"))) {

                        fileName = "image" + this.imageNameCount;
                        this.imageNameCount++;
                    } else {
                        fileName = source.substring(source.lastIndexOf("/") + 1);
                    }

                    fileName = Utils.sanitizeString(fileName);
                    // Only these general images and the .jpg links below count toward the download
                    // statistics.
                    downloadImage(source, folder + "images/storyImages/" + fileName, true);
                    image.attr("src", "images/storyImages/" + fileName);
                }
            }

            Elements ahrefs = nextPost.select(".messageContent").select("a");
            Iterator<Element> ahrefIterator = ahrefs.iterator();
            while (ahrefIterator.hasNext()) {
                Element link = ahrefIterator.next();
                String href = link.attr("href");
                // A weldemex.net link ending in "jpg" is saved as a counted image. Any other
                // weldemex.net link is saved as an attachment.
                if (href.contains("weldemex.net") && href.endsWith("jpg")) {
                    String fileName = href.substring(href.lastIndexOf("/") + 1);
                    fileName = Utils.sanitizeString(fileName);
                    downloadImage(href, folder + "images/storyImages/" + fileName, true);
                    link.attr("href", "images/storyImages/" + fileName);

                } else if (href.contains("weldemex.net")) {
                    String fileName = href.substring(href.lastIndexOf("/") + 1);
                    fileName = Utils.sanitizeString(fileName);
                    downloadImage(href, folder + "attachments/" + fileName);
                    link.attr("href", "attachments/" + fileName);
                }
            }

            // The post is written only after all src and href rewrites, so the archive points at
            // the local copies.
            fw.write(nextPost.outerHtml());
            fw.flush();
            
            if (!this.verboseMode) {
                System.out.print(".");
            }
            i++;
            
            // Advanced once per post. done() relies on this to report the post count.
            ArchiverUI.progressBar.setValue(ArchiverUI.progressBar.getValue() + 1);
            ArchiverUI.progressBar.repaint();
        }

    }
    
    /**
     * Downloads an image without incrementing the counters for the image
     * download statistics.  This is used to download smilies, avatars, etc.
     * 
     * @param source The URL of the image
     * @param destination The local location to place the image
     */
    private void downloadImage (String source, String destination) {
        this.downloadImage(source, destination, false);
    }
    
    /**
     * Checks whether a local file path lies within the given folder.
     * 
     * @param baseFolder The folder the file should be placed in
     * @param target The local file path
     * @return true if target resolves to a location inside baseFolder
     */
    private static boolean isInsideFolder(String baseFolder, String target) {
        Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
        Path resolved = Paths.get(target).toAbsolutePath().normalize();
        // The base folder itself is excluded, so an empty file name is rejected. For example,
        // "smilies/../x.gif" resolves outside the folder and gives false.
        return resolved.startsWith(base) && !resolved.equals(base);
    }
    
    /**
     * Downloads an image from a given URL and places it in the destination
     * folder.  It utilizes code from getHttpConnection and downloadFromHttpConnection
     * in the Utils class.  It follows 301/302 redirects repeatedly until a
     * non-redirect response is encountered.  If a Photobucket link is
     * encountered, then applyPhotobucketFix is called to change the
     * Photobucket link before downloading.
     * 
     * 
     * @param source The URL where the image is located
     * @param destination The folder/file within that folder where the image
     * should be saved.
     * @param keepStats Whether to count this image in the download statistics
     */
    private void downloadImage(String source, String destination, boolean keepStats) {
        
        // The cache is keyed by the original URL, before the Photobucket rewrite and redirects,
        // together with the local file, so one URL saved under two names is written to both. A
        // cached pair is skipped before it is counted in the statistics.
        String cacheKey = source + " -> " + destination;
        if (this.imagesAlreadyDownloaded.contains(cacheKey)) {
            // Do not bother with redundant images
            return;
        }
        
        if (keepStats) {
            this.imagesAttempted++;
            
            String sourceWebsite = Utils.getWebsite(source);
            this.imagesByHostWebsite.increment(sourceWebsite);
            
            String groupedWebsite = Utils.getWebsiteGrouped(source);
            this.imagesByGroupedWebsite.increment(groupedWebsite);
        }
        try {
            HttpURLConnection conn;
            // The pair is marked before the download, so a failed image is not retried in this run
            // either.
            this.imagesAlreadyDownloaded.add(cacheKey);
            source = applyPhotobucketFix(source);
            conn = Utils.getHttpConnection(source);

            // Each 301 or 302 opens a new connection to the Location header until a non-redirect
            // status is returned. There is no cap on hops.
            while (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                source = conn.getHeaderField("Location");
                conn = Utils.getHttpConnection(source);
            }

            Utils.downloadFromHttpConnection(conn, destination);
            
            if (keepStats) {
                this.imagesSuccessful++;
            }
        } catch (FileNotFoundException ex) {
            logger.log (Level.WARNING, "File not found for image " + source + "; destination: "
                       + destination, ex);
            // Records the URL after rewrite and redirects, not the one in the post. LinkedHashSet
            // keeps the order of first failure.
            imagesFailed.add(source);
        } catch (UnknownHostException ex) {
            logger.log (Level.WARNING, "Host down for image " + source, ex);

            imagesFailed.add(source);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not download image " + source, ex);

            imagesFailed.add (source);
        }
    }
    
    /**
     * If a Photobucket link is within HTML code, it transforms it so that
     * a program can resolve it to view the image.  The part of the host
     * before ".photobucket.com" is prefixed with "o", and a leading "s"
     * in it is replaced by "i".
     * 
     * @param url A possible Photobucket link
     * @return If a Photobucket link, the transformed URL.
     * <p> If not a Photobucket link it returns the given url as a String.
     */
    public String applyPhotobucketFix(String url) {
        if (url.contains(".photobucket.com")) {
            int startOfPhotobucket = url.indexOf(".photobucket.com"),
                    httpLength = url.startsWith("https") ? 8 : 7;
            String photobucketServer = url.substring(httpLength, startOfPhotobucket);
            if (photobucketServer.startsWith("s")) {
                photobucketServer = "i" + photobucketServer.substring(1);
            }
            String newUrl = url.substring(0, httpLength) + "o" + photobucketServer
                    + url.substring(startOfPhotobucket);
            this.photobucketFixesAttempted++;

            return newUrl;
        } else {
            // Not a Photobucket link, so don't apply the fix
            return url;
        }
    }

    /**
     * 
     * Converts characters from double-Unicode encoding back to normal.
     * For example, "&amp;#x27;" returns to its original charcter of 
     * apostrophe("'").
     * 
     * @param html The HTML String to be changed
     * @return The String with double-encoded Unicode characters returned
     * to normal form.
     */
    public static String unicodeFix(String html) {

        // Only numeric references are unescaped: "&amp;#x27;" becomes "&#x27;", while "&amp;amp;"
        // is unchanged.
        html = html.replace("&amp;#", "&#");
        return html;
    }

    /**
     * @param verboseMode the verboseMode to set
     */
    public void setVerboseMode(boolean verboseMode) {
        this.verboseMode = verboseMode;
    }
    
}
