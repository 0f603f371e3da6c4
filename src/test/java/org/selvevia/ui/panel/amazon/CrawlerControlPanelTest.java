/*
 * Drives CrawlerControlPanel on the Swing event thread the way a user would, then checks what
 * reaches the SQLite store, the run log, config/lang.json and the result folder. setUp clears
 * every product row listed in IDS, keeps a copy of the language file and builds a fresh
 * ContentPanel and panel for each test. tearDown clears those rows again and then restores or
 * deletes the file. Panel reads and writes go through invokeAndWait, while run results arrive on
 * their own and are polled with BTTestSupport.waitFor. The browser session named AmazonCrawler is
 * closed once, after all tests.
 */
package org.selvevia.ui.panel.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.selvevia.database.DBManager;
import org.selvevia.model.Enums;
import org.selvevia.model.amazon.Product;
import org.selvevia.model.keepa.KeepaCountry;
import org.selvevia.service.ApplicationContext;
import org.selvevia.service.btimes.BTTestSupport;
import org.selvevia.service.driver.WebDriverManager;
import org.selvevia.ui.panel.ContentPanel;

/**
 * The Amazon tab's control panel driven as a user would: ASINs in the text area, a market in the
 * box, then Start, Stop or Search, against the Amazon stand-in and the local SQLite store.
 */
class CrawlerControlPanelTest {

    /**
     * Every product id the tests can create, in the ASIN-market form they are read back by.
     * deleteRows removes exactly these, so a test that saves another ASIN or market must add its
     * id here or the row lives on into later runs.
     */
    private static final String[] IDS = {"B0SELV0001-DE", "B0SELVDB01-DE", "B0SELV0001-US", "B0SELV0002-US",
            "B0SELV0003-US", "B0SELVSR01-FR", "B0SELVSR02-FR", "B0SELVSR03-US"};

    private final DBManager dbManager = ApplicationContext.getBean(DBManager.class);
    /**
     * The start test deletes this file and expects the run to write it again, so setUp keeps its
     * text and tearDown puts it back.
     */
    private final File lang = new File("config/lang.json");
    /**
     * Null when the file was absent at setUp, which makes tearDown delete the file instead of
     * rewriting it.
     */
    private String savedLang;
    private ContentPanel contentPanel;
    private CrawlerControlPanel panel;

    @BeforeEach
    void setUp() throws Exception {
        savedLang = lang.exists() ? FileUtils.readFileToString(lang, StandardCharsets.UTF_8) : null;
        // Clearing before each test keeps leftovers from an earlier failed run out of the
        // stored-product and search assertions.
        deleteRows();
        // The components are built on the event dispatch thread, and invokeAndWait blocks until
        // both exist, so the test body never sees null fields.
        EventQueue.invokeAndWait(() -> {
            contentPanel = new ContentPanel();
            panel = new CrawlerControlPanel(contentPanel);
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        deleteRows();
        if (savedLang == null) {
            FileUtils.deleteQuietly(lang);
        } else {
            FileUtils.writeStringToFile(lang, savedLang, StandardCharsets.UTF_8);
        }
    }

    @AfterAll
    static void closeBrowser() {
        // JUnit requires @AfterAll methods to be static under the default per-method lifecycle, so
        // the bean is fetched here instead of read from an instance field.
        ApplicationContext.getBean(WebDriverManager.class).closeDriver("AmazonCrawler");
    }

    /** Start crawls a new product (in English on a German market), reuses a stored one and writes the result files. */
    @Test
    void startCrawlsAndReusesStoredProducts() throws Exception {
        // With the text area still empty, Start must only show the input prompt. The check reads
        // the plain document text, because getText would return the prompt as character
        // references.
        click("开始");
        BTTestSupport.waitFor(() -> shown().contains("请输入ASIN列表"), 60);

        // A stored DE product that the run must take from the database instead of crawling, as the
        // log line checked below confirms.
        Product stored = product("B0SELVDB01", KeepaCountry.DE, "Stored Kettle", "Boils fast", "Q: Cordless?\nA: Yes", "[5.0] Great");
        dbManager.save(stored, Product.class);
        // Deleting the language file means the later check proves that this run wrote it.
        FileUtils.deleteQuietly(lang);
        // Start mark used by latestLog and latestResultDir to pick only the log and folder made by
        // this run.
        long started = System.currentTimeMillis();
        // The spaces and the blank line around the two ASINs must be dropped, since both products
        // are expected among the results.
        input(" B0SELV0001 \n\nB0SELVDB01\n", KeepaCountry.DE);
        click("开始");
        // Both conditions are needed: the bold last ASIN shows the final product was listed, and
        // the re-enabled Start button shows the run has ended.
        BTTestSupport.waitFor(() -> contentPanel.getText().contains("<b>B0SELVDB01</b>") && button("开始").isEnabled(), 60);

        Product crawled = dbManager.readById("B0SELV0001-DE", Product.class);
        assertEquals("Stainless Steel Insulated Water Bottle, 750 ml, Leak-Proof Lid", crawled.getName());
        // Bullet points and reviews are stored one per line, so splitting on newlines counts five
        // bullets and two reviews.
        assertEquals(5, crawled.getDetail5().split("\n").length);
        assertTrue(crawled.getQa().startsWith("Q: Does it keep ice overnight?\nA: Yes"));
        assertEquals(2, crawled.getReviews().split("\n").length);
        String log = latestLog(started);
        assertTrue(log.contains("Found product info from database: B0SELVDB01[DE]"));
        assertTrue(FileUtils.readFileToString(lang, StandardCharsets.UTF_8).contains("\"DE\":true"));

        File dir = latestResultDir(started);
        // The newest result folder from this run must hold four files, among them name.html, which
        // lists the crawled and the stored product together.
        assertEquals(4, dir.list().length);
        String names = FileUtils.readFileToString(new File(dir, "name.html"), StandardCharsets.UTF_8);
        assertTrue(names.contains("B0SELV0001") && names.contains("Stored Kettle"));
    }

    /** Stop during a run lets the current product finish and ends the run before the next one. */
    @Test
    void stopEndsRunBetweenAsins() throws Exception {
        long started = System.currentTimeMillis();
        input("B0SELV0001\nB0SELV0002\nB0SELV0003", KeepaCountry.US);
        click("开始");
        // Stop is clicked only after the first product's crawl has begun, so it arrives in the
        // middle of a product.
        BTTestSupport.waitFor(() -> shown().contains("Start crawling product: B0SELV0001[US]"), 60);
        click("结束");
        BTTestSupport.waitFor(() -> contentPanel.getText().contains("<b>B0SELV0001</b>") && button("开始").isEnabled(), 60);

        assertTrue(latestLog(started).contains("Process stop"));
        assertNotNull(dbManager.readById("B0SELV0001-US", Product.class));
        // The second ASIN was never saved or shown, which proves the stop took effect between
        // ASINs and not after the list was done.
        assertNull(dbManager.readById("B0SELV0002-US", Product.class));
        assertFalse(contentPanel.getText().contains("B0SELV0002"));
    }

    /** Search shows the market's products in which one property holds every keyword. */
    @Test
    void searchFindsProductsWithAllKeywordsInOneProperty() throws Exception {
        // SR01 has both keywords in its name. SR02 has garlic in its name and press only in a
        // review, so no single property holds both. SR03 matches but belongs to the US market.
        dbManager.save(product("B0SELVSR01", KeepaCountry.FR, "Garlic Press Steel", "Easy clean", "", "[4.0] Fine"), Product.class);
        dbManager.save(product("B0SELVSR02", KeepaCountry.FR, "Garlic Peeler", "Silicone", "", "[5.0] Press it"), Product.class);
        dbManager.save(product("B0SELVSR03", KeepaCountry.US, "Garlic Press", "Zinc", "", "[3.0] Ok"), Product.class);

        // Blank input must bring up the keyword prompt instead of running a search.
        input("  ", KeepaCountry.FR);
        click("搜索");
        BTTestSupport.waitFor(() -> shown().contains("请输入搜索关键词"), 60);

        // Lower-case keywords must still find the capitalized name of SR01.
        input("garlic press", KeepaCountry.FR);
        click("搜索");
        BTTestSupport.waitFor(() -> contentPanel.getText().contains("<b>B0SELVSR01</b>") && button("搜索").isEnabled(), 60);
        assertFalse(contentPanel.getText().contains("B0SELVSR02"));
        assertFalse(contentPanel.getText().contains("B0SELVSR03"));

        input("garlic zebra", KeepaCountry.FR);
        click("搜索");
        BTTestSupport.waitFor(() -> shown().contains("No product fond with the giving keywords: garlic zebra"), 60);
    }

    /**
     * formatId is called after the ASIN and market setters, because the id is built from them. The
     * date is set to the current time.
     */
    private static Product product(String asin, KeepaCountry country, String name, String detail5, String qa, String reviews) {
        Product product = new Product();
        product.setAsin(asin);
        product.setCountry(country);
        product.formatId();
        product.setName(name);
        product.setDetail5(detail5);
        product.setQa(qa);
        product.setReviews(reviews);
        product.setDate(new Date());
        return product;
    }

    /**
     * Deletes only the ids in IDS, through one prepared statement on its own JDBC connection to
     * data.db, so other products in the store stay.
     */
    private void deleteRows() throws Exception {
        // Makes the table when the store has none yet.
        dbManager.readById("", Product.class);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + Enums.Dirs.DB.toPath("data.db"));
             PreparedStatement statement = connection.prepareStatement("DELETE FROM amazon_product WHERE id = ?")) {
            for (String id : IDS) {
                statement.setString(1, id);
                statement.executeUpdate();
            }
        }
    }

    /** The text the panel shows (getText gives the html: lines wrapped, Chinese as character references). */
    private String shown() {
        try {
            // Reads the whole document from offset 0 to its length. That range always fits, so the
            // checked exception is only wrapped.
            return contentPanel.getDocument().getText(0, contentPanel.getDocument().getLength());
        } catch (javax.swing.text.BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text and market are set in a single event-thread task, so both are in place before the next
     * click. The first JTextArea and JComboBox found depth-first are taken to be the ASIN area and
     * the market box.
     */
    private void input(String text, KeepaCountry country) throws Exception {
        EventQueue.invokeAndWait(() -> {
            find(panel, JTextArea.class).setText(text);
            find(panel, JComboBox.class).setSelectedItem(country);
        });
    }

    private void click(String text) throws Exception {
        EventQueue.invokeAndWait(() -> button(text).doClick());
    }

    /**
     * Looks only at the panel's direct children, so a button inside a nested container is not
     * found. An unknown label fails the test through AssertionError.
     */
    private AbstractButton button(String text) {
        for (Component component : panel.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Depth-first: each child is tested against the type before the search descends into it. Null
     * comes back when nothing in the tree matches.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Takes the newest AmazonCrawler- log modified no earlier than one second before the start
     * mark, which allows for file times stored in whole seconds. Each whitespace run becomes one
     * space, so a message broken across lines still matches. orElseThrow fails the test when there
     * is no such log.
     */
    private static String latestLog(long since) throws Exception {
        File log = Arrays.stream(Enums.Dirs.Logs.toPath().listFiles((dir, name) -> name.startsWith("AmazonCrawler-")))
                .filter(file -> file.lastModified() >= since - 1000)
                .max(Comparator.comparingLong(File::lastModified)).orElseThrow();
        return FileUtils.readFileToString(log, StandardCharsets.UTF_8).replaceAll("\\s+", " ");
    }

    /**
     * Uses the same one-second rule to pick the newest directory under the search folder.
     */
    private static File latestResultDir(long since) {
        return Arrays.stream(Enums.Dirs.AmazonFile.toPath("search").listFiles(File::isDirectory))
                .filter(file -> file.lastModified() >= since - 1000)
                .max(Comparator.comparingLong(File::lastModified)).orElseThrow();
    }
}
