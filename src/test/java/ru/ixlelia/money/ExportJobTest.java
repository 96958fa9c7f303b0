/*
 * Starts stubs/ExportServer.java in its own Java process on a free local port, then points the
 * MIDlet at it through the money.export.url system property. The server is given a mailbox folder
 * where each CSV it receives lands as a file named after the e-mail address, and the tests read
 * that file back. One test checks a full export of a book, the other an export the server refuses.
 */
package ru.ixlelia.money;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 15: a book's CSV posted to the export server, here the stand-in in stubs/. */
public class ExportJobTest extends MidletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process server;
    private File mailbox;

    @Before
    public void startExportServer() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        mailbox = folder.newFolder("mailbox");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The running JVM's own java launcher runs the source file directly, and inheritIO sends
        // the server's output to the test's console.
        server = new ProcessBuilder(java, "stubs/ExportServer.java", String.valueOf(port), mailbox.getPath())
                .inheritIO().start();
        System.setProperty("money.export.url", "http://127.0.0.1:" + port + "/money/export2.php");
        // Tries to connect up to 300 times at 100 ms, about 30 seconds. If the server never
        // answers, setup returns anyway and the export below fails.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                sleep(100);
            }
        }
    }

    @After
    public void stopExportServer() {
        server.destroy();
        // Clears the property so that it doesn't leak into other tests run in the same JVM.
        System.clearProperty("money.export.url");
    }

    private static void export(String email) {
        press("Export");
        ((TextField) ((Form) screen("Export")).get(0)).setString(email);
        press("OK");
    }

    @Test
    public void exportPostsTheEntriesNotDoneAndShowsTheReply() throws Exception {
        newBook("Home");
        addEntry(day(2026, 3, 2, 9, 5), "-100", "Lost", null);
        press("Mark done");
        alert();
        addEntry(day(2026, 3, 2, 10, 0), "-12.50", "Lunch", "Cafe");
        addEntry(day(2026, 3, 4, 18, 30), "+3", "Refund", null);
        press("Close book");
        screen("Books");
        export("me@home.example");
        // Only the two entries not marked done are sent.
        assertEquals("Info: Sent 2 entries to me@home.example", alert());
        screen("Books");
        String[] csv = new String(Files.readAllBytes(new File(mailbox, "me@home.example").toPath()),
                StandardCharsets.UTF_8).split("\n");
        // Fields are quoted and separated by semicolons. An empty payee leaves the last field
        // empty and unquoted, as in the second expected row.
        assertEquals("\"Date\";\"Amount\";\"Note\";\"Payee\"", csv[0]);
        String[] rows = {csv[1], csv[2]};
        assertArrayEquals(new String[] {"\"2026/03/02 10:00:00\";\"-12.50\";\"Lunch\";\"Cafe\"",
                "\"2026/03/04 18:30:00\";\"+3.00\";\"Refund\";"}, sorted(rows));
        // Exactly the header plus two rows, with nothing after them.
        assertEquals(3, csv.length);
    }

    @Test
    public void aRefusedExportShowsAnError() {
        newBook("Home");
        press("Close book");
        screen("Books");
        export("");
        String error = alert();
        // The server answers an empty address with status 400, which shows as an error alert, and
        // nothing reaches the mailbox.
        assertTrue(error, error.startsWith("Error: ") && error.contains("400"));
        screen("Books");
        assertEquals(0, mailbox.list().length);
    }
}
