/*
 * Dispatches on the first argument. --install-only loads the manifest, installs it, writes the
 * launcher profile and prints progress. --snapshot needs two more arguments, and --ping prints the
 * server's reply. Anything else opens the Swing window.
 */
package lorbefen;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        // Headless install, without a window.
        if (args.length > 0 && args[0].equals("--install-only")) {
            Installer.Loaded loaded = Installer.loadManifest();
            if (loaded.manifest == null) throw new IllegalStateException(loaded.problem);
            String version = Installer.install(loaded.manifest, new Installer.Progress() {
                long lastPct = -1;
                public void step(String s) { System.out.println("step: " + s); }
                public void bytes(long done, long total, String file) {
                    long pct = total > 0 ? done * 100 / total : 0;
                    // Prints once per 10% band. lastPct starts at -1, and -1/10 is 0 in Java, so 0
                    // to 9% stay quiet and the first line appears at 10%. With a total of 0,
                    // nothing is ever printed.
                    if (pct / 10 != lastPct / 10) { lastPct = pct; System.out.println("  " + file + " " + pct + "%"); }
                }
            });
            LauncherHandoff.writeProfile(version, Places.gameDir(), loaded.manifest.memoryMb);
            System.out.println("installed version " + version + ", profile written, current="
                + Installer.isCurrent(loaded.manifest));
            return;
        }
        if (args.length > 2 && args[0].equals("--snapshot")) {
            Ui.snapshot(Path.of(args[1]), args[2]);
            return;
        }
        if (args.length > 0 && args[0].equals("--ping")) {
            Installer.Loaded loaded = Installer.loadManifest();
            if (loaded.manifest == null) throw new IllegalStateException(loaded.problem);
            System.out.println(ServerPing.ping(loaded.manifest.serverHost, loaded.manifest.serverPort));
            return;
        }

        System.setProperty("sun.java2d.uiScale.enabled", "true");
        SwingUtilities.invokeLater(() -> new Ui().show());
    }
}
