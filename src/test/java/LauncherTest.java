/*
 * Drives the launcher end to end against a loopback HTTP file server that serves
 * target/test-release, with user.home pointing at a scratch directory. Each test starts from an
 * empty home and release directory, writes the release files it needs, then builds Launcher
 * instances on the Swing event thread. It polls the UI through waitFor until a button, label or
 * dialog reaches the expected state. The one server is shared by all tests, and every window is
 * disposed after each test so title lookups see only the current test's dialogs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the launcher against stubs/ReleaseServer on loopback; the JVM's user.home and launcher.*
 * settings come from the build (pom.xml).
 */
public class LauncherTest {

    /**
     * Every test deletes and recreates this directory, so the build has to point user.home at a
     * scratch location.
     */
    static final File HOME = new File(System.getProperty("user.home"));
    /**
     * Assertions look here for the installed client.jar, the stored version.json, the managed jre
     * and launcher-error.log.
     */
    static final File LAUNCHER_DIR = new File(HOME, ".ethereal/Launcher");
    /**
     * Cache archive entries are expected to land flat in this directory, whatever prefix they
     * carry in the zip.
     */
    static final File CACHE_DIR = new File(HOME, ".ethereal_live/cache/LIVE");
    /**
     * ReleaseServer maps a request path /x to RELEASE/x on every request, so writing a file here
     * publishes it without restarting the server.
     */
    static final File RELEASE = new File("target/test-release");
    /**
     * BASE has no trailing slash, so every path appended to it starts with a slash.
     */
    static final String BASE = "http://127.0.0.1:" + Integer.getInteger("release.port");
    /**
     * Path under RELEASE where runtime archives are written; the architecture segment is aarch64
     * only when os.arch says so, and x64 for any other value.
     */
    static final String RUNTIME_PATH = "v3/binary/latest/11/ga/linux/"
            + ("aarch64".equals(System.getProperty("os.arch")) ? "aarch64" : "x64")
            + "/jre/hotspot/normal/eclipse";

    /**
     * Started once before all tests and stopped once after them.
     */
    static HttpServer server;

    @BeforeClass
    public static void serve() throws IOException {
        server = ReleaseServer.start(Integer.getInteger("release.port"), RELEASE);
        // The one thing the stand-in does not do: redirect /redirect/X to /X.
        server.createContext("/redirect/", exchange -> {
            // Strips the /redirect prefix, so /redirect/file.bin answers 302 with Location
            // /file.bin on the same host; the -1 length sends no body.
            exchange.getResponseHeaders().set("Location",
                    exchange.getRequestURI().getPath().substring("/redirect".length()));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void emptyHomeAndRelease() {
        // Delete comes before mkdirs so both roots start empty, leaving no installed client,
        // settings or archives from an earlier test.
        delete(HOME);
        delete(RELEASE);
        HOME.mkdirs();
        RELEASE.mkdirs();
    }

    @After
    public void closeWindows() throws Exception {
        // Runs on the event thread and waits, so the next test starts with no showing frames or
        // dialogs that Frame.getFrames or dialog() could match.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    // ---- J1 + J2 ----

    @Test
    public void startInstallsCacheAndClientAndEnablesLaunch() throws Exception {
        byte[] client = "small client".getBytes(StandardCharsets.UTF_8);
        write(new File(RELEASE, "client.jar"), client);
        write(new File(RELEASE, "cache.zip"), zip("Cache/LIVE/main_file_cache.dat2", "dat2",
                "Cache/LIVE/main_file_cache.idx255", "idx"));
        // The descriptor is built after cache.zip is written, so its cache_hash matches the bytes
        // the server returns.
        String descriptor = descriptor(client, Files.readAllBytes(new File(RELEASE, "cache.zip").toPath()));

        // main creates and shows the launcher itself, so the test finds it among the showing
        // frames instead of holding a reference.
        Launcher.main(new String[0]);
        Launcher launcher = waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Launcher && f.isShowing()) return (Launcher) f;
            }
            return null;
        });
        // An enabled launch button is the sign that the update run finished; waitFor gives it 30
        // seconds.
        waitFor(() -> launcher.launchButton.isEnabled() ? true : null);

        assertEquals("LAUNCH", launcher.launchButton.getText());
        // The zip's Cache/LIVE/ prefix is gone: main_file_cache.dat2 sits directly in CACHE_DIR.
        assertEquals("dat2", read(new File(CACHE_DIR, "main_file_cache.dat2")));
        assertEquals("idx", read(new File(CACHE_DIR, "main_file_cache.idx255")));
        assertArrayEquals(client, Files.readAllBytes(new File(LAUNCHER_DIR, "client.jar").toPath()));
        // The stored descriptor must equal the served one exactly, including whitespace and the
        // trailing newline.
        assertEquals(descriptor, read(new File(LAUNCHER_DIR, "version.json")));
    }

    // ---- J3 + J10 ----

    @Test
    public void offlineUsesInstalledClientAndBadHashFailsTheUpdate() throws Exception {
        // RELEASE is empty here, so the descriptor request gets a 404 and the launcher has to fall
        // back to this installed client.
        write(new File(LAUNCHER_DIR, "client.jar"), "installed".getBytes(StandardCharsets.UTF_8));
        Launcher offline = started();
        waitFor(() -> offline.launchButton.isEnabled() ? true : null);
        assertEquals("LAUNCH", offline.launchButton.getText());
        assertEquals("Could not check for updates. Using installed client.", offline.statusLabel.getText());

        // The descriptor lists the SHA-256 of "genuine" while the served jar holds "tampered", so
        // hash verification must fail.
        write(new File(RELEASE, "client.jar"), "tampered".getBytes(StandardCharsets.UTF_8));
        write(new File(RELEASE, "version.json"), ("{\"version\": \"2\", \"client_hash\": \""
                + sha256("genuine".getBytes(StandardCharsets.UTF_8)) + "\"}").getBytes(StandardCharsets.UTF_8));
        Launcher failed = started();
        JDialog dialog = dialog("Update Failed", 60);
        assertTrue(text(dialog).contains("hash mismatch for client.jar"));
        assertEquals("UPDATE FAILED", failed.launchButton.getText());
        assertFalse(failed.launchButton.isEnabled());
        // The failed update leaves no client.jar behind, not even the one installed earlier.
        assertFalse(new File(LAUNCHER_DIR, "client.jar").exists());
        String log = read(new File(LAUNCHER_DIR, "launcher-error.log"));
        assertTrue(log.contains("runUpdates") && log.contains("hash mismatch"));
    }

    // ---- J4 ----

    @Test
    public void missingJavaIsDownloadedAndInstalledAsTheManagedRuntime() throws Exception {
        // Built without start, so ensureManagedJre is called directly on the test thread.
        Launcher launcher = onEdt(Launcher::new);
        File managedJava = new File(LAUNCHER_DIR, "jre/bin/java");
        byte[] java = Files.readAllBytes(new File("stubs/jre/bin/java").toPath());
        // One gzip tarball and one zip, each with a top-level jdk-11 folder; both forms must end
        // up as jre/bin/java.
        for (byte[] archive : new byte[][] { runtimeTarGz(), zip("jdk-11/bin/java", new String(java, StandardCharsets.UTF_8)) }) {
            // Removing jre first makes each archive install from scratch instead of reusing the
            // previous one.
            delete(new File(LAUNCHER_DIR, "jre"));
            write(new File(RELEASE, RUNTIME_PATH), archive);
            launcher.ensureManagedJre();
            assertTrue(managedJava.canExecute());
            // Once installed, the managed runtime is what the launcher picks to run the client.
            assertEquals(managedJava.getAbsoluteFile(), Launcher.resolveClientJavaExecutable());
        }
    }

    // ---- J5 ----

    @Test
    public void launchBeforeUpdatesOrWithCorruptClientShowsWhy() throws Exception {
        // start is never called, so the update run has not finished and a launch click must answer
        // with the Still Updating dialog.
        Launcher updating = onEdt(Launcher::new);
        // invokeLater leaves the test thread free to poll for the dialog even if the click handler
        // blocks the event thread while showing it.
        SwingUtilities.invokeLater(updating::onLaunchClicked);
        dialog("Still Updating", 10).dispose();

        byte[] corrupt = "not a jar".getBytes(StandardCharsets.UTF_8);
        write(new File(RELEASE, "client.jar"), corrupt);
        write(new File(RELEASE, RUNTIME_PATH), runtimeTarGz());
        // Without a cache argument the descriptor lists only the client; the corrupt jar's real
        // hash is used, so verification passes and the failure only shows when the client is run.
        descriptor(corrupt, null);
        Launcher launcher = started();
        waitFor(() -> launcher.launchButton.isEnabled() ? true : null);
        SwingUtilities.invokeLater(launcher.launchButton::doClick);
        JDialog dialog = dialog("Client Failed to Start", 30);
        String text = text(dialog);
        assertTrue(text, text.contains("exited immediately (exit code 1)"));
        // The dialog must show the full command: the managed java path, the heap options and -jar
        // client.jar.
        assertTrue(text, text.contains(new File(LAUNCHER_DIR, "jre/bin/java").getAbsolutePath()
                + " -Xms512m -Xmx2048m -jar client.jar"));
        // Closing the error dialog has to return the launcher to an enabled LAUNCH button.
        SwingUtilities.invokeAndWait(() -> button(dialog, "Close").doClick());
        waitFor(() -> launcher.launchButton.isEnabled() ? true : null);
        assertEquals("LAUNCH", launcher.launchButton.getText());
    }

    // ---- J6 ----

    @Test
    public void copyPutsTheErrorTextOnTheClipboard() throws Exception {
        Launcher launcher = onEdt(Launcher::new);
        SwingUtilities.invokeLater(() -> launcher.showLaunchError("Oops", "It broke.", new IOException("disk full")));
        JDialog dialog = dialog("Oops", 10);
        SwingUtilities.invokeAndWait(() -> button(dialog, "Copy").doClick());
        // Reading the system clipboard needs a display; the copied text must equal the dialog's
        // text area exactly.
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals(text(dialog), copied);
        // Expected layout: message, blank line, launcher version line, then cause and stack trace
        // further down.
        assertTrue(copied.startsWith("It broke.\n\nLauncher version: " + Launcher.LAUNCHER_VERSION));
        assertTrue(copied.contains("Cause: disk full") && copied.contains("Stack trace:\njava.io.IOException"));
    }

    // ---- J7 ----

    @Test
    public void savedSettingIsReadBackAtStart() throws Exception {
        // A fresh launcher starts with openOnStartup false; the second instance proves the
        // constructor reads back what saveSettings wrote.
        Launcher first = onEdt(Launcher::new);
        assertFalse(first.openOnStartup);
        first.openOnStartup = true;
        first.saveSettings();
        assertTrue(onEdt(Launcher::new).openOnStartup);
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void javaVersionsAreParsedAndOnly11To16Fit() {
        // Old 1.x version strings map to their second number (1.8.0_292 gives 8), newer ones to
        // their first (11.0.12 gives 11), and text with no version gives 0.
        assertEquals(8, Launcher.parseJavaMajorVersion("java version \"1.8.0_292\"\nJava(TM) SE"));
        assertEquals(11, Launcher.parseJavaMajorVersion("openjdk version \"11.0.12\" 2021-07-20"));
        assertEquals(16, Launcher.parseJavaMajorVersion("openjdk version \"16\" 2021-03-16"));
        assertEquals(0, Launcher.parseJavaMajorVersion("no version here"));
        // 11 through 16 inclusive are accepted; 10 and 17 sit just outside that range.
        assertFalse(Launcher.isCompatibleClientJava(10));
        assertTrue(Launcher.isCompatibleClientJava(11));
        assertTrue(Launcher.isCompatibleClientJava(16));
        assertFalse(Launcher.isCompatibleClientJava(17));
    }

    @Test
    public void descriptorValuesKeepTheirUrls() throws Exception {
        // Values containing colons and slashes, as in a URL with a port, must come back whole
        // rather than cut at a colon.
        Map<String, String> map = onEdt(Launcher::new).parseSimpleJson(
                "{\n  \"client_url\": \"http://127.0.0.1:8080/a/client.jar\",\n  \"cache_hash\": \"ab12\"\n}");
        assertEquals("http://127.0.0.1:8080/a/client.jar", map.get("client_url"));
        assertEquals("ab12", map.get("cache_hash"));
    }

    @Test
    public void cacheZipPrefixesAreStrippedAndParentEntriesSkipped() throws Exception {
        File zip = new File(RELEASE, "cache.zip");
        // Cache/LIVE/a, Cache/b, LIVE/c and d all land directly in CACHE_DIR, while ../escaped
        // would climb above it and must be skipped.
        write(zip, zip("Cache/LIVE/a", "1", "Cache/b", "2", "LIVE/c", "3", "d", "4", "../escaped", "5"));
        onEdt(Launcher::new).extractCacheZip(zip.getPath(), CACHE_DIR.getPath());
        assertEquals("1234", read(new File(CACHE_DIR, "a")) + read(new File(CACHE_DIR, "b"))
                + read(new File(CACHE_DIR, "c")) + read(new File(CACHE_DIR, "d")));
        // Exactly four entries: the prefixes create no subdirectories and nothing is written for
        // the skipped entry.
        assertEquals(4, CACHE_DIR.list().length);
        assertFalse(new File(CACHE_DIR.getParentFile(), "escaped").exists());
    }

    @Test
    public void runtimeArchivesAreReadByTheirFirstBytes() throws Exception {
        File src = new File(RELEASE, "src");
        // 1000 bytes is not a multiple of the 512-byte tar block, so the reader must skip 24
        // padding bytes to reach the next header.
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 7);
        write(new File(src, "top/data.bin"), data);
        new File(src, "top/empty").mkdirs();
        write(new File(src, "top/bin/run"), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        new File(src, "top/bin/run").setExecutable(true);
        // Relative link target data.bin, which would resolve next to the link if it were created.
        Files.createSymbolicLink(new File(src, "top/link").toPath(), new File("data.bin").toPath());
        File tgz = new File(RELEASE, "a.tar.gz");
        // The 1000-byte file is padded to 1024 bytes before the entries that follow it.
        run("tar", "-czf", tgz.getPath(), "-C", src.getPath(), "top/data.bin", "top/empty", "top/link", "top/bin/run");

        File out = new File(RELEASE, "out");
        Launcher launcher = onEdt(Launcher::new);
        launcher.extractJreArchive(tgz.getPath(), out.getPath());
        assertArrayEquals(data, Files.readAllBytes(new File(out, "top/data.bin").toPath()));
        assertTrue(new File(out, "top/empty").isDirectory());
        // exists follows links, so this passes only if no link resolving to data.bin was written.
        assertFalse(new File(out, "top/link").exists());
        // The executable bit recorded in the tar entry has to survive extraction.
        assertTrue(new File(out, "top/bin/run").canExecute());

        File neither = new File(RELEASE, "neither");
        write(neither, "plain text".getBytes(StandardCharsets.UTF_8));
        // Plain text starts with neither the zip nor the gzip signature, so extraction must throw
        // instead of guessing.
        try {
            launcher.extractJreArchive(neither.getPath(), out.getPath());
            fail("a plain file was taken for an archive");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("not zip or gzip"));
        }
    }

    @Test
    public void onlyNetworkFailuresAreTransient() {
        // Socket errors count as transient, while an HTTP status error such as 404 does not.
        assertTrue(Launcher.isTransient(new SocketException("Connection reset")));
        assertFalse(Launcher.isTransient(new IOException("HTTP 404 downloading http://127.0.0.1/x")));
    }

    @Test
    public void partFilesResumeOn206AndRestartOn200() throws Exception {
        // Twenty bytes; with a 5-byte .part the server gets bytes=5-, answers 206 with 15 bytes,
        // and the launcher appends them.
        byte[] whole = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
        write(new File(RELEASE, "file.bin"), whole);
        Launcher launcher = onEdt(Launcher::new);
        File dest = new File(LAUNCHER_DIR, "file.bin");
        File part = new File(dest.getPath() + ".part");

        // The server sends bytes 5- only, after the 5 bytes already on disk.
        write(part, "XXXXX".getBytes(StandardCharsets.UTF_8));
        launcher.downloadFile(BASE + "/file.bin", dest.getPath(), "test", 0, 100);
        // The kept XXXXX shows the launcher appends to the part file without rechecking the bytes
        // already on disk.
        assertEquals("XXXXX56789abcdefghij", read(dest));
        assertFalse(part.exists());

        // A .part as long as the file gets the whole file with a 200.
        write(part, "YYYYYYYYYYYYYYYYYYYYYYYY".getBytes(StandardCharsets.UTF_8));
        // A 24-byte .part makes the range start past the 20-byte file, so the server replies 200
        // with everything and the launcher must drop the old part bytes.
        launcher.downloadFile(BASE + "/file.bin", dest.getPath(), "test", 0, 100);
        assertArrayEquals(whole, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void redirectsAreFollowedForDownloadsButNotForTheDescriptor() throws Exception {
        write(new File(RELEASE, "file.bin"), "moved".getBytes(StandardCharsets.UTF_8));
        Launcher launcher = onEdt(Launcher::new);
        File dest = new File(LAUNCHER_DIR, "file.bin");
        // downloadFile follows the 302 from /redirect/file.bin to /file.bin.
        launcher.downloadFile(BASE + "/redirect/file.bin", dest.getPath(), "test", 0, 100);
        assertEquals("moved", read(dest));
        try {
            // fetchRemoteFile does not follow the redirect and reports the 302 as an IOException.
            launcher.fetchRemoteFile(BASE + "/redirect/file.bin");
            fail("the descriptor fetch followed a redirect");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("HTTP 302"));
        }
    }

    @Test
    public void assetHostComesFirstAndA404MovesToTheNextMirror() throws Exception {
        byte[] content = "mirrored".getBytes(StandardCharsets.UTF_8);
        write(new File(RELEASE, "mirror/asset.bin"), content);
        Launcher launcher = onEdt(Launcher::new);
        // Expected order: BASE plus the file name first, then the given URL trimmed of its leading
        // space, then the fallback.
        assertEquals(Arrays.asList(BASE + "/asset.bin", BASE + "/mirror/asset.bin", "http://fallback/asset.bin"),
                launcher.assetDownloadUrls(" " + BASE + "/mirror/asset.bin", "http://fallback/asset.bin", "asset.bin"));
        // When the given URL equals the first candidate and the fallback is empty, only one URL
        // remains.
        assertEquals(Arrays.asList(BASE + "/asset.bin"), launcher.assetDownloadUrls(BASE + "/asset.bin", "", "asset.bin"));

        File dest = new File(LAUNCHER_DIR, "asset.bin");
        // The first candidate 404s because the file exists only under mirror/, so the download
        // must move on to the mirror URL and still pass the hash check.
        launcher.downloadVerifiedFromMirrors(launcher.assetDownloadUrls(BASE + "/mirror/asset.bin", null, "asset.bin"),
                dest.getPath(), sha256(content), "test", 0, 100);
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
    }

    // ---- helpers ----

    private static Launcher started() throws Exception {
        // start runs on the event thread and returns; the tests then learn what it did only by
        // polling later UI state.
        Launcher launcher = onEdt(Launcher::new);
        SwingUtilities.invokeAndWait(launcher::start);
        return launcher;
    }

    /**
     * Passing null for cache leaves out both cache_url and cache_hash. The exact text is returned
     * so tests can compare the stored copy byte for byte.
     */
    private static String descriptor(byte[] client, byte[] cache) throws Exception {
        String json = "{\n  \"version\": \"1\",\n  \"client_url\": \"" + BASE + "/client.jar\",\n  \"client_hash\": \""
                + sha256(client) + "\"" + (cache == null ? "" : ",\n  \"cache_url\": \"" + BASE
                + "/cache.zip\",\n  \"cache_hash\": \"" + sha256(cache) + "\"") + "\n}\n";
        write(new File(RELEASE, "version.json"), json.getBytes(StandardCharsets.UTF_8));
        return json;
    }

    private static byte[] runtimeTarGz() throws Exception {
        File tgz = new File(RELEASE, "runtime.tar.gz");
        // --transform renames the top folder from jre to jdk-11, matching the layout of the zip
        // variant.
        run("tar", "-czf", tgz.getPath(), "-C", "stubs", "--transform", "s,^jre,jdk-11,", "jre");
        return Files.readAllBytes(tgz.toPath());
    }

    /** Names and texts in turn. */
    private static byte[] zip(String... entries) throws IOException {
        // Arguments come in name and text pairs, so zip("a", "1", "b", "2") makes two entries; an
        // odd count throws ArrayIndexOutOfBoundsException.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The mask turns negative bytes into 0 to 255, so -1 prints as ff and every byte gives two
        // lowercase hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows tar's output in the build log, and any nonzero exit code fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static void write(File file, byte[] data) throws IOException {
        // getParentFile is null for a bare file name; every caller passes a path with a parent
        // directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void delete(File file) {
        // A symbolic link is deleted itself without listing its target, so clearing home never
        // walks through a link into other directories; listFiles is null for plain or missing
        // files.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * Runs the task on the event thread and hands back its result. Checked exceptions are wrapped
     * so invokeAndWait rethrows them, wrapped again in InvocationTargetException. Calling this
     * from the event thread itself makes invokeAndWait throw an Error.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    private static <T> T waitFor(Callable<T> found) throws Exception {
        return waitFor(found, 30);
    }

    private static <T> T waitFor(Callable<T> found, int seconds) throws Exception {
        // Checks every 50 ms, reading Swing state on the event thread; a null result means not
        // yet, so a condition must return any non-null value to stop the wait.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(found);
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("not seen within " + seconds + " s");
    }

    private static JDialog dialog(String title, int seconds) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only a showing JDialog whose title matches exactly counts; disposed dialogs from
                // earlier attempts are ignored.
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
            }
            return null;
        }, seconds);
    }

    private static String text(Container dialog) {
        return find(dialog, JTextArea.class, null).getText();
    }

    private static AbstractButton button(Container dialog, String label) {
        return find(dialog, AbstractButton.class, label);
    }

    /**
     * Searches depth first and returns the first match. With a null label the first component of
     * the type wins; a label is only compared after casting to AbstractButton, so it suits button
     * searches only.
     */
    private static <T extends Component> T find(Container parent, Class<T> type, String label) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (label == null || label.equals(((AbstractButton) c).getText()))) return type.cast(c);
            if (c instanceof Container) {
                T inner = find((Container) c, type, label);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
