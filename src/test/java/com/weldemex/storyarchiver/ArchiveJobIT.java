/*
 * Runs the archiver end to end against a forum server that stubs/ForumStandIn.java starts as a
 * separate Java process on a free loopback port. Setup first writes a settings file into a
 * temporary user.home that points the archiver at that server and at a temporary stories folder.
 * The test then drives ArchiverUI through its static fields on the Swing event thread. Setup must
 * finish before ArchiverUI.main runs, because the window is expected to show the stories folder
 * taken from those settings. The one test archives twice, into two folders, and then presses Start
 * with no folder.
 */
package com.weldemex.storyarchiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The archive job from the window of the packaged jar, against the forum stand-in started as the
 * README starts it.
 */
class ArchiveJobIT {
    @TempDir
    static Path tmp;
    static Path stories;
    static int port;
    static Process forum;

    @BeforeAll
    static void startForumWithSettings() throws Exception {
        // A ServerSocket on port 0 gets a free port from the system, and it is closed again so the
        // forum process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The java launcher of the running JVM runs the forum's source file in single-file mode;
        // the relative path needs the project root as the working directory.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        forum = new ProcessBuilder(java, "stubs/ForumStandIn.java", String.valueOf(port)).inheritIO().start();

        Path home = Files.createDirectories(tmp.resolve("home"));
        stories = Files.createDirectories(tmp.resolve("stories"));
        Properties settings = new Properties();
        settings.setProperty(ArchiverUI.DEFAULT_DIR, stories.toString());
        settings.setProperty(StoryArchiver.FORUM_URL, "http://localhost:" + port + "/");
        try (OutputStream out = Files.newOutputStream(home.resolve("storyArchiver.props"))) {
            settings.store(out, null);
        }
        // user.home is set after the props file is written and before ArchiverUI.main, so the
        // settings come from the temporary home.
        System.setProperty("user.home", home.toString());

        // Polls until the forum accepts a connection: 301 tries 100 ms apart, about 30 seconds,
        // then rethrows the last connect failure.
        for (int tries = 0; ; tries++) {
            try (Socket up = new Socket("localhost", port)) {
                break;
            } catch (IOException notYet) {
                if (tries == 300) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopForum() {
        // Ends the forum process so it neither outlives the test nor keeps holding the port.
        forum.destroy();
    }

    @Test
    void archivesTheSampleThreadFromTheWindow() throws Exception {
        ArchiverUI.main(new String[0]);
        assertEquals(stories.toString(), ArchiverUI.destinationFolder.getText());
        assertEquals("Successfully downloaded 22 posts", archiveFromWindow("The Long Road"));

        Document archive = Jsoup.parse(stories.resolve("The Long Road.html").toFile(), "UTF-8");
        assertEquals(1, archive.select(".titleBar").size());
        List<String> postsInOrder = IntStream.rangeClosed(1, 22).mapToObj(n -> "post-" + n).collect(Collectors.toList());
        // The server numbers post ids across the whole thread at 20 to a page, so post-1 to
        // post-22 in order means pages 1 and 2 (20 + 2 posts) were joined without repeats; the
        // single titleBar shows only one page header was kept.
        assertEquals(postsInOrder, archive.select("li.message").eachAttr("id"));
        assertTrue(archive.text().contains("I can't wait"));
        // No src or href may still start with http, so every image, link and stylesheet must have
        // been rewritten to a local path.
        assertTrue(archive.select("[src^=http], [href^=http]").isEmpty());
        for (Element local : archive.select("img[src], a[href], link[href]")) {
            String ref = local.hasAttr("src") ? local.attr("src") : local.attr("href");
            // Refs that climb with .. and the lost-sketch image, the one expected to fail, are not
            // checked for a file on disk.
            if (!ref.contains("..") && !ref.endsWith("lost-sketch.png")) {
                assertTrue(Files.isRegularFile(stories.resolve(ref)), ref);
            }
        }
        assertTrue(Files.isRegularFile(stories.resolve("css.css")) && Files.isRegularFile(stories.resolve("css2.css")));
        // Walks all of tmp and not just stories, so an escape.gif written anywhere under it fails
        // the test.
        try (Stream<Path> written = Files.walk(tmp)) {
            assertTrue(written.noneMatch(file -> file.endsWith("escape.gif")));
        }

        String host = "localhost:" + port;
        String info = Files.readString(stories.resolve("archiveInfo.html"));
        // Three images were requested and one failed, giving 2 of 3; all came from the one local
        // server, so the plain and grouped website lists both show host:port with 3.
        assertTrue(info.contains("<p>Images successful: 2 of 3</p>"), info);
        assertTrue(info.contains("<p>Source websites for images:</p><ul><li>" + host + ": 3</li></ul>"), info);
        assertTrue(info.contains("<p>Grouped source websites for images:</p><ul><li>" + host + ": 3</li></ul>"), info);
        assertTrue(info.contains("<p>Images failed:</p><ol><li>http://" + host + "/images/lost-sketch.png</li></ol>"), info);
        // Cells are read in document order: the first is the typed story name, the second the
        // author, and the sixth the post count.
        List<String> snippet = Jsoup.parse(info).select("tr td").eachText();
        assertEquals(List.of("The Long Road", "Weldrin"), snippet.subList(0, 2));
        assertEquals("22", snippet.get(5));

        // A second story from the same window, into another folder, as after Browse.
        ArchiverUI.destinationFolder.setText(Files.createDirectories(tmp.resolve("more")).toString());
        assertEquals("Successfully downloaded 22 posts", archiveFromWindow("Second Road"));
        Document second = Jsoup.parse(tmp.resolve("more/Second Road.html").toFile(), "UTF-8");
        assertEquals(22, second.select("li.message").size());
        for (String file : List.of("css.css", "css2.css", "archiveInfo.html")) {
            assertTrue(Files.isRegularFile(tmp.resolve("more").resolve(file)), file);
        }

        // Start with no folder picked asks for one instead of archiving.
        ArchiverUI.destinationFolder.setText("");
        // The click is queued with invokeLater because a modal dialog would keep invokeAndWait
        // from returning until it closed; the loop then looks for a showing JDialog for up to 10
        // seconds.
        SwingUtilities.invokeLater(ArchiverUI.startButton::doClick);
        Window asked = null;
        for (int waited = 0; asked == null && waited < 100; waited++) {
            Thread.sleep(100);
            asked = Stream.of(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
        }
        assertNotNull(asked);
        SwingUtilities.invokeAndWait(asked::dispose);
        // The label still shows the earlier result, so the click with no folder started no job.
        assertEquals("Successfully downloaded 22 posts", ArchiverUI.resultMessage.getText());
    }

    /** Types the sample thread's URL and the story name, presses Start and returns the result. */
    static String archiveFromWindow(String storyName) throws Exception {
        // The poll below stops as soon as resultMessage is non-empty, so the second call needs
        // Start to clear the label before invokeAndWait returns, or it would return the first
        // result at once.
        SwingUtilities.invokeAndWait(() -> {
            ArchiverUI.storyURL.setText("http://localhost:" + port + "/threads/the-long-road.1/");
            ArchiverUI.archiveName.setText(storyName);
            ArchiverUI.startButton.doClick();
        });
        // 600 waits of 100 ms allow a job up to 60 seconds.
        for (int waited = 0; ArchiverUI.resultMessage.getText().isEmpty() && waited < 600; waited++) {
            Thread.sleep(100);
        }
        return ArchiverUI.resultMessage.getText();
    }
}
