/*
 * Checks the helper rules the archive job relies on, each with small literal inputs and exact
 * expected outputs. user.home is pointed at a JUnit temporary folder before any test, so the
 * settings test writes storyArchiver.props there and not into the real home.
 */
package com.weldemex.storyarchiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the archive job rests on.
 */
class RulesTest {
    static Path home;

    @BeforeAll
    static void useTemporaryHome(@TempDir Path tempHome) {
        home = tempHome;
        // The folder is injected into @BeforeAll so it lasts for the whole class, and user.home is
        // set before any test calls Utils.setProperty.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void websiteAndGroupedWebsite() {
        assertEquals("board.host.example", Utils.getWebsite("https://board.host.example/threads/a.1/"));
        // Grouping keeps the last two labels of the host, so board.host.example groups to
        // host.example, while a single-label host such as localhost stays whole.
        assertEquals("host.example", Utils.getWebsiteGrouped("https://board.host.example/threads/a.1/"));
        assertEquals("localhost", Utils.getWebsite("http://localhost/a.png"));
        assertEquals("localhost", Utils.getWebsiteGrouped("http://localhost/a.png"));
        // With no scheme, or with nothing after the host, getWebsite returns an empty string and
        // getWebsiteGrouped returns invalid URL.
        assertEquals("", Utils.getWebsite("host.example/a.png"));
        assertEquals("invalid URL", Utils.getWebsiteGrouped("host.example/a.png"));
        assertEquals("", Utils.getWebsite("https://host.example"));
        assertEquals("invalid URL", Utils.getWebsiteGrouped("https://host.example"));
    }

    @Test
    void sanitizeReplacesProscribedCharacters() {
        // Each of the nine characters / \ : " * ? < > | becomes an underscore.
        assertEquals("a_b_c_d_e_f_g_h_i_", Utils.sanitizeString("a/b\\c:d\"e*f?g<h>i|"));
        String plain = "The Long Road";
        // assertSame requires the very same String instance back when nothing needs replacing, not
        // just an equal one.
        assertSame(plain, Utils.sanitizeString(plain));
    }

    @Test
    void photobucketFix() {
        StoryArchiver archiver = new StoryArchiver("http://localhost/threads/a.1/", "stories/", "a.html");
        // The s12 and i5 hosts both become oi plus the same number and keep their scheme, while
        // other hosts pass through unchanged.
        assertEquals("http://oi12.photobucket.com/albums/a.jpg",
                archiver.applyPhotobucketFix("http://s12.photobucket.com/albums/a.jpg"));
        assertEquals("https://oi5.photobucket.com/albums/a.jpg",
                archiver.applyPhotobucketFix("https://i5.photobucket.com/albums/a.jpg"));
        assertEquals("https://host.example/a.jpg", archiver.applyPhotobucketFix("https://host.example/a.jpg"));
    }

    @Test
    void unicodeFixUnescapesOnlyNumericReferences() {
        // Only the escaped numeric reference loses its leading &amp;; the escaped named one,
        // &amp;amp;, is left as it is.
        assertEquals("can&#x27;t &amp;amp;", StoryArchiver.unicodeFix("can&amp;#x27;t &amp;amp;"));
    }

    @Test
    void countMapIncrement() {
        // increment starts a missing key at 1 and adds 1 to a present one, as the counts 1 then 2
        // show.
        CountMap<String, Integer> counts = new CountMap<>();
        counts.increment("localhost");
        assertEquals(1, counts.get("localhost"));
        counts.increment("localhost");
        assertEquals(2, counts.get("localhost"));
    }

    @Test
    void settingIsWrittenAndReadBack() throws Exception {
        // setProperty writes straight to storyArchiver.props in user.home, and the test reads the
        // file back here with java.util.Properties.
        Utils.setProperty(ArchiverUI.DEFAULT_DIR, "/stories");
        Properties stored = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("storyArchiver.props"))) {
            stored.load(in);
        }
        assertEquals("/stories", stored.getProperty(ArchiverUI.DEFAULT_DIR));
    }
}
