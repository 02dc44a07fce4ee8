/*
 * Shows an undecorated Swing launcher window with news cards, keeps the game files current and
 * starts the game client in a separate Java process. start opens the window and runs runUpdates on
 * a worker thread, which reads a remote version descriptor, downloads cache.zip and client.jar
 * when their SHA-256 hashes change or the local copies are missing, and hands the outcome to
 * finishUpdates on the EDT. The ready, busyLaunch, updateFailed and lastUpdateErr flags, guarded
 * by stateLock, decide what a LAUNCH click does. Launching finds a Java 11–16 runtime or downloads
 * one, starts client.jar, and exits the launcher once the client outlives a short grace period.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * One frame holds both the UI and all the update, download, extraction and launch logic. Downloads
 * and launches run on named worker threads, which send UI changes back through updateStatus,
 * finishUpdates and showLaunchError instead of touching widgets directly.
 */
public class Launcher extends JFrame {

    /**
     * Sent in the User-Agent header of every request made through openGet, and appended to every
     * error dialog text.
     */
    public static final String LAUNCHER_VERSION = "1.0.12";

    /**
     * Sets how long launchGame waits on the client process. An exit within 3000 ms is reported as
     * a failed start, while a process still alive after that makes the launcher exit.
     */
    private static final long CLIENT_STARTUP_GRACE_MS = 3000L;

    /**
     * Guards ready, busyLaunch, updateFailed and lastUpdateErr so that onLaunchClicked reads the
     * four as one consistent snapshot. finishUpdates and the launch worker's completion handler
     * write them under this lock.
     */
    private final Object stateLock = new Object();

    // -------------------------------------------------------------------------
    // CONFIG — release hosts
    //
    // version.json format (cache_hash is optional — cache.zip is not re-downloaded
    // when this stays the same as local version.json):
    //   {
    //     "version": "...",
    //     "client_url": "https://.../client.jar",
    //     "client_hash": "<sha256 of client.jar>",
    //     "cache_url": "https://.../cache.zip",
    //     "cache_hash": "<sha256 of cache.zip>",
    //     "client_url_fallback": "https://.../client.jar",
    //     "cache_url_fallback": "https://.../cache.zip"
    //   }
    //
    // The updater always tries PRODUCTION_ASSET_BASE_URL/<file> first.
    // -------------------------------------------------------------------------
    private static final String REMOTE_VERSION_URL =
            System.getProperty("launcher.versionUrl", "https://raw.githubusercontent.com/example-org/releases/main/version.json");

    /** Primary production download host — tried before any URL in version.json. */
    private static final String PRODUCTION_ASSET_BASE_URL = System.getProperty("launcher.assetBaseUrl", "https://game-portal.example/downloads");

    /**
     * Only LAUNCHER_DIR, built below, is derived from this folder in this class.
     */
    private static final String APP_DIR           = System.getProperty("user.home") + File.separator + ".ethereal";
	private static final String LAUNCHER_DIR      = APP_DIR + File.separator + "Launcher";
    /**
     * The game cache lives in a separate tree under the home folder, and cache.zip is unpacked
     * straight into this LIVE folder after normalizeZipEntryName strips the archive prefixes.
     */
    private static final String CACHE_DIR         = System.getProperty("user.home") + File.separator + ".ethereal_live"
            + File.separator + "cache" + File.separator + "LIVE";
    /**
     * isCacheInstalled treats a main_file_cache.dat2 under 50,000,000 bytes as missing. That
     * forces a cache download even when the stored cache_hash already matches the remote one.
     */
    private static final long   MIN_CACHE_DAT2_BYTES = 50_000_000L;

    /**
     * Holds a raw copy of the last remote descriptor that was fully applied. Its cache_hash and
     * client_hash are compared with the remote values on the next run.
     */
    private static final String LOCAL_VERSION_FILE = LAUNCHER_DIR + File.separator + "version.json";
    private static final String CLIENT_JAR        = LAUNCHER_DIR + File.separator + "client.jar";
    private static final String SETTINGS_FILE     = LAUNCHER_DIR + File.separator + "launcher_settings.json";
    /**
     * ensureManagedJre installs a downloaded runtime here. resolveClientJavaExecutable checks it
     * after any bundled runtime and before JAVA_HOME and PATH.
     */
    private static final String MANAGED_JRE_DIR   = LAUNCHER_DIR + File.separator + "jre";
    /**
     * logFatal appends timestamped stack traces to this file and never truncates it.
     */
    private static final String ERROR_LOG         = LAUNCHER_DIR + File.separator + "launcher-error.log";

    // Client requires Java 11–16. Bundled JRE preferred.
    private static final int MIN_CLIENT_JAVA_VERSION = 11;
    /**
     * isCompatibleClientJava accepts majors 11 through 16 inclusive. The 0 that
     * getJavaMajorVersion returns when it cannot read a version never passes.
     */
    private static final int MAX_CLIENT_JAVA_VERSION = 16;
    /**
     * This is the feature version requested from the runtime download API. It has to stay inside
     * the min–max range above, or the check after installation in ensureManagedJre rejects the
     * runtime it just installed.
     */
    private static final int MANAGED_JRE_FEATURE_VERSION = 11;
    /**
     * Counts attempts per URL in downloadFileVerified. downloadVerifiedFromMirrors repeats those
     * attempts for each mirror, so three mirrors allow up to 15 downloads.
     */
    private static final int DOWNLOAD_MAX_ATTEMPTS = 5;

    // Theme: Cyber-Dark
    private static final Color COLOR_BG_OVERLAY   = new Color(10, 15, 20, 220);
    private static final Color COLOR_ACCENT       = new Color(60, 130, 180);
    private static final Color COLOR_ACCENT_HOVER = new Color(90, 160, 210);
    private static final Color COLOR_ACCENT_DARK  = new Color(30, 80, 120);
    private static final Color COLOR_BTN_BG       = new Color(25, 35, 45, 200);
    private static final Color COLOR_BTN_HOVER    = new Color(45, 60, 75, 200);
    private static final Color COLOR_TEXT_PRIMARY = Color.WHITE;
    private static final Color COLOR_TEXT_SECONDARY = new Color(192, 192, 192);

    private JProgressBar progressBar;
    JLabel statusLabel;
    JButton launchButton;
    private boolean ready;            // true only when updates finished (or offline fallback)
    private boolean busyLaunch;       // double-click guard for LAUNCH
    private boolean updateFailed;     // true when startup update could not finish
    /**
     * Holds the text of the last update failure, so a later LAUNCH click can show it again in the
     * Update Failed dialog.
     */
    private String lastUpdateErr = "";
    /**
     * Mirrors the openOnStartup key of the settings file. loadSettings fills it in the constructor
     * before the settings dialog can display it.
     */
    boolean openOnStartup;

    /**
     * Null when bg.png cannot be loaded. The backdrop painters then fall back to a solid dark
     * fill.
     */
    private Image bgImage;
    /**
     * Non-null only while the LAUNCHING animation runs. stopLaunchDots stops the timer and clears
     * this field.
     */
    private Timer launchDotsTimer;
    private int launchDots;

    /**
     * Offset of the cursor inside the title bar at the moment of the press. Dragging subtracts it
     * so the grab point stays under the cursor.
     */
    private int mouseX, mouseY;

    /**
     * Builds the whole window on the calling thread, which main arranges to be the EDT. Nothing is
     * checked or downloaded until start is called.
     */
    public Launcher() {
        setTitle("Ethereal Launcher");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Without a native title bar, buildTitleBar supplies dragging, minimize, settings and
        // close.
        setUndecorated(true);
        setSize(1000, 650);
        setMinimumSize(new Dimension(800, 500));
        setLocationRelativeTo(null);

        // Load settings first so checkboxes reflect prior values
        loadSettings();

        // Load Resources
        try {
            URL iconUrl = getClass().getResource("/icon.png");
            // A missing icon resource leaves the platform's default window icon.
            if (iconUrl != null) setIconImage(new ImageIcon(iconUrl).getImage());
        } catch (Exception ignored) {}

        try {
            // When the resource is missing, getResource gives null and the ImageIcon constructor
            // throws. The catch then leaves bgImage null, which selects the solid-colour fallback.
            bgImage = new ImageIcon(getClass().getResource("/bg.png")).getImage();
        } catch (Exception e) {
            System.out.println("No background image found, using solid color.");
        }

        // Root panel. paintComponent lays down the stretched background and the dark overlay
        // before any children draw. paint adds a 1-pixel frame after the children, so the border
        // stays visible above them.
        JPanel c = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Background (stretch to fill entire window)
                if (bgImage != null) {
                    g2.drawImage(bgImage, 0, 0, getWidth(), getHeight(), this);
                } else {
                    g2.setColor(new Color(15, 15, 20));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }

                // Dark Overlay for readability
                g2.setColor(COLOR_BG_OVERLAY);
                g2.fillRect(0, 0, getWidth(), getHeight());
                
                g2.dispose();
            }
            
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                // Draw thin border around the window
                g.setColor(new Color(45, 60, 80));
                g.drawRect(0, 0, getWidth()-1, getHeight()-1);
            }
        };

        // Both panels are built before they are added so the bottom bar can be reordered in
        // z-order once all three regions are in place.
        JPanel center = buildCenterPanel();
        JPanel bottom = buildBottomBar();
        c.add(bottom, BorderLayout.SOUTH);
        c.add(center, BorderLayout.CENTER);
        c.add(buildTitleBar(), BorderLayout.NORTH);
        // Bottom bar sits above the scroll panel (opaque strip over grid).
        c.setComponentZOrder(bottom, 0);
        add(c);
    }

    /**
     * The title bar records the grab offset on press and moves the whole frame on drag. Bar
     * coordinates equal frame coordinates here because the bar sits at the frame's top-left
     * corner.
     */
    private JPanel buildTitleBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);
        // Only the 40-pixel height matters. BorderLayout.NORTH stretches the width to the panel
        // anyway.
        bar.setPreferredSize(new Dimension(getWidth(), 40));
        
        bar.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { mouseX = e.getX(); mouseY = e.getY(); }
        });
        bar.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Example: a grab at (100, 12) followed by a drag to screen point (600, 300) moves
                // the frame to (500, 288).
                setLocation(e.getXOnScreen() - mouseX, e.getYOnScreen() - mouseY);
            }
        });

        JLabel title = new JLabel("  ETHEREAL");
        title.setForeground(COLOR_TEXT_PRIMARY);
        title.setFont(new Font("Arial", Font.BOLD, 18));
        bar.add(title, BorderLayout.WEST);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        controls.setOpaque(false);
        
        // Settings icon (three horizontal lines)
        JButton settings = createWindowButton("SETTINGS");
        settings.addActionListener(e -> showSettingsDialog());

        JButton min = createWindowButton("MINIMIZE");
        min.addActionListener(e -> setState(ICONIFIED));
        
        JButton close = createWindowButton("CLOSE");
        // Ends the JVM at once. An update still running on the worker thread is abandoned, and any
        // leftover .part file is resumed by a later download.
        close.addActionListener(e -> System.exit(0));

        controls.add(settings);
        controls.add(min);
        controls.add(close);
        bar.add(controls, BorderLayout.EAST);
        return bar;
    }

    /**
     * Builds an icon-only button whose glyph is drawn from the type string. An unknown type draws
     * no glyph but still gets the Close tooltip.
     */
    private JButton createWindowButton(String type) {
        JButton b = new JButton() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                boolean hover = getModel().isRollover();
                if (hover) {
                    // On hover, Close turns solid red while the other buttons get a faint white
                    // wash.
                    g2.setColor(type.equals("CLOSE") ? new Color(232, 17, 35) : new Color(255, 255, 255, 30));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
                g2.setColor(hover && type.equals("CLOSE") ? Color.WHITE : COLOR_TEXT_SECONDARY);
                g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Glyphs are centred on the button. For the 46x40 size set below, cx is 23 and cy
                // is 20, so the close cross spans x 18..28 and y 15..25.
                int cx = getWidth() / 2, cy = getHeight() / 2;
                if (type.equals("CLOSE")) {
                    int s = 5;
                    g2.drawLine(cx - s, cy - s, cx + s, cy + s);
                    g2.drawLine(cx + s, cy - s, cx - s, cy + s);
                } else if (type.equals("MINIMIZE")) {
                    int s = 7;
                    g2.drawLine(cx - s, cy + 1, cx + s, cy + 1);
                } else if (type.equals("SETTINGS")) {
                    int s = 7, gap = 4;
                    g2.drawLine(cx - s, cy - gap, cx + s, cy - gap);
                    g2.drawLine(cx - s, cy,       cx + s, cy);
                    g2.drawLine(cx - s, cy + gap, cx + s, cy + gap);
                }
                g2.dispose();
            }
        };
        // The 40-pixel height matches the title bar, so the hover fill covers the bar's full
        // height.
        b.setPreferredSize(new Dimension(46, 40));
        b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false);
        b.setCursor(new Cursor(Cursor.HAND_CURSOR));
        if ("SETTINGS".equals(type)) b.setToolTipText("Settings");
        else if ("MINIMIZE".equals(type)) b.setToolTipText("Minimize");
        else b.setToolTipText("Close");
        return b;
    }

    /**
     * Centre area: a row of link buttons above a scrollable two-column grid of news cards. The
     * panel and the viewport paint the shared backdrop through paintBackdrop, so scrolled content
     * sits on a background that lines up with the frame.
     */
    private JPanel buildCenterPanel() {
        JPanel center = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                paintBackdrop(this, g);
            }
        };
        center.setOpaque(true); // Use same logic as wrapper for seamless bg
        // Insets of 20 pixels at the top and 40 pixels at the sides keep the grid off the window
        // edges. There is no bottom inset, so the grid runs down to the bottom bar.
        center.setBorder(new EmptyBorder(20, 40, 0, 40));

        // Nav Bar (seamless background)
        JPanel nav = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        nav.setOpaque(false);
        nav.add(createNavButton("Vote", "https://game-site.example/vote"));
        nav.add(createNavButton("Store", "https://game-site.example/store"));
        nav.add(createNavButton("Website", "https://game-portal.example"));
        center.add(nav, BorderLayout.NORTH);

        // News Grid
        JPanel grid = new JPanel(new GridLayout(0, 2, 20, 20));
        grid.setOpaque(false);
        grid.add(createNewsCard("Game Update #9 - Solstice", "4 June 2026", "https://game-site.example", "/temp/new_1.png"));
        grid.add(createNewsCard("Game Update #8 - Raid of Kings", "3 June 2026", "https://game-site.example", "/temp/new_2.png"));
        grid.add(createNewsCard("Summer Sweep-Up 2026", "2 June 2026", "https://game-site.example", "/temp/new_3.png"));
        grid.add(createNewsCard("New Regional Worlds", "29 May 2026", "https://game-site.example", "/temp/new_4.png"));
        grid.add(createNewsCard("Dragonwilds Expansion", "15 May 2026", "https://game-site.example", "/temp/new_5.png"));
        grid.add(createNewsCard("Spring Event 2026", "1 April 2026", "https://game-site.example", "/temp/new_6.png"));
        grid.add(createNewsCard("Combat Rebalance", "15 March 2026", "https://game-site.example", "/temp/new_7.png"));
        grid.add(createNewsCard("Slayer Expansion", "1 March 2026", "https://game-site.example", "/temp/new_8.png"));
        grid.add(createNewsCard("New Year Event", "1 January 2026", "https://game-site.example", "/temp/new_9.png"));

        JPanel gridContainer = new JPanel(new BorderLayout());
        gridContainer.setOpaque(false);
        // Putting the grid at NORTH keeps it at its preferred height, so the cards are not
        // stretched to fill the viewport when few rows are present.
        gridContainer.add(grid, BorderLayout.NORTH);

        // ScrollPane that clips its painting to its own bounds
        JScrollPane scroll = new JScrollPane(gridContainer) {
            @Override
            public void paint(Graphics g) {
                // The copy of the graphics is limited to the pane's own bounds, so nothing painted
                // here spills over the bottom bar. Disposing the copy leaves the caller's graphics
                // unchanged.
                Graphics2D g2 = (Graphics2D) g.create(0, 0, getWidth(), getHeight());
                g2.clipRect(0, 0, getWidth(), getHeight());
                super.paint(g2);
                g2.dispose();
            }
        };
        scroll.setOpaque(false);
        scroll.setBorder(null);

        // Viewport paints the shared window backdrop itself and repaints fully on scroll
        // (SIMPLE_SCROLL_MODE), so the background stays aligned with the frame.
        JViewport vp = new JViewport() {
            @Override
            protected void paintComponent(Graphics g) {
                paintBackdrop(this, g);
            }
            @Override
            public void paint(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create(0, 0, getWidth(), getHeight());
                g2.clipRect(0, 0, getWidth(), getHeight());
                super.paint(g2);
                g2.dispose();
            }
        };
        // Being opaque stops Swing from painting whatever lies behind the viewport first. The
        // backdrop the viewport paints itself fills that area.
        vp.setOpaque(true);
        vp.setView(gridContainer);
        vp.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scroll.setViewport(vp);
        
        // Hide scrollbars but keep wheel scrolling
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
        scroll.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
        // Scrolling moves 16 pixels per scroll unit instead of the default, which is much smaller.
        scroll.getVerticalScrollBar().setUnitIncrement(16); 
        
        // Wrapper adds top spacing above the scroll area
        JPanel headerWrapper = new JPanel(new BorderLayout());
        headerWrapper.setOpaque(false);
        headerWrapper.setBorder(new EmptyBorder(30, 0, 0, 0));

        // The actual viewport (using seamless backdrop).
        headerWrapper.add(scroll, BorderLayout.CENTER);
        center.add(headerWrapper, BorderLayout.CENTER);

        return center;
    }

    /**
     * Paints the frame's stretched background image, shifted so the slice under component c lines
     * up with the root panel's copy, then adds the same overlay. Example: with c at (40, 90)
     * inside the window, the image is drawn at (-40, -90) at full window size.
     */
    private void paintBackdrop(Component c, Graphics g) {
        if (bgImage != null) {
            Container root = c.getParent();
            // Walks up to the enclosing Window so the image is scaled to the whole frame, exactly
            // as the root panel stretches it. If no window is found, nothing but the overlay is
            // drawn.
            while (root != null && !(root instanceof Window)) {
                root = root.getParent();
            }
            if (root != null) {
                Point p = SwingUtilities.convertPoint(c, 0, 0, root);
                g.drawImage(bgImage, -p.x, -p.y, root.getWidth(), root.getHeight(), c);
            }
        } else {
            g.setColor(new Color(15, 15, 20));
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
        g.setColor(COLOR_BG_OVERLAY);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
    }

    /**
     * Text button with a rounded fill and outline drawn before super.paintComponent paints the
     * label. Content-area filling is turned off so the look-and-feel does not paint over that
     * fill.
     */
    private JButton createNavButton(String text, String url) {
        JButton b = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getModel().isRollover() ? COLOR_BTN_HOVER : COLOR_BTN_BG);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                g2.setColor(new Color(60, 80, 100));
                g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 10, 10);
                super.paintComponent(g);
                g2.dispose();
            }
        };
        b.setForeground(COLOR_TEXT_PRIMARY);
        b.setFont(new Font("Arial", Font.BOLD, 14));
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setPreferredSize(new Dimension(120, 40));
        b.setCursor(new Cursor(Cursor.HAND_CURSOR));
        b.addActionListener(e -> openUrl(url));
        return b;
    }

    /**
     * Builds a clickable card showing a cover-cropped image, or a flat accent fill when the image
     * resource is missing, with a darker footer holding the title and date. Clicking anywhere on
     * the card opens url.
     */
    private JPanel createNewsCard(String title, String date, String url, String imgPath) {
        Image cardImage = null;
        try {
            URL imgUrl = getClass().getResource(imgPath);
            if (imgUrl != null) {
                cardImage = new ImageIcon(imgUrl).getImage();
            }
        } catch (Exception e) {
            System.out.println("Could not load card image: " + imgPath);
        }
        // An effectively final copy is needed so the anonymous panel below can read the image.
        final Image finalCardImage = cardImage;

        JPanel card = new JPanel(new BorderLayout()) {
            // Set by the mouse listener and read by paintComponent. Each change triggers a
            // repaint, so hover colours follow the cursor.
            private boolean hovered = false;
            
            {
                addMouseListener(new MouseAdapter() {
                    @Override public void mouseEntered(MouseEvent e) { hovered = true; setCursor(new Cursor(Cursor.HAND_CURSOR)); repaint(); }
                    @Override public void mouseExited(MouseEvent e) { hovered = false; setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); repaint(); }
                    @Override public void mouseClicked(MouseEvent e) { openUrl(url); }
                });
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                // 1. Background
                g2.setColor(hovered ? new Color(30, 45, 60, 230) : new Color(20, 30, 45, 180));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);

                // Must match footerContainer's 65-pixel preferred height so the dark strip sits
                // exactly behind the title and date labels.
                int footerHeight = 65; // Footer area holding title and date

                // 2. Draw Image with rounded clip (cropped to cover)
                g2.setClip(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
                
                if (finalCardImage != null) {
                    int iw = finalCardImage.getWidth(this);
                    int ih = finalCardImage.getHeight(this);
                    // Sizes of -1, reported while an image is not yet loaded, skip the drawing
                    // instead of producing a zero or negative scale.
                    if (iw > 0 && ih > 0) {
                        // Cover mode: scale so image covers the whole card
                        double scale = Math.max((double)getWidth() / iw, (double)getHeight() / ih);
                        int dw = (int)(iw * scale);
                        int dh = (int)(ih * scale);
                        
                        g2.drawImage(finalCardImage, (getWidth() - dw) / 2, (getHeight() - dh) / 2, dw, dh, this);
                    }
                } else {
                    g2.setColor(COLOR_ACCENT_DARK);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }

                // 3. Draw Footer Area (Darker Background)
                g2.setColor(hovered ? new Color(25, 38, 52, 240) : new Color(15, 22, 35, 230));
                g2.fillRect(0, getHeight() - footerHeight, getWidth(), footerHeight);

                // 4. Hover Effect (Subtle Lightening of upper area)
                if (hovered) {
                    g2.setColor(new Color(255, 255, 255, 15));
                    g2.fillRect(0, 0, getWidth(), getHeight() - footerHeight);
                }

                // 5. Border
                g2.setClip(null); 
                g2.setColor(new Color(50, 70, 100));
                g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 10, 10);
                g2.dispose();
            }
        };
        card.setOpaque(false);
        card.setPreferredSize(new Dimension(200, 250));
        
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        content.setBorder(new EmptyBorder(8, 12, 8, 12));
        
        JLabel t = new JLabel(title);
        t.setForeground(COLOR_TEXT_PRIMARY);
        t.setFont(new Font("Arial", Font.BOLD, 13));
        t.setAlignmentX(LEFT_ALIGNMENT);
        // The 18-pixel maximum height stops BoxLayout from stretching the title label vertically.
        t.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
        
        JLabel d = new JLabel(date);
        d.setForeground(COLOR_TEXT_SECONDARY);
        d.setFont(new Font("Arial", Font.PLAIN, 11));
        d.setAlignmentX(LEFT_ALIGNMENT);
        
        // Glue above and below the labels centres the title and date vertically inside the footer.
        content.add(Box.createVerticalGlue());
        content.add(t);
        content.add(Box.createVerticalStrut(4));
        content.add(d);
        content.add(Box.createVerticalGlue());
        
        JPanel footerContainer = new JPanel(new BorderLayout());
        footerContainer.setOpaque(false);
        // A width of 0 is harmless because BorderLayout.SOUTH stretches the width. The 65-pixel
        // height is what matches footerHeight in paintComponent.
        footerContainer.setPreferredSize(new Dimension(0, 65));
        footerContainer.add(content, BorderLayout.CENTER);
        
        card.add(footerContainer, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Bottom strip holding the status label, progress bar and launch button. It also assigns the
     * statusLabel, progressBar and launchButton fields that updateStatus, finishUpdates and the
     * launch code write to, so it must run before start.
     */
    private JPanel buildBottomBar() {
        JPanel bottom = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                if (bgImage != null) {
                    Container root = getTopLevelAncestor();
                    if (root != null) {
                        Point p = SwingUtilities.convertPoint(this, 0, 0, root);
                        g.drawImage(bgImage, -p.x, -p.y, root.getWidth(), root.getHeight(), this);
                    }
                }
                // This fill covers the entire bar after the image is drawn, so the bar always
                // appears as a solid dark strip.
                g.setColor(new Color(10, 15, 20));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        bottom.setOpaque(true);
        bottom.setBorder(new EmptyBorder(16, 30, 16, 30));

        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setOpaque(false);

		statusLabel = new JLabel("Preparing to check for updates...", SwingConstants.LEFT);
		statusLabel.setForeground(COLOR_TEXT_SECONDARY);
		statusLabel.setFont(new Font("Arial", Font.PLAIN, 13));
		statusLabel.setBorder(new EmptyBorder(0, 0, 8, 0));

		// The 0..100 range matches the clamp in updateStatus.
		progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(false);
        progressBar.setForeground(COLOR_ACCENT);
        progressBar.setBackground(new Color(20, 20, 30));
        progressBar.setBorderPainted(false);
        progressBar.setPreferredSize(new Dimension(600, 25));
        
		progressPanel.add(statusLabel, BorderLayout.NORTH);
		progressPanel.add(progressBar, BorderLayout.CENTER);
        bottom.add(progressPanel, BorderLayout.CENTER);

        // Paints a grey rounded fill while disabled and an accent fill otherwise, then lets super
        // draw the text on top.
        launchButton = new JButton("UPDATING...") {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (!isEnabled()) {
                  g2.setColor(new Color(80, 80, 80));
                  g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                } else {
                  g2.setColor(getModel().isRollover() ? COLOR_ACCENT_HOVER : COLOR_ACCENT);
                  g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                }
                super.paintComponent(g);
                g2.dispose();
            }
        };
        launchButton.setPreferredSize(new Dimension(200, 50));
        launchButton.setForeground(Color.WHITE);
        launchButton.setFont(new Font("Arial", Font.BOLD, 16));
        launchButton.setContentAreaFilled(false);
        launchButton.setBorderPainted(false);
        launchButton.setFocusPainted(false);
        launchButton.setEnabled(false); // Disabled until updates finish
        launchButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Action listeners run on the EDT, so onLaunchClicked starts on the EDT.
        launchButton.addActionListener(e -> onLaunchClicked());

        JPanel btnWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        btnWrap.setOpaque(false);
        btnWrap.setBorder(new EmptyBorder(0, 20, 0, 0));
        btnWrap.add(launchButton);
        bottom.add(btnWrap, BorderLayout.EAST);

        return bottom;
    }

    /**
     * Modal settings dialog. setVisible at the end blocks the caller until Close disposes the
     * dialog.
     */
    private void showSettingsDialog() {
        final JDialog dlg = new JDialog(this, "Settings", true);
        dlg.setSize(360, 180);
        dlg.setLocationRelativeTo(this);
        dlg.setUndecorated(true);
        
        JPanel p = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(new Color(20, 30, 40));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(new Color(45, 60, 80));
                g.drawRect(0, 0, getWidth()-1, getHeight()-1);
            }
        };
        p.setBorder(new EmptyBorder(24, 24, 24, 24));
        JLabel title = new JLabel("Settings");
        title.setForeground(Color.WHITE);
        title.setFont(new Font("Arial", Font.BOLD, 20));
        p.add(title, BorderLayout.NORTH);

        final JCheckBox cbStartup = new JCheckBox("Open Launcher on Windows Startup");
        cbStartup.setForeground(Color.WHITE);
        cbStartup.setOpaque(false);
        cbStartup.setFocusPainted(false);
        cbStartup.setSelected(openOnStartup);
        // The box is disabled off Windows because toggleStartupShortcut returns without doing
        // anything there.
        cbStartup.setEnabled(isWindows());
		p.add(cbStartup, BorderLayout.CENTER);
        JButton closeBtn = new JButton("Close") {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getModel().isRollover() ? COLOR_ACCENT_HOVER : COLOR_ACCENT);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                super.paintComponent(g);
                g2.dispose();
            }
        };
        closeBtn.setForeground(Color.WHITE);
        closeBtn.setContentAreaFilled(false);
        closeBtn.setFocusPainted(false);
        closeBtn.setBorderPainted(false);
        closeBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeBtn.addActionListener(e -> {
            boolean desiredStartup = cbStartup.isSelected();
            // Only a real change is saved and applied. Opening the dialog and closing it without
            // toggling writes nothing.
            if(desiredStartup != openOnStartup) {
                openOnStartup = desiredStartup;
                saveSettings();
                toggleStartupShortcut(openOnStartup);
            }
			dlg.dispose();
		});
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        right.setOpaque(false);
        right.add(closeBtn);
        p.add(right, BorderLayout.SOUTH);

        dlg.add(p);
        dlg.setVisible(true);
    }

    /**
     * Reads the settings by substring search rather than by parsing JSON. Only three exact
     * spellings turn startup on: "openOnStartup": true matches, but two spaces after the colon
     * leave it false. A missing or unreadable file keeps the default of false.
     */
    private void loadSettings() {
        File f = new File(SETTINGS_FILE);
        if(!f.exists()) return;
        try {
            String txt = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            openOnStartup = txt.contains("\"openOnStartup\":true") || txt.contains("\"openOnStartup\": true") || txt.contains("\"openOnStartup\":\"true\"");
        } catch(Exception ignored) {}
    }

    /**
     * Rewrites the whole file on each call. desktopShortcut and pinToTaskbar are written as false
     * every time, and write failures are swallowed.
     */
    void saveSettings() {
        try {
            File dir = new File(LAUNCHER_DIR);
            if (!dir.exists()) dir.mkdirs();
            String json = new StringBuilder()
                .append("{")
                .append("\"openOnStartup\":").append(openOnStartup)
                .append(",")
                .append("\"desktopShortcut\":").append(false)
                .append(",")
                .append("\"pinToTaskbar\":").append(false)
                .append("}")
                .toString();
            Files.write(new File(SETTINGS_FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch(Exception ignored) {}
    }

    /**
     * Adds or removes a script in the user's Startup folder that starts the launcher jar without a
     * window at login. Disabling just deletes the script. Enabling needs APPDATA to be set and the
     * launcher to run from a jar file, otherwise nothing is written.
     */
    private void toggleStartupShortcut(boolean enable) {
        if (!isWindows()) return;
        try {
            String appData = System.getenv("APPDATA");
            if (appData == null || appData.trim().isEmpty()) return;
            File startupDir = new File(appData + "\\Microsoft\\Windows\\Start Menu\\Programs\\Startup");
            File vbsFile = new File(startupDir, "EtherealLauncher.vbs");
            if (!enable) {
                if (vbsFile.exists()) vbsFile.delete();
                return;
            }
            File launcherJarFile = getLauncherJarFile();
            // When the launcher runs from a classes directory, the code-source location is a
            // folder, isFile fails, and no script is written.
            if (launcherJarFile == null || !launcherJarFile.isFile()) return;
            if (vbsFile.getParentFile() != null && !vbsFile.getParentFile().exists()) vbsFile.getParentFile().mkdirs();
            // The script uses the runtime that is running this launcher, switched to javaw.exe
            // when that file sits beside java.exe.
            File javaExe = preferGuiJava(new File(System.getProperty("java.home"), "bin" + File.separator + "java.exe"));
            String javaPath = javaExe.getAbsolutePath();
            // In VBScript a doubled quote inside a string is a literal quote, so both paths reach
            // the shell wrapped in quotes. Window style 0 hides the window, and False means Run
            // does not wait for the process.
            String vbs = "Set WshShell = CreateObject(\"WScript.Shell\")\r\n" +
                    "WshShell.Run \"\"\"" + javaPath + "\"\" -jar \"\"" + launcherJarFile.getAbsolutePath() + "\"\"\", 0, False\r\n";
            Files.write(vbsFile.toPath(), vbs.getBytes(StandardCharsets.UTF_8));
        } catch(Exception e) {
            logFatal("toggleStartupShortcut", e);
        }
    }

    /**
     * Call this on the EDT after construction. The update check runs on the launcher-update thread
     * so the window stays responsive.
     */
    public void start() {
        setVisible(true);
        new Thread(new Runnable() {
        	@Override
            public void run() {
                runUpdates();
            }
        }, "launcher-update").start();
    }

    /**
     * Runs the update pass on the worker thread. It prepares Java, fetches the descriptor,
     * downloads the cache and client only when the hashes or the files on disk call for it,
     * verifies client.jar and records the descriptor. Any exception is logged and handed to
     * finishUpdates, which also receives null when the installed client can be used offline.
     */
    private void runUpdates() {
        try {
            File dir = new File(LAUNCHER_DIR);
            // Both folders are created up front so that downloads, the .part files and cache
            // extraction have somewhere to write.
            if (!dir.exists()) dir.mkdirs();
            File cacheDir = new File(CACHE_DIR);
            if (!cacheDir.exists()) cacheDir.mkdirs();

            updateStatus("Preparing Java runtime...", 5);
            try {
                ensureManagedJre();
            } catch (Exception jreErr) {
                // Java setup is retried at launch; don't block updates here.
            }

            File localClient = new File(CLIENT_JAR);

            // ---- Fetch remote version descriptor ----
            updateStatus("Fetching remote version info...", 10);
            String remoteJson;
            Map<String, String> remote;
            try {
                // Small cache-bust so we always pick up the latest descriptor
                remoteJson = fetchRemoteFile(REMOTE_VERSION_URL + "?t=" + System.currentTimeMillis());
                remote = parseSimpleJson(remoteJson);
            } catch (Exception e) {
                // Offline fallback. With an installed client.jar a failed fetch is not fatal and
                // LAUNCH is still enabled; without one the whole update fails.
                if (!localClient.isFile()) {
                    throw new IOException("could not fetch updates and client.jar is missing: " + e.getMessage(), e);
                }
                updateStatus("Could not check for updates. Using installed client.", 100);
                finishUpdates(null);
                return;
            }

            // A descriptor that parsed to nothing, or that lacks all three of client_url,
            // client_hash and version, is treated like a failed fetch.
            if (remote.isEmpty()
                    || (isBlank(remote.get("client_url")) && isBlank(remote.get("client_hash"))
                    && isBlank(remote.get("version")))) {
                if (!localClient.isFile()) {
                    throw new IOException("remote version info unavailable");
                }
                updateStatus("Could not check for updates. Using installed client.", 100);
                finishUpdates(null);
                return;
            }

            // ---- Compare with local version descriptor ----
            Map<String, String> local = new HashMap<String, String>();
            File localVer = new File(LOCAL_VERSION_FILE);
            if (localVer.exists()) {
                local = parseSimpleJson(
                        new String(Files.readAllBytes(localVer.toPath()), StandardCharsets.UTF_8));
            }

            boolean cacheUpdated = false;
            boolean clientUpdated = false;

            // ---- Cache (assets only; skipped when cache_hash matches local) ----
            String remoteCacheHash = nullToEmpty(remote.get("cache_hash"));
            // The cache is downloaded only when the remote gives a cache_hash and that hash
            // differs from the stored one or the files on disk look incomplete. With no cache_hash
            // the cache is never touched. Example: both hashes are equal but main_file_cache.dat2
            // is 10 MB, so the cache is fetched again.
            boolean needCacheDownload = !remoteCacheHash.isEmpty()
                    && (!remoteCacheHash.equals(nullToEmpty(local.get("cache_hash")))
                    || !isCacheInstalled());
            if (needCacheDownload) {
                List<String> cacheUrls = assetDownloadUrls(
                        remote.get("cache_url"), remote.get("cache_url_fallback"), "cache.zip");
                if (cacheUrls.isEmpty()) {
                    throw new IOException("no cache download URL available");
                }
                updateStatus("Downloading new cache...", 25);
                String cachePath = LAUNCHER_DIR + File.separator + "cache.zip";
                // Download progress is mapped onto 20–40% of the bar, and the hash is checked
                // before anything is extracted.
                downloadVerifiedFromMirrors(cacheUrls, cachePath, remoteCacheHash,
                        "Downloading cache", 20, 40);

                updateStatus("Extracting cache...", 45);
                try {
                    // Files are unpacked over whatever CACHE_DIR already holds. Files absent from
                    // the zip are left in place.
                    extractCacheZip(cachePath, CACHE_DIR);
                } finally {
                    // The zip is removed whether extraction succeeds or fails. Because the stored
                    // cache_hash is only updated further down, a failed extraction leads to a
                    // fresh download on the next run.
                    new File(cachePath).delete();
                }
                cacheUpdated = true;
            }

            // ---- Client.jar (hash-based detection) ----
            String remoteClientHash = nullToEmpty(remote.get("client_hash"));
            // Mirrors the cache rule: a download needs a non-empty remote client_hash, plus either
            // a stored hash that differs or a client.jar that is missing.
            boolean needClientDownload = !remoteClientHash.isEmpty()
                    && (!remoteClientHash.equals(nullToEmpty(local.get("client_hash")))
                    || !localClient.isFile());
            // The hashes agree on paper, so the jar on disk is hashed again. A damaged or edited
            // jar is deleted and downloaded again.
            if (!needClientDownload && !remoteClientHash.isEmpty() && localClient.isFile()) {
                try {
                    verifyFileSha256(CLIENT_JAR, remoteClientHash);
                } catch (Exception hashErr) {
                    needClientDownload = true;
                    localClient.delete();
                }
            }
            if (needClientDownload) {
                updateStatus("Downloading new client...", 55);
                List<String> clientUrls = assetDownloadUrls(
                        remote.get("client_url"), remote.get("client_url_fallback"), "client.jar");
                if (clientUrls.isEmpty()) {
                    throw new IOException("no client download URL available");
                }
                downloadVerifiedFromMirrors(clientUrls, CLIENT_JAR, remoteClientHash,
                        "Downloading client", 55, 85);
                clientUpdated = true;
            }

            // This check fires when the remote gives no client_hash and client.jar was never
            // installed, because no download is tried in that case.
            if (!new File(CLIENT_JAR).isFile()) {
                throw new IOException("client.jar is missing after update check (" + CLIENT_JAR + ")");
            }
            // The final check also covers a jar that was left untouched. A mismatch deletes it, so
            // the next run downloads it again.
            if (!remoteClientHash.isEmpty()) {
                try {
                    verifyFileSha256(CLIENT_JAR, remoteClientHash);
                } catch (Exception hashErr) {
                    new File(CLIENT_JAR).delete();
                    throw hashErr;
                }
            }

            // ---- Persist combined descriptor locally ----
            if (cacheUpdated || clientUpdated) {
                updateStatus("Saving version info...", 95);
                // The raw remote text is stored rather than a re-serialised map, so the next
                // parseSimpleJson call sees exactly what the server sent.
                Files.write(localVer.toPath(), remoteJson.getBytes(StandardCharsets.UTF_8));
            }

            updateStatus("Ethereal is up to date!", 100);
            finishUpdates(null);

        } catch (Exception e) {
            logFatal("runUpdates", e);
            finishUpdates(e);
        }
    }

    /** Runs on the EDT: unlocks LAUNCH or surfaces a clear error. */
    private void finishUpdates(final Exception err) {
        final Exception capturedErr = err;
        // The result is queued on the EDT so the flags and the Swing widgets change on one thread.
        // The flags are still written under stateLock because onLaunchClicked reads them as a set.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
        		synchronized (stateLock) {
                    // Every outcome clears the launch guard.
                    busyLaunch = false;
                    if (capturedErr != null) {
                        ready = false;
                        updateFailed = true;
                        // getMessage can be null, for example on a bare NullPointerException.
                        // toString then supplies at least the class name.
                        lastUpdateErr = capturedErr.getMessage() == null
                                ? capturedErr.toString() : capturedErr.getMessage();
                        statusLabel.setText("Update failed. Restart the launcher to try again.");
                        progressBar.setValue(100);
                        launchButton.setText("UPDATE FAILED");
                        launchButton.setEnabled(false);
                        showLaunchError("Update Failed", lastUpdateErr, capturedErr);
                        return;
                    }
                    // Checked again here, so that a null error still refuses to enable LAUNCH when
                    // the jar is missing.
                    File clientJar = new File(CLIENT_JAR);
                    if (!clientJar.isFile()) {
                        String detail = "client.jar is missing after a successful update check.\n\n"
                                + "Expected:\n" + CLIENT_JAR;
                        ready = false;
                        updateFailed = true;
                        lastUpdateErr = detail;
                        statusLabel.setText("Update failed. Restart the launcher to try again.");
                        progressBar.setValue(100);
                        launchButton.setText("UPDATE FAILED");
                        launchButton.setEnabled(false);
                        showLaunchError("Missing Client", detail, null);
                        return;
                    }
                    ready = true;
                    updateFailed = false;
                    lastUpdateErr = "";
                    launchButton.setText("LAUNCH");
                    launchButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Handles a LAUNCH click on the EDT. It copies the flags under the lock and explains why
     * launching is blocked when updates are unfinished or have failed. Otherwise it hands
     * launchGame to the launch-game thread.
     */
    void onLaunchClicked() {
        final boolean ready;
        final boolean busyLaunch;
        final String capturedErr;
        final boolean updateFailed;
        synchronized (stateLock) {
            ready = this.ready;
            busyLaunch = this.busyLaunch;
            capturedErr = lastUpdateErr;
            updateFailed = this.updateFailed;
        }
        // The button is disabled in these states, so this branch matters when the method is called
        // while it is not ready.
        if (!ready) {
            if (updateFailed) {
                String detail = "The launcher could not finish updating.\nRestart the launcher to try again.";
                if (!isBlank(capturedErr)) detail += "\n\nLast update error:\n" + capturedErr;
                showLaunchError("Update Failed", detail, null);
                return;
            }
            showLaunchError("Still Updating", "The launcher is still updating.\nPlease wait until the button says LAUNCH.", null);
            return;
        }
        // A second click while a launch thread is already running is ignored.
        if (busyLaunch) return;

        // Settings are written before launching because a successful launch ends the JVM through
        // System.exit.
        saveSettings(); 

        synchronized (stateLock) {
            this.busyLaunch = true;
        }
        // The guard is set before the button is disabled and the thread started, so no second
        // launch can begin in between.
        launchButton.setEnabled(false);
        startLaunchDots();
        updateStatus("Launching...", 100); // Keep progress bar full and show status
        new Thread(new Runnable() {
        	@Override
            public void run() {
		        try {
		            // capturedErr is passed along so a missing-client message can include the last
		            // update error.
		            launchGame(capturedErr);
		        } finally {
		            // This runs only when launchGame returns, since a successful launch ends the
		            // JVM in System.exit. It re-enables LAUNCH unless a failed update has been
		            // recorded in the meantime.
		            SwingUtilities.invokeLater(new Runnable() {
			        	@Override
		                public void run() {
		                    stopLaunchDots();
		                    synchronized (stateLock) {
		                        Launcher.this.busyLaunch = false;
		                        if (!Launcher.this.updateFailed && Launcher.this.ready) {
		                            launchButton.setText("LAUNCH");
		                            launchButton.setEnabled(true);
		                        }
		                    }
		                }
		            });
		        }
            }
        }, "launch-game").start();
    }

	/**
	 * Animates the button text every 450 ms on the EDT. It starts with one dot, then shows two,
	 * three and one again as launchDots cycles 1, 2, 0.
	 */
	private void startLaunchDots() {
		// Stopping any earlier timer first keeps two timers from overwriting the text together.
		stopLaunchDots();
		launchDots = 0;
		launchButton.setText("LAUNCHING.");
		launchDotsTimer = new Timer(450, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				launchDots = (launchDots + 1) % 3;
				String dots = launchDots == 0 ? "." : (launchDots == 1 ? ".." : "...");
				launchButton.setText("LAUNCHING" + dots);
			}
		});
		launchDotsTimer.start();
	}

	private void stopLaunchDots() {
		if (launchDotsTimer != null) {
			launchDotsTimer.stop();
			launchDotsTimer = null;
		}
	}

    /**
     * Can be called from any thread because the change is queued on the EDT. The value is clamped,
     * so -5 shows as 0 and 130 as 100.
     */
    private void updateStatus(final String text, final int progress) {
        SwingUtilities.invokeLater(new Runnable() {
        	@Override
            public void run() {
                statusLabel.setText(text);
                progressBar.setValue(Math.max(0, Math.min(100, progress)));
            }
        });
    }

    /**
     * Fetches a small file as text. Redirects are not followed.
     */
    String fetchRemoteFile(String urlStr) throws IOException {
        // Uses a 30 s connect timeout and a 120 s read timeout. A 3xx response comes back
        // unfollowed and fails the 2xx check below.
        HttpURLConnection conn = openGet(urlStr, 30000, 120000, false, -1);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + urlStr);
            }
            byte[] bytes = readAllBytes(conn.getInputStream());
            return new String(bytes, StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** Minimal JSON parser: handles flat string key/value pairs only. */
    Map<String, String> parseSimpleJson(String json) {
        // Example: {"version": "7", "cache_hash": "ab"} becomes version -> 7 and cache_hash -> ab.
        // A null input gives an empty map.
        Map<String, String> map = new HashMap<String, String>();
        if (json == null) return map;
        // Braces, quotes, spaces, tabs and line breaks are removed, so values lose any inner
        // spaces. Each value then runs only up to the next comma.
        json = json.replaceAll("[{}\"\n\r\t ]", "");
        for (String pair : json.split(",")) {
            // Splitting at the first colon only means a value such as a URL keeps its own colons.
            int idx = pair.indexOf(':');
            // idx > 0 drops fragments that have no colon or an empty key.
            if (idx > 0) {
                String key = pair.substring(0, idx);
                String val = pair.substring(idx + 1);
                map.put(key, val);
            }
        }
        return map;
    }

    /**
     * Builds the download order: the production host first, then the descriptor's URL, then its
     * fallback. The LinkedHashSet drops duplicates while keeping the first position, so a
     * descriptor URL equal to the production URL is tried once.
     */
    List<String> assetDownloadUrls(String remoteUrl, String fallbackUrl, String fileName) {
        LinkedHashSet<String> urls = new LinkedHashSet<String>();
        // Production asset host first.
        addUrl(urls, PRODUCTION_ASSET_BASE_URL + "/" + fileName);
        addUrl(urls, remoteUrl);
        addUrl(urls, fallbackUrl);
        return new ArrayList<String>(urls);
    }

    /**
     * Null or blank URLs are skipped. Others are trimmed, so a padded copy of an earlier URL still
     * counts as a duplicate.
     */
    private static void addUrl(LinkedHashSet<String> urls, String url) {
        if (url == null) return;
        String trimmed = url.trim();
        if (!trimmed.isEmpty()) urls.add(trimmed);
    }

    /**
     * Tries the URLs in order, each with downloadFileVerified's own retries, and stops at the
     * first whose file matches the hash. Only the last mirror's error is rethrown.
     */
    void downloadVerifiedFromMirrors(List<String> urls, String dest, String expectedSha256,
            String label, int progPct, int progEnd) throws IOException {
        IOException last = null;
        for (int i = 0; i < urls.size(); i++) {
            if (i > 0) {
                // Example: with three URLs the second one is announced as trying mirror 2/3.
                updateStatus(label + " (trying mirror " + (i + 1) + "/" + urls.size() + ")...", progPct);
            }
            try {
                downloadFileVerified(urls.get(i), dest, expectedSha256, label, progPct, progEnd);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        // The fallback message appears only for an empty list, which the callers in runUpdates
        // already reject.
        throw last != null ? last : new IOException("all mirrors failed");
    }

    /**
     * Makes up to DOWNLOAD_MAX_ATTEMPTS tries of download plus hash check against one URL. It
     * waits 2, 3, 4 and 5 seconds before attempts 2 to 5, 14 seconds in all.
     */
    private void downloadFileVerified(String urlStr, String dest, String expectedSha256,
            String label, int progPct, int progEnd) throws IOException {
        IOException lastErr = null;
        String tmp = dest + ".part";
        for (int attempt = 1; attempt <= DOWNLOAD_MAX_ATTEMPTS; attempt++) {
            if (attempt > 1) {
                updateStatus("Retrying download (" + attempt + "/" + DOWNLOAD_MAX_ATTEMPTS + ")...", progPct);
                try {
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before the method gives up, so callers
                    // further up can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("download interrupted", ie);
                }
            }
            try {
                downloadFile(urlStr, dest, label, progPct, progEnd);
                verifyFileSha256(dest, expectedSha256);
                return;
            } catch (IOException e) {
                lastErr = e;
                // The destination file is removed after every failure, so a file that failed its
                // hash check is never left in place.
                new File(dest).delete();
                // The .part file is kept only after errors that isTransient recognises, so the
                // next attempt resumes with a Range request; any other error restarts from zero. A
                // hash mismatch happens after the .part file was renamed, so that retry starts
                // from zero too.
                if (!isTransient(e)) {
                    new File(tmp).delete();
                }
            }
        }
        throw new IOException("download failed after " + DOWNLOAD_MAX_ATTEMPTS + " attempts: "
                + (lastErr == null ? "" : lastErr.getMessage()), lastErr);
    }

    /**
     * Downloads to a .part file (with HTTP Range resume on retry), then renames
     * to dest. Updates the progress bar as bytes arrive.
     */
    void downloadFile(String urlStr, String dest, String label,
                              int progPct, int progEnd) throws IOException {
        File destFile = new File(dest);
        File dir = destFile.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();

        File partFile = new File(dest + ".part");
        // Bytes already present in a leftover .part file become the Range start. Zero means a
        // plain request.
        long resumeFrom = partFile.isFile() ? partFile.length() : 0L;

        // Redirects are followed, and a read timeout of 0 leaves reads without a timeout.
        HttpURLConnection conn = openGet(urlStr, 30000, 0, true, resumeFrom);
        try {
            int code = conn.getResponseCode();
            RandomAccessFile raf;
            long read;
            long total;

            // A 200 means the server sent the whole file, ignoring or lacking Range, so old
            // partial data is discarded and writing starts at byte 0.
            if (code == 200) {
                if (partFile.exists() && !partFile.delete()) {
                    throw new IOException("could not reset partial download");
                }
                raf = new RandomAccessFile(partFile, "rw");
                read = 0L;
                long length = conn.getContentLengthLong();
                total = length > 0 ? length : -1L;
            } else if (code == 206) {
                raf = new RandomAccessFile(partFile, "rw");
                raf.seek(resumeFrom);
                read = resumeFrom;
                long length = conn.getContentLengthLong();
                total = length > 0 ? resumeFrom + length : -1L;
            } else {
                // Any other status fails, including 416, which a server can send when the .part
                // file already covers the whole file.
                throw new IOException("HTTP " + code + " downloading " + urlStr);
            }

            try {
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[32768];
                int n;
                // Reading stops at end of stream. Without a known length the bytes are still
                // written but no progress is reported.
                while ((n = in.read(buf)) > 0) {
                    raf.write(buf, 0, n);
                    read += n;
                    if (total > 0) {
                        // Example: with progPct 20 and progEnd 40, 30 MB of 60 MB gives pct 50 and
                        // a bar value of 20 + 50*20/100 = 30.
                        int pct = (int) (100 * read / total);
                        if (pct > 100) pct = 100;
                        int abs = progPct + (pct * (progEnd - progPct)) / 100;
                        // Integer division shows whole megabytes, so anything under 1 MB displays
                        // as 0MB.
                        updateStatus(label + " (" + (read / 1024 / 1024) + "MB)...", abs);
                    }
                }
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            // A transient error keeps the .part file so the next attempt can resume it. Other
            // errors delete it.
            if (!isTransient(e)) {
                partFile.delete();
            }
            throw e;
        } finally {
            conn.disconnect();
        }

        // Move to final destination
        if (destFile.exists() && !destFile.delete()) {
            throw new IOException("could not replace " + dest);
        }
        if (!partFile.renameTo(destFile)) {
            Files.copy(partFile.toPath(), destFile.toPath());
            partFile.delete();
        }
    }

    /**
     * Opens a GET. When followRedirects is set, 3xx responses are followed manually
     * (up to 8 hops), resolving the Location header against the current URL.
     */
    private HttpURLConnection openGet(String startUrl, int connectTimeout, int readTimeout,
            boolean followRedirects, long rangeFrom) throws IOException {
        URL url = new URL(startUrl);
        for (int redirects = 0; redirects < 8; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Automatic following is turned off, so redirects, including the http/https switches
            // that HttpURLConnection does not follow itself, go through this loop.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(connectTimeout);
            if (readTimeout > 0) conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("User-Agent", "EtherealLauncher/" + LAUNCHER_VERSION);
            conn.setRequestProperty("Accept", "*/*");
            if (rangeFrom > 0) {
                // The Range header is set again on every hop, so a resumed download keeps its
                // offset across redirects.
                conn.setRequestProperty("Range", "bytes=" + rangeFrom + "-");
            }
            // getResponseCode sends the request and waits for the status line.
            int code = conn.getResponseCode();
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308;
            // When followRedirects is off, any status, including a 3xx, goes back to the caller,
            // which must disconnect it.
            if (!followRedirects || !redirect) {
                return conn;
            }
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (location == null || location.trim().isEmpty()) {
                throw new IOException("redirect without Location from " + url);
            }
            // A relative Location is resolved against the current URL, so /files/a.zip keeps the
            // current scheme and host.
            url = new URL(url, location);
        }
        // This is reached after 8 consecutive redirects without a final response.
        throw new IOException("too many redirects for " + startUrl);
    }

    /**
     * A blank expected hash skips verification. The comparison ignores case because fileSha256
     * returns lowercase hex.
     */
    private void verifyFileSha256(String path, String expectedSha256) throws IOException {
        if (isBlank(expectedSha256)) return;
        String actual = fileSha256(path);
        if (!expectedSha256.equalsIgnoreCase(actual)) {
            throw new IOException("hash mismatch for " + new File(path).getName()
                    + " (expected " + expectedSha256 + ", got " + actual + ")");
        }
    }

    /**
     * Streams the file in 32 KB blocks and returns 64 lowercase hex characters.
     */
    private static String fileSha256(String path) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                // & 0xff turns the signed byte into 0–255, so -1 prints as ff rather than as a
                // sign-extended value.
                hex.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // IOExceptions pass through unchanged. Anything else, such as a missing SHA-256
            // provider, is wrapped so callers only handle IOException.
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("sha256 failed", e);
        }
    }

    /**
     * Decides whether an error is worth resuming by searching the lowercased class name and
     * message for known network phrases. SocketTimeoutException matches through its class name,
     * while an error like HTTP 404 downloading matches nothing and counts as permanent.
     */
    static boolean isTransient(Exception e) {
        if (e == null) return false;
        String text = (e.toString() + " " + (e.getMessage() == null ? "" : e.getMessage()))
                .toLowerCase(Locale.US);
        return text.contains("tls")
                || text.contains("bad record mac")
                || text.contains("connection reset")
                || text.contains("connection refused")
                || text.contains("timed out")
                || text.contains("timeout")
                || text.contains("unexpected eof")
                || text.contains("broken pipe")
                || text.contains("http2")
                || text.contains("stream error")
                || text.contains("unable to read data from the transport")
                || text.contains("forcibly closed")
                || text.contains("network is unreachable");
    }

    /**
     * Both files must exist, the .dat2 must be at least MIN_CACHE_DAT2_BYTES and the .idx255 must
     * be non-empty. Any other state counts as not installed.
     */
    private boolean isCacheInstalled() {
        File dat2 = new File(CACHE_DIR, "main_file_cache.dat2");
        File idx255 = new File(CACHE_DIR, "main_file_cache.idx255");
        return dat2.isFile() && dat2.length() >= MIN_CACHE_DAT2_BYTES
                && idx255.isFile() && idx255.length() > 0;
    }

    /**
     * Maps zip entry paths to paths relative to the LIVE cache folder.
     * Supports both flat archives (main_file_cache.dat2) and Cache/LIVE/... zips.
     */
    private String normalizeZipEntryName(String entryName) {
        // The first matching prefix wins, and the order matters: Cache/LIVE/main_file_cache.dat2
        // becomes main_file_cache.dat2, whereas checking Cache/ first would leave
        // LIVE/main_file_cache.dat2.
        if (entryName == null || entryName.isEmpty()) return entryName;
        // Backslashes are turned into slashes first so archives built on Windows match the same
        // prefixes.
        String name = entryName.replace('\\', '/');
        String[] prefixes = {
                "Cache/LIVE/",
                "Cache/",
                "LIVE/",
                ".ethereal_live/cache/LIVE/"
        };
        for (int i = 0; i < prefixes.length; i++) {
            if (name.startsWith(prefixes[i])) {
                return name.substring(prefixes[i].length());
            }
        }
        return name;
    }

    /**
     * Extracts a cache.zip containing LIVE cache files.
     * Supports flat files (main_file_cache.dat2) and paths under Cache/LIVE/.
     */
    void extractCacheZip(String zipPath, String destDir) throws IOException {
        File dst = new File(destDir);
        if (!dst.exists()) dst.mkdirs();
        // The canonical form of the destination is the reference for the containment check on each
        // entry below.
        String dstCanonical = dst.getCanonicalPath();

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String relativeName = normalizeZipEntryName(entry.getName());
                // Names that normalise to empty are skipped, such as the bare Cache/ folder entry,
                // along with any name containing two dots.
                if (relativeName == null || relativeName.isEmpty() || relativeName.contains("..")) {
                    continue;
                }
                File outFile = new File(dst, relativeName.replace('/', File.separatorChar));
                // The canonical path must stay under the destination. Otherwise extraction stops
                // with an error instead of writing outside CACHE_DIR.
                if (!outFile.getCanonicalPath().startsWith(dstCanonical)) {
                    throw new IOException("bad zip entry: " + entry.getName());
                }
                // The raw name is tested for a trailing slash as well, because some archivers mark
                // folders only by that slash.
                if (entry.isDirectory() || entry.getName().endsWith("/")) {
                    outFile.mkdirs();
                } else {
                    File p = outFile.getParentFile();
                    if (p != null) p.mkdirs();
                    FileOutputStream fos = new FileOutputStream(outFile);
                    try {
                        int n;
                        while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                    } finally {
                        fos.close();
                    }
                }
            }
        } finally {
            zis.close();
        }
    }

    // ------------------------------------------------------------------
    // Launch the game and exit the launcher once it is running.
    // ------------------------------------------------------------------
	private void launchGame(String capturedErr) {
        // Runs on the launch-game thread. It checks client.jar, finds or installs a compatible
        // Java, starts the client from LAUNCHER_DIR, and then either exits the launcher or reports
        // an early exit. Failures show a dialog and return.
        try {
			File clientFile = new File(CLIENT_JAR);
			if (!clientFile.isFile()) {
				String details = "Could not find client.jar.\n\nExpected:\n" + clientFile.getAbsolutePath();
				showLaunchError("Missing Client",
						details
								+ (isBlank(capturedErr)
										? "\n\nCheck your internet connection and restart the launcher."
										: "\n\nLast update error:\n" + capturedErr),
						null);
				return;
			}

			// The search order is bundled runtime, managed runtime, JAVA_HOME, then PATH, and each
			// candidate is probed by running its java -version.
			File javaExe = resolveClientJavaExecutable();
			if (javaExe == null) {
				updateStatus("Setting up Java runtime...", 5);
				try {
					// Gives Java setup a second chance in case the attempt during updates failed
					// or was skipped.
					ensureManagedJre();
				} catch (Exception jreEx) {
					showLaunchError("Java Setup Failed",
							"Could not download or install the Java runtime.\n\nTried:\n" + describeJavaSearchPaths(),
							jreEx);
					return;
				}
				javaExe = resolveClientJavaExecutable();
			}
			if (javaExe == null) {
				showLaunchError("Java Setup Failed", "Could not prepare the Java runtime.\n\nTried:\n"
						+ describeJavaSearchPaths() + "\n\nCheck your internet connection and restart the launcher.",
						null);
				return;
			}

			// LAUNCHER_DIR is the working directory so the relative client.jar argument resolves
			// to CLIENT_JAR.
			File workDir = new File(LAUNCHER_DIR);

            File javaExeForLaunch = preferGuiJava(javaExe);
            // The client starts with a 512 MB initial heap and a 2 GB maximum, using javaw.exe on
            // Windows when present.
            String[] command = new String[] {
                    javaExeForLaunch.getAbsolutePath(),
                    "-Xms512m",
                    "-Xmx2048m",
                    "-jar",
                    "client.jar"
            };
            String commandText = javaExe.getAbsolutePath() + " -Xms512m -Xmx2048m -jar client.jar";
            String workDirText = workDir.getAbsolutePath();

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(workDir);
            // Merging stderr into stdout means one reader thread can drain all of the output.
            pb.redirectErrorStream(true);
            hideWindowsProcess(pb);
            Process p = pb.start();
			final StringBuilder clientOutput = new StringBuilder();
			final Process process = p;
			// The reader drains output while the client runs so a chatty client cannot block on a
			// full pipe. It is a daemon so it never holds the JVM open.
			Thread outputReader = new Thread(new Runnable() {
				@Override
				public void run() {
					drainProcessOutput(process.getInputStream(), clientOutput);
				}
			}, "client-output");
			outputReader.setDaemon(true);
			outputReader.start();
			// True only when the process ended within the grace period. A client still running
			// after 3000 ms counts as started.
			boolean exitedQuickly = p.waitFor(CLIENT_STARTUP_GRACE_MS, TimeUnit.MILLISECONDS);
			try {
				// Gives the reader up to 500 ms to collect output that arrived just before the
				// exit.
				outputReader.join(500L);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
			if (exitedQuickly) {
				int exitCode = p.exitValue();
				String output = clientOutput.toString().trim();
				// Keeps only the last 4000 characters, where the final error lines usually are, so
				// the dialog stays readable.
				if (output.length() > 4000) {
					output = output.substring(output.length() - 4000);
				}
				showLaunchError("Client Failed to Start",
						"The game process exited immediately (exit code " + exitCode + ").\n\n"
								+ commandText + "\nWorking directory: " + workDirText
								+ "\nJava: " + javaExe.getAbsolutePath()
								+ (output.isEmpty() ? "\n\n(No output captured.)"
										: "\n\nOutput:\n" + output),
						null);
				return;
			}
            // The game is still running after the grace period; end this launcher process.
			System.exit(0);
        } catch (Exception e) {
            logFatal("launchGame", e);
            showLaunchError("Launch Failed", "Failed to launch the game.", e);
        }
    }

	private static void hideWindowsProcess(ProcessBuilder pb) {
		if (!isWindows()) {
			return;
		}
		try {
			// Only probes for ProcessBuilder.Redirect.DISCARD; the builder is left unchanged.
			Class<?> redirect = Class.forName("java.lang.ProcessBuilder$Redirect");
			redirect.getField("DISCARD").get(null);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Collects process output line by line until end of stream while keeping the buffer bounded.
	 * Once the text passes 12000 characters, the oldest part is dropped so the last 8000 remain.
	 */
	private static void drainProcessOutput(InputStream input, StringBuilder sink) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (sink.length() > 0) {
						sink.append('\n');
					}
					sink.append(line);
					if (sink.length() > 12000) {
						sink.delete(0, sink.length() - 8000);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException ignored) {
		}
	}

	/** Shows a copyable error dialog on the EDT, waiting for it when called from another thread. */
	void showLaunchError(final String title, final String message, final Throwable cause) {
		StringBuilder sb = new StringBuilder();
		// A null or blank message becomes a generic sentence, so the dialog is never empty.
		sb.append(message == null || message.trim().isEmpty() ? "An unknown error occurred." : message.trim());
		sb.append("\n\nLauncher version: ").append(LAUNCHER_VERSION);
		if (cause != null) {
			String causeMessage = cause.getMessage();
			if (causeMessage == null || causeMessage.trim().isEmpty()) {
				causeMessage = cause.getClass().getName();
			}
			sb.append("\n\nCause: ").append(causeMessage);
			StringWriter st = new StringWriter();
			// The full stack trace goes into the copyable text so a user can paste it in one
			// piece.
			cause.printStackTrace(new PrintWriter(st));
			sb.append("\n\nStack trace:\n").append(st);
		}
		final String text = sb.toString();
		Runnable show = new Runnable() {
			@Override
			public void run() {
				// An error dialog means the launch attempt is over, so the dots animation is
				// stopped before the dialog opens.
				stopLaunchDots();
				JTextArea area = new JTextArea(text);
				area.setEditable(false);
				area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
				area.setCaretPosition(0);
				JScrollPane scroll = new JScrollPane(area);
				scroll.setPreferredSize(new Dimension(560, 320));

				JButton copy = new JButton("Copy");
				copy.addActionListener(e -> {
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
					copy.setText("Copied");
				});
				JButton close = new JButton("Close");
				Object[] options = new Object[] { copy, close };
				// Custom option buttons replace the default OK button. Copy does not close the
				// pane, so Close has to dispose the dialog itself.
				JOptionPane pane = new JOptionPane(scroll, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION,
						null, options, close);
				// createDialog returns a modal dialog, so setVisible below blocks until it is
				// closed.
				JDialog dlg = pane.createDialog(Launcher.this, title);
				close.addActionListener(e -> dlg.dispose());
				dlg.setResizable(true);
				dlg.setVisible(true);
			}
		};
		// From a worker thread, invokeAndWait blocks until the user closes the modal dialog, so
		// callers such as launchGame return only after that.
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(show);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists the places that resolveBundledJavaExecutable and resolveClientJavaExecutable look, for
	 * use in error dialogs. JAVA_HOME prints as null when it is unset.
	 */
	private static String describeJavaSearchPaths() {
		StringBuilder sb = new StringBuilder();
		File[] dirs = installDirCandidates();
		for (int i = 0; i < dirs.length; i++) {
			File dir = dirs[i];
			sb.append("- Install dir: ").append(dir.getAbsolutePath()).append('\n');
			sb.append("- ").append(new File(dir, "jre").getAbsolutePath()).append('\n');
			sb.append("- ").append(new File(dir, "runtime").getAbsolutePath()).append('\n');
		}
		sb.append("- Managed: ").append(MANAGED_JRE_DIR).append('\n');
		sb.append("- JAVA_HOME: ").append(System.getenv("JAVA_HOME")).append('\n');
		sb.append("- Required Java: ").append(MIN_CLIENT_JAVA_VERSION).append('-').append(MAX_CLIENT_JAVA_VERSION)
				.append(" (client still needs java.applet)");
		return sb.toString();
	}

	/** Downloads a Java 11 runtime when no compatible Java is found. */
	void ensureManagedJre() throws IOException {
		// A compatible bundled runtime wins, and nothing is downloaded.
		if (resolveBundledJavaExecutable() != null) {
			return;
		}
		File managedJava = javaExecutableForHome(MANAGED_JRE_DIR);
		if (managedJava != null) {
			int major = getJavaMajorVersion(managedJava);
			if (isCompatibleClientJava(major)) {
				return;
			}
			// A managed runtime that is incompatible or whose version cannot be read is deleted so
			// a fresh one can be installed.
			deleteDirectory(new File(MANAGED_JRE_DIR));
		}
		// Any other compatible Java found through JAVA_HOME or PATH also avoids the download.
		if (resolveClientJavaExecutable() != null) {
			return;
		}
		updateStatus("Downloading Java " + MANAGED_JRE_FEATURE_VERSION + " runtime (one-time setup)...", 8);
		String archivePath = LAUNCHER_DIR + File.separator + "jre-download";
		String url = buildAdoptiumJreUrl();
		// Downloads in a single attempt with no hash check, resuming a leftover jre-download.part
		// if present. The progress is mapped onto 8–18% of the bar.
		downloadFile(url, archivePath, "Downloading Java runtime", 8, 18);
		updateStatus("Installing Java runtime...", 20);
		installJreFromArchive(archivePath, new File(MANAGED_JRE_DIR));
		new File(archivePath).delete();
		managedJava = javaExecutableForHome(MANAGED_JRE_DIR);
		// Major 0 stands for "no java found" or "version unreadable", and both fail the range
		// check.
		int major = managedJava == null ? 0 : getJavaMajorVersion(managedJava);
		if (managedJava == null || !isCompatibleClientJava(major)) {
			throw new IOException("installed Java runtime is invalid (got major=" + major + ", need "
					+ MIN_CLIENT_JAVA_VERSION + "-" + MAX_CLIENT_JAVA_VERSION + ")");
		}
	}

	/**
	 * Builds the runtime download URL from the API base, which -Dlauncher.jreApiUrl can override,
	 * plus a path. Example: on 64-bit Windows the path runs
	 * v3/binary/latest/11/ga/windows/x64/jre/hotspot/normal/eclipse.
	 */
	private static String buildAdoptiumJreUrl() throws IOException {
		String os = adoptiumOs();
		String arch = adoptiumArch();
		if (os == null || arch == null) {
			throw new IOException("unsupported OS/arch for automatic Java setup");
		}
		return System.getProperty("launcher.jreApiUrl", "https://api.adoptium.net") + "/v3/binary/latest/" + MANAGED_JRE_FEATURE_VERSION + "/ga/"
				+ os + "/" + arch + "/jre/hotspot/normal/eclipse?project=jdk";
	}

	/**
	 * Tests substrings in the order win, mac, then nux, nix or aix. Any other system returns null,
	 * which turns off automatic Java setup.
	 */
	private static String adoptiumOs() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.US);
		if (os.contains("win")) {
			return "windows";
		}
		if (os.contains("mac")) {
			return "mac";
		}
		if (os.contains("nux") || os.contains("nix") || os.contains("aix")) {
			return "linux";
		}
		return null;
	}

	/**
	 * Only exact names match. An unlisted value such as arm returns null.
	 */
	private static String adoptiumArch() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
		if ("amd64".equals(arch) || "x86_64".equals(arch)) {
			return "x64";
		}
		if ("aarch64".equals(arch)) {
			return "aarch64";
		}
		if ("x86".equals(arch) || "i386".equals(arch) || "i686".equals(arch)) {
			return "x86";
		}
		return null;
	}

	/**
	 * Unpacks into a fresh jre-staging folder, finds the directory that actually holds the java
	 * binary, and moves it into targetDir. The old targetDir is removed first, so a failure after
	 * that point leaves no managed runtime behind.
	 */
	private void installJreFromArchive(String archivePath, File targetDir) throws IOException {
		File staging = new File(LAUNCHER_DIR, "jre-staging");
		deleteDirectory(staging);
		deleteDirectory(targetDir);
		if (!staging.mkdirs()) {
			throw new IOException("could not create JRE staging directory");
		}
		extractJreArchive(archivePath, staging.getAbsolutePath());
		File root = findJreRoot(staging);
		if (root == null) {
			deleteDirectory(staging);
			throw new IOException("downloaded Java runtime is missing java executable");
		}
		ensureUnixExecuteBits(root);
		// If the rename fails, for example across filesystems, the runtime is copied instead and
		// the staging folder is removed.
		if (!root.renameTo(targetDir)) {
			copyDirectory(root, targetDir);
		}
		deleteDirectory(staging);
	}

	/** Handles Windows .zip and Linux/macOS .tar.gz runtime downloads from Adoptium. */
	void extractJreArchive(String archivePath, String destDir) throws IOException {
		// The format is read from the file's content rather than its name, because the download is
		// saved as jre-download with no extension.
		String kind = detectArchiveKind(archivePath);
		if ("zip".equals(kind)) {
			extractZipFile(archivePath, destDir);
		} else if ("targz".equals(kind)) {
			extractTarGz(archivePath, destDir);
		} else {
			throw new IOException("unsupported Java runtime archive format (expected zip or tar.gz)");
		}
	}

	/**
	 * Reads the first two bytes: 1f 8b is the gzip signature and 50 4b, the letters PK, is the zip
	 * signature. An empty or unknown file raises an error.
	 */
	private static String detectArchiveKind(String archivePath) throws IOException {
		FileInputStream fis = new FileInputStream(archivePath);
		try {
			int b0 = fis.read();
			int b1 = fis.read();
			if (b0 == 0x1f && b1 == 0x8b) {
				return "targz";
			}
			if (b0 == 0x50 && b1 == 0x4b) {
				return "zip";
			}
			throw new IOException("unrecognized Java runtime archive (not zip or gzip)");
		} finally {
			fis.close();
		}
	}

	/**
	 * Searches depth-first for the first directory that has java under bin, jre/bin or
	 * Contents/Home/bin. Example: staging/somedir/bin/java makes it return staging/somedir.
	 */
	private File findJreRoot(File extractDir) {
		if (javaExecutableForHome(extractDir.getAbsolutePath()) != null) {
			return extractDir;
		}
		File[] children = extractDir.listFiles();
		if (children == null) {
			return null;
		}
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				File found = findJreRoot(children[i]);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same containment rules as extractCacheZip, but keeps entry names as given with no
	 * prefix stripping. Zip entries carry no Unix mode bits here, which ensureUnixExecuteBits
	 * later makes up for.
	 */
	private void extractZipFile(String zipPath, String destDir) throws IOException {
		File dst = new File(destDir);
		if (!dst.exists()) {
			dst.mkdirs();
		}
		String dstCanonical = dst.getCanonicalPath();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				// Any name containing two dots is skipped, even when it is only part of a file
				// name.
				if (name == null || name.isEmpty() || name.replace('\\', '/').contains("..")) {
					continue;
				}
				File outFile = new File(dst, name);
				if (!outFile.getCanonicalPath().startsWith(dstCanonical)) {
					throw new IOException("bad zip entry: " + name);
				}
				if (entry.isDirectory()) {
					outFile.mkdirs();
				} else {
					File parent = outFile.getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(outFile);
					try {
						int n;
						while ((n = zis.read(buf)) > 0) {
							fos.write(buf, 0, n);
						}
					} finally {
						fos.close();
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	/** Minimal tar.gz extractor for Adoptium Linux/macOS runtime archives (avoids third-party deps). */
	private void extractTarGz(String tarGzPath, String destDir) throws IOException {
		// Reads the archive as 512-byte headers, each followed by its data padded to a 512-byte
		// boundary. It writes regular files and directories, restores the execute bit, and skips
		// every other entry type by its declared size.
		File dst = new File(destDir);
		if (!dst.exists()) {
			dst.mkdirs();
		}
		String dstCanonical = dst.getCanonicalPath();
		GZIPInputStream gis = new GZIPInputStream(new FileInputStream(tarGzPath));
		try {
			byte[] header = new byte[512];
			while (true) {
				int read = readFully(gis, header);
				// A short read at end of stream or an all-zero block, the tar end marker, finishes
				// extraction.
				if (read < 512 || isAllZero(header)) {
					break;
				}
				// The name is taken only from the 100-byte name field at the start of the header.
				String name = tarString(header, 0, 100);
				if (name.isEmpty() || name.contains("..")) {
					// Skipped entries still consume their data and padding so the next read lands
					// on a header.
					skipTarPayload(gis, tarOctal(header, 124, 12));
					continue;
				}
				// The type flag is the single byte at offset 156.
				char typeFlag = (char) (header[156] & 0xff);
				// The size is an octal text field of 12 bytes at offset 124.
				long size = tarOctal(header, 124, 12);
				File outFile = new File(dst, name.replace('/', File.separatorChar));
				if (!outFile.getCanonicalPath().startsWith(dstCanonical)) {
					throw new IOException("bad tar entry: " + name);
				}
				if (typeFlag == '5' || name.endsWith("/")) {
					outFile.mkdirs();
					skipTarPayload(gis, size);
				} else if (typeFlag == '0' || typeFlag == 0) {
					File parent = outFile.getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(outFile);
					try {
						copyExactly(gis, fos, size);
					} finally {
						fos.close();
					}
					// The mode is octal text at offset 100, and any of the three execute bits
					// counts. Example: 0755 & 0111 is 0111, so the file becomes executable; 0644
					// gives 0.
					long mode = tarOctal(header, 100, 8);
					if ((mode & 0111) != 0) {
						outFile.setExecutable(true, false);
					}
					// The file data was consumed exactly, so only the padding up to the next
					// 512-byte boundary remains to skip.
					skipTarPadding(gis, size);
				} else {
					// Other types, such as links, are skipped whole.
					skipTarPayload(gis, size);
				}
			}
		} finally {
			gis.close();
		}
	}

	/**
	 * Fills buf unless the stream ends first. It returns the byte count, which is short only at
	 * end of stream.
	 */
	private static int readFully(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		while (total < buf.length) {
			int n = in.read(buf, total, buf.length - total);
			if (n < 0) {
				return total;
			}
			total += n;
		}
		return total;
	}

	private static boolean isAllZero(byte[] buf) {
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads a NUL-terminated ASCII field of at most len bytes and trims the surrounding spaces.
	 */
	private static String tarString(byte[] buf, int off, int len) {
		int end = off;
		int limit = off + len;
		while (end < limit && buf[end] != 0) {
			end++;
		}
		return new String(buf, off, end - off, StandardCharsets.US_ASCII).trim();
	}

	/**
	 * Example: the field 00000001750 parses in base 8 to 1000. Empty or malformed fields give 0.
	 */
	private static long tarOctal(byte[] buf, int off, int len) {
		String s = tarString(buf, off, len).trim();
		if (s.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(s, 8);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Copies exactly bytes bytes. Running out early is an error because the next header would
	 * otherwise be read from the middle of the data.
	 */
	private static void copyExactly(InputStream in, FileOutputStream out, long bytes) throws IOException {
		byte[] buf = new byte[8192];
		long left = bytes;
		while (left > 0) {
			int want = (int) Math.min(buf.length, left);
			int n = in.read(buf, 0, want);
			if (n < 0) {
				throw new IOException("unexpected EOF in tar payload");
			}
			out.write(buf, 0, n);
			left -= n;
		}
	}

	/**
	 * Moves past an entry's data and its padding without writing anything.
	 */
	private static void skipTarPayload(InputStream in, long size) throws IOException {
		skipFully(in, size);
		skipTarPadding(in, size);
	}

	private static void skipTarPadding(InputStream in, long size) throws IOException {
		// Example: size 1000 leaves 1000 % 512 = 488, so 24 bytes of padding follow. Size 1024
		// gives (512 - 0) % 512 = 0.
		long pad = (512 - (size % 512)) % 512;
		skipFully(in, pad);
	}

	/**
	 * skip may return 0 without reaching the end of the stream, so the loop then reads a single
	 * byte. If that read hits the end of the stream, the method returns quietly.
	 */
	private static void skipFully(InputStream in, long bytes) throws IOException {
		long remaining = bytes;
		while (remaining > 0) {
			long skipped = in.skip(remaining);
			if (skipped <= 0) {
				if (in.read() < 0) {
					return;
				}
				remaining--;
			} else {
				remaining -= skipped;
			}
		}
	}

	/**
	 * Marks every file in the three possible bin layouts executable for all users. This covers
	 * runtimes unpacked from a zip, where no mode bits are kept.
	 */
	private static void ensureUnixExecuteBits(File jreRoot) {
		if (isWindows()) {
			return;
		}
		File[] binDirs = new File[] {
				new File(jreRoot, "bin"),
				new File(jreRoot, "jre" + File.separator + "bin"),
				new File(jreRoot, "Contents" + File.separator + "Home" + File.separator + "bin")
		};
		for (int d = 0; d < binDirs.length; d++) {
			File[] files = binDirs[d].listFiles();
			if (files == null) {
				continue;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					files[i].setExecutable(true, false);
				}
			}
		}
	}

	/**
	 * Deletes recursively. A null or missing directory is a no-op, and individual delete failures
	 * are ignored.
	 */
	private static void deleteDirectory(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory()) {
					deleteDirectory(children[i]);
				} else {
					children[i].delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * Copies a tree recursively. Files.copy fails on any file that already exists at the target.
	 */
	private static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (!target.exists() && !target.mkdirs()) {
				throw new IOException("Could not create directory: " + target.getAbsolutePath());
			}
			File[] children = source.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					copyDirectory(children[i], new File(target, children[i].getName()));
				}
			}
		} else {
			File parent = target.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			Files.copy(source.toPath(), target.toPath());
		}
	}

	static boolean isCompatibleClientJava(int major) {
		return major >= MIN_CLIENT_JAVA_VERSION && major <= MAX_CLIENT_JAVA_VERSION;
	}

	/**
	 * Looks for a compatible runtime shipped next to the launcher
	 * (jre/ or runtime/ in an install dir, or runtime/ beside it).
	 */
	private static File resolveBundledJavaExecutable() {
		// For each install directory it tries dir/jre, dir/runtime and parent/runtime, and returns
		// the first java that reports a major version from 11 to 16.
		File[] dirs = installDirCandidates();
		for (int i = 0; i < dirs.length; i++) {
			File dir = dirs[i];
			File[] homes = new File[] {
					new File(dir, "jre"),
					new File(dir, "runtime"),
					dir.getParentFile() == null ? null : new File(dir.getParentFile(), "runtime")
			};
			for (int h = 0; h < homes.length; h++) {
				if (homes[h] == null) {
					continue;
				}
				File java = javaExecutableForHome(homes[h].getAbsolutePath());
				if (java != null && isCompatibleClientJava(getJavaMajorVersion(java))) {
					return java;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the launcher jar's folder and that folder's parent, or the classes directory and its
	 * parent when no jar is used. The array is empty when the location is unknown.
	 */
	private static File[] installDirCandidates() {
		List<File> dirs = new ArrayList<File>();
		File jarFile = getLauncherJarFile();
		if (jarFile != null) {
			File jarDir = jarFile.isFile() ? jarFile.getParentFile() : jarFile;
			if (jarDir != null) {
				dirs.add(jarDir);
				File parent = jarDir.getParentFile();
				if (parent != null && !parent.equals(jarDir)) {
					dirs.add(parent);
				}
			}
		}
		return dirs.toArray(new File[dirs.size()]);
	}

	/**
	 * A missing code source, or a location that is not a file URI, makes this return null rather
	 * than throw.
	 */
	private static File getLauncherJarFile() {
		try {
			URL location = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
			if (location == null) {
				return null;
			}
			return new File(location.toURI());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each compatibility check here runs that java binary, so one call can start several
	 * short-lived processes.
	 */
	static File resolveClientJavaExecutable() {
		File bundled = resolveBundledJavaExecutable();
		if (bundled != null) {
			return bundled;
		}
		File managed = javaExecutableForHome(MANAGED_JRE_DIR);
		if (managed != null && isCompatibleClientJava(getJavaMajorVersion(managed))) {
			return managed;
		}
		String javaHome = System.getenv("JAVA_HOME");
		if (javaHome != null && !javaHome.trim().isEmpty()) {
			File java = javaExecutableForHome(javaHome);
			if (java != null && isCompatibleClientJava(getJavaMajorVersion(java))) {
				return java;
			}
		}
		File fromPath = findOnPath(javaExeName());
		if (fromPath != null && isCompatibleClientJava(getJavaMajorVersion(fromPath))) {
			return fromPath;
		}
		return null;
	}

	/**
	 * Tries the three layouts a runtime folder can have: a plain bin, a jre subfolder, and the
	 * Contents/Home bundle used on macOS.
	 */
	private static File javaExecutableForHome(String javaHome) {
		if (javaHome == null || javaHome.isEmpty()) {
			return null;
		}
		String exe = javaExeName();
		File[] candidates = new File[] {
				new File(javaHome, "bin" + File.separator + exe),
				new File(javaHome, "jre" + File.separator + "bin" + File.separator + exe),
				new File(javaHome, "Contents" + File.separator + "Home" + File.separator + "bin" + File.separator + exe)
		};
		for (int i = 0; i < candidates.length; i++) {
			if (candidates[i].isFile()) {
				return candidates[i];
			}
		}
		return null;
	}

	/** Prefer javaw on Windows so no cmd/java console window appears. */
	private static File preferGuiJava(File javaExe) {
		if (javaExe == null || !isWindows()) {
			return javaExe;
		}
		File javaw = new File(javaExe.getParentFile(), "javaw.exe");
		return javaw.isFile() ? javaw : javaExe;
	}

	/**
	 * Directories are checked in PATH order and the first file with the given name wins, without
	 * any version check. Surrounding quotes, as Windows allows in PATH entries, are removed first.
	 */
	private static File findOnPath(String exeName) {
		String pathEnv = System.getenv("PATH");
		if (pathEnv == null) {
			return null;
		}
		String[] parts = pathEnv.split(File.pathSeparator);
		for (int i = 0; i < parts.length; i++) {
			String dirPath = parts[i];
			if (dirPath.startsWith("\"") && dirPath.endsWith("\"") && dirPath.length() >= 2) {
				dirPath = dirPath.substring(1, dirPath.length() - 1);
			}
			File candidate = new File(dirPath, exeName);
			if (candidate.isFile()) {
				return candidate;
			}
		}
		return null;
	}

	private static String javaExeName() {
		return isWindows() ? "java.exe" : "java";
	}

	/**
	 * Any os.name containing win counts as Windows.
	 */
	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win");
	}

	/** Runs "java -version" and returns the major version, or 0 on failure. */
	private static int getJavaMajorVersion(File javaExe) {
		// All output is read before waitFor, so the child never blocks on a full pipe. java
		// -version writes to stderr, which is why the streams are merged.
		try {
			ProcessBuilder pb = new ProcessBuilder(javaExe.getAbsolutePath(), "-version");
			pb.redirectErrorStream(true);
			Process proc = pb.start();
			byte[] data = readAllBytes(proc.getInputStream());
			proc.waitFor();
			String out = new String(data, StandardCharsets.UTF_8);
			return parseJavaMajorVersion(out);
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * Takes the version from the first line that holds a quoted string. Example: "1.8.0_292" gives
	 * 8 through the legacy 1.x branch, "11.0.2" gives 11 and "17" gives 17.
	 */
	static int parseJavaMajorVersion(String versionOutput) {
		if (versionOutput == null || versionOutput.isEmpty()) {
			return 0;
		}
		for (String line : versionOutput.split("\\r?\\n|\\r")) {
			int q1 = line.indexOf('"');
			if (q1 < 0) {
				continue;
			}
			int q2 = line.indexOf('"', q1 + 1);
			if (q2 < 0) {
				continue;
			}
			String v = line.substring(q1 + 1, q2);
			// In the legacy 1.x form, the digit after "1." is the major version.
			if (v.startsWith("1.") && v.length() >= 3) {
				return Integer.parseInt(v.substring(2, 3));
			}
			int dot = v.indexOf('.');
			return dot > 0 ? Integer.parseInt(v.substring(0, dot)) : Integer.parseInt(v);
		}
		return 0;
	}

    /**
     * Reads until end of stream and leaves closing the stream to the caller.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Opens the link with the platform's command. Desktop.browse is used only when starting that
     * command throws.
     */
    private static void openUrl(String url) {
        try {
            if (isWindows()) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else if (System.getProperty("os.name", "").toLowerCase(Locale.US).contains("mac")) {
                new ProcessBuilder("open", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (Exception e) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception ig) { }
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Appends a timestamped header and stack trace to ERROR_LOG. Any failure while logging is
     * swallowed so logging can never raise an error of its own.
     */
    private static void logFatal(String ctx, Exception e) {
        try {
            File dir = new File(LAUNCHER_DIR);
            if (!dir.exists()) dir.mkdirs();
            FileOutputStream fos = new FileOutputStream(ERROR_LOG, true);
            try {
                StringWriter sw = new StringWriter();
                sw.write("[" + new Date() + "] " + ctx + "\n");
                e.printStackTrace(new PrintWriter(sw));
                sw.write("\n");
                fos.write(sw.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static void main(String[] args) {
        // Only Exceptions are logged. Errors such as OutOfMemoryError reach this handler but are
        // not written to the log.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (e instanceof Exception) {
                    logFatal("uncaught:" + t.getName(), (Exception) e);
                }
            }
        });
        try {
            // The system look and feel is set before any component exists, so every widget picks
            // it up.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) { }
        // The frame is built and shown on the EDT, and start then moves the update work onto its
        // own thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() { new Launcher().start(); }
        });
    }
}
