package lorbefen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The launcher window. One full-frame illustration with the realm name, an info paragraph, the
 * Play button and its status line, a progress bar, the news panel and the version footer drawn
 * over the top.
 */
public final class Ui {

    static final int W = 1000, H = 640;

    // Regions, measured off the art: the panel's flat face and the button's rounded face.
    static final int PX = 62, PW = 324, CARD_Y = 296, CARD_H = 66;
    static final int BTN_X = 62, BTN_Y = 466, BTN_W = 324, BTN_H = 78;

    // Text rows under the realm name.
    static final int INFO_Y = 380; // info paragraph
    static final int PROG_Y = 408; // progress bar
    static final int FOOT_Y = 595; // footer: pinned, never moves

    // The crier: the news panel, top right.
    static final int CRIER_X = 688, CRIER_Y = 112, CRIER_W = 256, CRIER_B = 254;

    // Sampled from the art, so our text reads as part of the painting.
    static final Color INK = new Color(0xF3E7C9), INK_DIM = new Color(0xC9B791);
    static final Color GOLD = new Color(0xD9B25A), GOLD_HI = new Color(0xF4DC97);
    static final Color GOLD_LO = new Color(0x8A6A2A);
    /** For problems the player can fix. */
    static final Color WARN = new Color(0xF2A58E);
    static final Color FOOT = new Color(0x8F8068);
    // Dark ink for the news panel's text.
    static final Color PARCH_INK = new Color(0x3A2A17);
    /** The news headings. */
    static final Color PARCH_HEAD = new Color(0x6B4A1C);

    enum State { LOADING, READY, WORKING, HANDED_OFF, PROBLEM }

    private final JFrame frame = new JFrame("Lorbefen");
    private final Canvas canvas = new Canvas();
    /**
     * Two threads let the ping run on its fixed schedule while an install or a pack-list load is
     * busy. They are daemon threads, so they never keep the JVM alive on their own.
     */
    private final ScheduledExecutorService bg =
            Executors.newScheduledThreadPool(2, r -> {
                Thread t = new Thread(r, "lorbefen-bg");
                t.setDaemon(true);
                return t;
            });

    // Loaded once in the constructor, so painting never touches the disk.
    private BufferedImage imgBg, imgPlay, imgHover, imgBusy;
    private final String serif; // whatever is installed, best look first

    /**
     * These fields are read and written on the event thread. Background work hands its results
     * back through invokeLater.
     */
    private State state = State.LOADING;
    private Manifest manifest;
    private boolean fromCache;
    private String subtitle = "Reading the pack list…"; // the button's label
    private String info = "";       // one calm paragraph, under the realm name
    private boolean infoWarn;       // warning colour only when the player has to do something
    private long progDone, progTotal;
    private String progLabel = "";
    private ServerPing.Result ping;
    /** What the button does in the problem state. */
    private Runnable problemAction;
    private boolean hoverBtn, hoverMin, hoverClose;

    Ui() {
        // Pick a serif that is actually installed, falling back to the logical "Serif" font.
        Set<String> installed =
                new HashSet<>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getAvailableFontFamilyNames()));
        String pick = "Serif";
        for (String f : new String[] {"Palatino Linotype", "Book Antiqua", "Constantia", "Georgia"}) {
            if (installed.contains(f)) { pick = f; break; }
        }
        serif = pick;
        imgBg = art("bg");
        imgPlay = art("play");
        imgHover = art("playhover");
        imgBusy = art("busy");
    }

    /** A panel image from the resources, or a blank pixel if it cannot be read. */
    private static BufferedImage art(String name) {
        // A missing resource or an unreadable image lands in the catch and becomes a blank pixel,
        // so a bad asset paints nothing rather than stopping the launcher.
        try (InputStream in = Ui.class.getResourceAsStream("/lorbefen/art/" + name + ".png")) {
            return ImageIO.read(in);
        } catch (Exception e) {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
    }

    void show() {
        // setUndecorated must run before pack or setVisible, because Swing rejects it once the
        // frame is displayable. The window controls, the drag strip and the close button are all
        // drawn and handled in this class.
        frame.setUndecorated(true); // we paint our own window controls
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        BufferedImage icon = art("icon");
        List<Image> sizes = new ArrayList<>();
        for (int s : new int[] {16, 24, 32, 48, 64, 128, 256}) {
            sizes.add(icon.getScaledInstance(s, s, Image.SCALE_SMOOTH));
        }
        frame.setIconImages(sizes);
        canvas.setPreferredSize(new Dimension(W, H));
        frame.setContentPane(canvas);
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);

        Mouse m = new Mouse();
        canvas.addMouseListener(m);
        canvas.addMouseMotionListener(m);

        // Show the window before loading anything.
        frame.setVisible(true);

        loadManifest();
        // The first run fires at once and returns early while the manifest is still null.
        // loadManifest queues its own ping once the list arrives.
        bg.scheduleWithFixedDelay(this::refreshPing, 0, 30, TimeUnit.SECONDS);
    }

    // --snapshot: build the real component in memory and paint it to a PNG.
    static void snapshot(Path out, String mode) throws Exception {
        Ui ui = new Ui();
        Installer.Loaded loaded = Installer.loadManifest();
        ui.manifest = loaded.manifest;
        ui.fromCache = loaded.fromCache;
        ui.ping = new ServerPing.Result(true, 3, 10); // a populated realm for the picture

        // Dress the canvas in the state being shown, or leave it as it boots.
        switch (mode) {
            case "ready" -> {
                ui.readyText();
            }
            case "working" -> {
                ui.set(State.WORKING, "Downloading Cobblemon-fabric-1.8.4", "", false);
                ui.progDone = 87L * 1024 * 1024;
                ui.progTotal = 136L * 1024 * 1024;
                ui.progLabel = "Cobblemon-fabric-1.8.4";
            }
            case "handed" -> ui.set(State.HANDED_OFF,
                    "Now press Play in the Minecraft Launcher", handedText(ui.manifest), false);
            case "nolauncher" -> {
                // The launcher is missing: the button routes the player to get it.
                ui.ping = null;
                ui.needLauncher();
            }
            default -> {
            }
        }

        // Hover has no case in the switch and falls through default, so it gets the ready text and
        // the hover frame here.
        if (mode.equals("hover")) {
            ui.readyText();
            ui.hoverBtn = true;
        }

        // Paint the real component at 2x so the image is crisp.
        BufferedImage img = new BufferedImage(W * 2, H * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.scale(2, 2);
        // The component is never shown here, so it is sized by hand before painting.
        ui.canvas.setSize(W, H);
        ui.canvas.paintComponent(g);
        g.dispose();
        ImageIO.write(img, "png", out.toFile());
    }

    // ---- state ------------------------------------------------------------------------------

    private void loadManifest() {
        set(State.LOADING, "Loading…", "", false);
        bg.execute(() -> {
            Installer.Loaded loaded = Installer.loadManifest();
            SwingUtilities.invokeLater(() -> {
                manifest = loaded.manifest;
                fromCache = loaded.fromCache;

                // A missing manifest is checked before the launcher, because without a pack list
                // there is nothing to hand over.
                if (manifest == null) {
                    problem(loaded.problem + " Check your internet connection, then press Play to try again.",
                            "Try again", this::loadManifest);
                    return;
                }
                if (!LauncherHandoff.launcherSetUp()) {
                    // No official launcher, no game to hand over to.
                    needLauncher();
                    return;
                }
                readyText();
                // This must come after readyText, which overwrites info. A problem that comes back
                // with a manifest means the cached list was used.
                if (loaded.problem != null) {
                    // We have a pack list, but from last time rather than the network - say so.
                    info = "Offline: using the pack list from last time. " + loaded.problem;
                    infoWarn = true;
                }
                canvas.repaint();
                // Ping now, instead of waiting up to 30 seconds for the next scheduled run.
                bg.execute(this::refreshPing);
            });
        });
    }

    private void readyText() {
        // A fresh install says how big the download is.
        String sub;
        // The manifest must be non-null here. The order matters: current first, then a missing
        // installed version means a fresh install, and anything else is an update.
        if (Installer.isCurrent(manifest)) sub = "Ready to play";
        else if (Installer.installedPackVersion() == null)
            sub = "First time: downloads about " + mb(manifest.totalBytes());
        else sub = "Update ready";
        String steps = "1. Press Play here.  2. The Minecraft Launcher opens.  3. Press Play there too.";
        // A newer launcher gets a short note ahead of the steps.
        if (manifest.launcherVersion != null && newer(manifest.launcherVersion, "1.0.0")) {
            set(State.READY, sub,
                    "A new Lorbefen launcher is out - get it from realm-launcher.example. " + steps, false);
            return;
        }
        set(State.READY, sub, steps, false);
    }

    /** The official launcher is missing: explain, and point the player to it. */
    private void needLauncher() {
        problem("Lorbefen needs the official Minecraft Launcher. Install it, open it once and sign in "
                + "with your Microsoft account, then come back and press Play.",
                "Get the Minecraft Launcher", () -> {
                    browse("https://www.minecraft.net/download");
                    // The first press opens the browser. It only swaps the action, so the next
                    // press re-runs the whole pack-list load.
                    loadManifestLater();
                });
    }

    private void loadManifestLater() {
        // The next press of the button re-checks from the start.
        problemAction = this::loadManifest;
    }

    private void play() {
        if (manifest == null) { loadManifest(); return; }
        if (!LauncherHandoff.launcherSetUp()) { needLauncher(); return; }
        // Keep a local copy, so a reload that replaces manifest mid-install cannot change what is
        // being installed.
        Manifest m = manifest;

        set(State.WORKING, "Checking files", "", false);
        // Zeroing progTotal hides the bar until the first bytes callback arrives, so the previous
        // run's progress never shows.
        progDone = 0; progTotal = 0; progLabel = "";

        bg.execute(() -> {
            try {
                // The progress callbacks arrive on the worker thread and are moved to the event
                // thread before they touch any fields.
                String versionId = Installer.install(m, new Installer.Progress() {
                    @Override public void step(String s) {
                        SwingUtilities.invokeLater(() -> { subtitle = s; canvas.repaint(); });
                    }
                    @Override public void bytes(long done, long total, String label) {
                        SwingUtilities.invokeLater(() -> {
                            progDone = done; progTotal = total; progLabel = label;
                            canvas.repaint();
                        });
                    }
                });
                // Write the launcher profile only when it is out of date.
                if (!LauncherHandoff.profileCurrent(versionId, Places.gameDir(), m.memoryMb)) {
                    // Return without opening the launcher. The retry re-runs play, and the profile
                    // check runs again then.
                    if (LauncherHandoff.launcherRunning()) {
                        // The launcher is open: ask the player to close it before the profile is written.
                        SwingUtilities.invokeLater(() -> problem(
                                "The Minecraft Launcher is open. Close it so Lorbefen can add its "
                                        + "profile, then press Play again.",
                                "Press Play again", this::play));
                        return;
                    }
                    LauncherHandoff.writeProfile(versionId, Places.gameDir(), m.memoryMb);
                }
                boolean opened = LauncherHandoff.openLauncher();
                // openLauncher runs off the event thread, and only its result is applied here.
                SwingUtilities.invokeLater(() -> {
                    if (!opened) { needLauncher(); return; }
                    set(State.HANDED_OFF, "Now press Play in the Minecraft Launcher",
                            handedText(m), false);
                });
            } catch (Exception e) {
                // Some exceptions carry no message; toString at least gives the class name.
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                // Any FileSystemException, AccessDeniedException included, is reported as a file
                // being in use.
                if (e instanceof AccessDeniedException || e instanceof FileSystemException) {
                    msg = "A file is in use. If Minecraft is running, close it first. ("
                            + msg + ")";
                }
                final String shown = msg;
                SwingUtilities.invokeLater(() -> problem("Something went wrong: " + shown, "Try again", this::play));
            }
        });
    }

    private static String handedText(Manifest m) {
        return "The Minecraft Launcher is opening. Press its green Play button (sign in there "
                + "the first time) and you join Lorbefen.";
    }

    private void refreshPing() {
        Manifest m = manifest;
        if (m == null) return;
        ServerPing.Result r = ServerPing.ping(m.serverHost, m.serverPort);
        SwingUtilities.invokeLater(() -> { ping = r; canvas.repaint(); });
    }

    private void problem(String message, String buttonText, Runnable action) {
        problemAction = action;
        set(State.PROBLEM, buttonText, message, true);
    }

    private void set(State s, String sub, String text, boolean warn) {
        state = s; subtitle = sub; info = text; infoWarn = warn;
        canvas.repaint();
    }

    private void pressButton() {
        switch (state) {
            // Presses during LOADING and WORKING are ignored, so a second install cannot start
            // while one is running.
            case READY, HANDED_OFF -> play();
            case PROBLEM -> { if (problemAction != null) problemAction.run(); }
            default -> { }
        }
    }

    private static void browse(String url) {
        try { Desktop.getDesktop().browse(URI.create(url)); } catch (Exception ignored) { }
    }

    // ---- helpers ----------------------------------------------------------------------------

    static String mb(long bytes) {
        // Zero or negative sizes read as "a few MB". Example: 136 MiB reads as "136 MB", and 200
        // KB rounds to 0 and is clamped to "1 MB".
        if (bytes <= 0) return "a few MB";
        long m = Math.max(1, Math.round(bytes / 1_048_576.0));
        return m + " MB";
    }

    /** True when {@code a} is a newer dotted version than {@code b}. Unparseable parts count as 0. */
    static boolean newer(String a, String b) {
        // Missing parts count as 0. "1.0" vs "1.0.0" is not newer, and "1.10" vs "1.2" is newer
        // because 10 > 2.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? parse(x[i]) : 0, yi = i < y.length ? parse(y[i]) : 0;
            if (xi != yi) return xi > yi;
        }
        return false;
    }

    private static int parse(String s) {
        // Everything from the first non-digit is dropped: "0-beta" gives 0, and "rc1" leaves "",
        // which fails to parse and also gives 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*", "")); }
        catch (Exception e) { return 0; }
    }

    private Font font(int style, float size) {
        // The Font constructor only takes an int size. Building at size 1 and then deriving with a
        // float allows sizes like 14.5.
        return new Font(serif, style, 1).deriveFont(size);
    }

    /** Headings want letter-spacing. */
    private static Font tracked(Font f, double letterSpacing) {
        return f.deriveFont(Map.of(TextAttribute.TRACKING, letterSpacing));
    }

    private static Color withAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /** Ellipsise to fit a pixel width: a single line must never wrap. */
    private static String fit(Graphics2D g, String s, int maxPx) {
        FontMetrics fm = g.getFontMetrics();
        if (fm.stringWidth(s) <= maxPx) return s;
        String t = s;
        while (t.length() > 1 && fm.stringWidth(t + "…") > maxPx) t = t.substring(0, t.length() - 1);
        return t + "…";
    }

    /** Greedy pixel word-wrap; a word wider than the line gets a line of its own. */
    static List<String> wrap(FontMetrics fm, String s, int maxPx) {
        List<String> out = new ArrayList<>();
        for (String para : s.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String trial = line.length() == 0 ? word : line + " " + word;
                // The test on line length lets a too-wide word sit alone on its own line and
                // overflow, rather than loop. Each "\n" starts a new paragraph, and an empty
                // paragraph gives an empty line.
                if (fm.stringWidth(trial) > maxPx && line.length() > 0) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(trial);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    // ---- canvas -----------------------------------------------------------------------------

    private final class Canvas extends JComponent {
        @Override protected void paintComponent(Graphics gr) {
            // Painting works on a copy, so the hints and the dispose do not leak into the caller's
            // Graphics.
            Graphics2D g = (Graphics2D) gr.create();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            // The background, full frame, then the hover tints of the window controls.
            g.drawImage(imgBg, 0, 0, W, H, null);
            // These rectangles match the inMin and inClose hit tests: x 918 to 951, and 952 to the
            // edge, within the top 34 px.
            if (hoverMin) { g.setColor(new Color(255, 255, 255, 22)); g.fillRect(918, 1, 34, 33); }
            if (hoverClose) { g.setColor(new Color(194, 56, 58, 170)); g.fillRect(952, 1, 47, 33); }

            // Painting order is stacking order: later calls draw over earlier ones.
            paintRealm(g);
            paintInfo(g);
            paintButton(g);
            paintProgress(g);
            paintFooter(g);
            paintCrier(g);
            g.dispose();
        }

        /** The realm name, centred on the panel. */
        private void paintRealm(Graphics2D g) {
            Manifest m = manifest;
            String name = m == null ? "The Realm" : m.realmName;
            g.setColor(INK);
            g.setFont(tracked(font(Font.BOLD, 16f), 0.04));
            FontMetrics fm = g.getFontMetrics();
            String shown = fit(g, name, PW - 28);
            // The baseline at 335 lies inside the card's face, which runs from 296 to 362.
            int x = PX + (PW - fm.stringWidth(shown)) / 2, y = 335;
            g.drawString(shown, x, y);

            // The server's status under the name; its baseline at 354 keeps it inside the face.
            ServerPing.Result p = ping;
            if (p == null) return;
            String status = p.online() ? p.players() + " of " + p.max() + " online" : "Offline";
            g.setFont(font(Font.PLAIN, 12.5f));
            g.setColor(INK_DIM);
            g.drawString(status, PX + (PW - g.getFontMetrics().stringWidth(status)) / 2, 354);
        }

        /** The info paragraph sits in the band under the realm name, above the button. */
        private void paintInfo(Graphics2D g) {
            if (info == null || info.isEmpty()) return;
            g.setFont(font(Font.PLAIN, 14.5f));
            g.setColor(infoWarn ? WARN : INK_DIM);
            FontMetrics fm = g.getFontMetrics();
            // Baselines fall at 392, 410, 428 and 446, so at most four lines fit before the button
            // art starts at 456. WORKING always sets an empty info, so the paragraph never
            // collides with the bar at PROG_Y.
            int y = 392;
            for (String line : wrap(fm, info, PW)) {
                if (y > 454) break;
                g.drawString(line, PX, y);
                y += 18;
            }
        }

        /**
         * The painted button: the busy frame while loading or working, otherwise the hover or
         * normal frame, with the status line centred on it.
         */
        private void paintButton(Graphics2D g) {
            boolean busy = state == State.LOADING || state == State.WORKING;
            // Drawn at 344x98, slightly larger than the button's hit area.
            g.drawImage(busy ? imgBusy : hoverBtn ? imgHover : imgPlay, 52, 456, 344, 98, null);

            g.setFont(tracked(font(Font.PLAIN, 13f), 0.06));
            g.setColor(busy ? INK_DIM : new Color(0xF3D6B0));
            FontMetrics fm = g.getFontMetrics();
            String label = subtitle == null ? "" : subtitle;
            label = fit(g, label, BTN_W - 24);
            g.drawString(label, BTN_X + (BTN_W - fm.stringWidth(label)) / 2, BTN_Y + 62);
        }

        /** A determinate bar while downloading. */
        private void paintProgress(Graphics2D g) {
            // An unknown total (zero or less) shows no bar at all rather than an empty one.
            if (state != State.WORKING || progTotal <= 0) return;
            int x = PX, y = PROG_Y, w = PW, h = 12;
            g.setColor(new Color(0x0B0810));
            g.fillRect(x, y, w, h);
            g.setColor(GOLD_LO);
            g.setStroke(new BasicStroke(1f));
            g.drawRect(x, y, w, h);
            // The fraction is clamped, so a done count above the total still stops at 100%.
            // Example: 87 of 136 MiB gives 0.64, which is round(320 × 0.64) = 205 px of fill and
            // "64%".
            double frac = Math.min(1.0, progDone / (double) progTotal);
            // Subtracting 4 leaves a 2 px inset inside the border on each side.
            int fw = (int) Math.round((w - 4) * frac);
            if (fw > 0) {
                g.setPaint(new GradientPaint(x + 2, 0, GOLD_LO, x + 2 + fw, 0, new Color(0xF7E3A6)));
                g.fillRect(x + 2, y + 2, fw, h - 3);
            }
            g.setFont(font(Font.PLAIN, 12.5f));
            g.setColor(INK_DIM);
            // w − 50 keeps the caption clear of the right-aligned percentage.
            String cap = fit(g, progLabel + " — " + mb(progDone) + " of " + mb(progTotal), w - 50);
            g.drawString(cap, x, y + 27);
            String pct = Math.round(frac * 100) + "%";
            g.drawString(pct, x + w - g.getFontMetrics().stringWidth(pct), y + 27);
        }

        private void paintFooter(Graphics2D g) {
            g.setFont(font(Font.PLAIN, 11.5f));
            g.setColor(FOOT);
            Manifest m = manifest;
            String left = m == null ? "Minecraft · Fabric"
                    : "Minecraft " + m.minecraft + " · Fabric " + m.fabricLoader
                    + " · Pack " + m.packVersion + (fromCache ? " (offline)" : "");
            g.drawString(left, PX, FOOT_Y);

            g.drawString("Lorbefen 1.0.0",
                    PX + PW - g.getFontMetrics().stringWidth("Lorbefen 1.0.0"), FOOT_Y);
        }

        /** The news panel: headings and wrapped paragraphs, clipped at the panel's bottom. */
        private void paintCrier(Graphics2D g) {
            Manifest m = manifest;
            int x = CRIER_X, y = CRIER_Y;
            int text = x, wrapPx = CRIER_W;
            // No news: say so.
            if (m == null || m.news.isEmpty()) {
                g.setFont(font(Font.ITALIC, 14f));
                g.setColor(PARCH_INK);
                g.drawString(m == null ? "Awaiting word from the realm…" : "No news today.",
                        text, y + 16);
                return;
            }
            for (Manifest.News n : m.news) {
                // An item with an empty title gets no heading and no 14 px step.
                if (!n.title.isEmpty()) {
                    g.setFont(tracked(font(Font.BOLD, 11.5f), 0.08));
                    g.setColor(PARCH_HEAD);
                    y += 14;
                    // Once a baseline would pass CRIER_B, painting stops and every later item is
                    // dropped.
                    if (y > CRIER_B) return;
                    g.drawString(fit(g, n.title.toUpperCase(), wrapPx), text, y);
                }
                g.setFont(font(Font.PLAIN, 14f));
                g.setColor(PARCH_INK);
                for (String line : wrap(g.getFontMetrics(), n.text, wrapPx)) {
                    y += 18;
                    if (y > CRIER_B) return;
                    g.drawString(line, text, y);
                }
                y += 8;
            }
        }
    }

    private final class Mouse extends MouseAdapter {
        private boolean inBtn(Point p) {
            // The bounds are half-open, so the button is exactly BTN_W by BTN_H pixels.
            return p.x >= BTN_X && p.x < BTN_X + BTN_W && p.y >= BTN_Y && p.y < BTN_Y + BTN_H;
        }
        private boolean inMin(Point p) { return p.y < 34 && p.x >= 918 && p.x < 952; }
        private boolean inClose(Point p) { return p.y < 34 && p.x >= 952; }

        @Override public void mouseMoved(MouseEvent e) {
            Point p = e.getPoint();
            // No hover while busy, which matches paintButton showing the busy frame in those
            // states.
            boolean b = inBtn(p) && state != State.LOADING && state != State.WORKING;
            boolean mi = inMin(p), cl = inClose(p);
            // Repaint only when a hover flag changes, not on every mouse move.
            if (b != hoverBtn || mi != hoverMin || cl != hoverClose) {
                hoverBtn = b; hoverMin = mi; hoverClose = cl;
                canvas.setCursor(b ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        : Cursor.getDefaultCursor());
                canvas.repaint();
            }
        }

        @Override public void mouseExited(MouseEvent e) {
            hoverBtn = hoverMin = hoverClose = false;
            canvas.repaint();
        }

        // Set while the title strip is being dragged to move the undecorated window.
        private Point dragFrom;
        @Override public void mousePressed(MouseEvent e) {
            Point p = e.getPoint();
            // Only the top 34 px strip drags, and the controls are excluded. The press point is
            // kept in canvas coordinates, which line up with the frame because the content pane
            // sits at the frame's origin.
            dragFrom = (p.y < 34 && !inMin(p) && !inClose(p)) ? p : null;
        }
        @Override public void mouseDragged(MouseEvent e) {
            if (dragFrom == null) return;
            Point now = e.getLocationOnScreen();
            frame.setLocation(now.x - dragFrom.x, now.y - dragFrom.y);
        }
        @Override public void mouseReleased(MouseEvent e) {
            Point p = e.getPoint();
            // A release that ends a drag does nothing else, so letting go over a control neither
            // closes nor minimises.
            if (dragFrom != null) { dragFrom = null; return; }
            if (!SwingUtilities.isLeftMouseButton(e)) return;
            if (inClose(p)) System.exit(0);
            else if (inMin(p)) frame.setState(Frame.ICONIFIED);
            else if (inBtn(p)) pressButton();
        }
    }
}
