package se.cyvonor.carlotta.rigby.webstart.ui;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Properties;

import se.cyvonor.carlotta.rigby.webstart.Main;

public class AboutPanel extends AboutPanelFxml {

    /**
     * Minutes and seconds are joined by a dot, not a colon.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm.ss");

    public AboutPanel() {
        versionText.setText(getVersion());
        // The {0,date,yyyy} element formats the Date passed in, so the range ends at the year the
        // panel is built.
        copyrightLabel.setText(MessageFormat.format("© 2019-{0,date,yyyy} Example Company", new Date()));
        carlottaIconLabel.setGraphic(WebstartApplication.getDefaultIcon(15.0));

        // show OS and java version info
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");

        String vmName = System.getProperty("java.vm.name");
        String vmVersion = System.getProperty("java.vm.version");
        String vmVendor = System.getProperty("java.vm.vendor");

        // An unset property appears as the word null in these lines.
        osText.setText(String.format("%s %s [%s]", osName, osVersion, osArch));
        jvmText.setText(String.format("%s %s [%s]", vmName, vmVersion, vmVendor));
    }

    public static String getVersion() {
        final Properties properties = new Properties();
        // The name is resolved against Main's package. If the resource is missing, or reading it
        // fails with an IOException, the properties stay empty and every default below applies.
        try (InputStream inputStream = Main.class.getResourceAsStream("launcher.properties")) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (IOException ignored) {
        }

        final String startaCarlottaVersion = System.getProperty("se.cyvonor.carlotta.rigby.webstart.appVersion", "2.0");
        final String carlottaWebstartVersion = properties.getProperty("version", "2.0");
        final String timestamp = properties.getProperty("build.timestamp", "");
        // build.timestamp is parsed as an ISO-8601 instant and shown in the system default time
        // zone; without it the brackets stay empty.
        final String formattedTimestamp = timestamp.isEmpty() ? ""
                : FMT.format(Instant.parse(timestamp).atZone(ZoneId.systemDefault()));
        // With neither the system property nor the resource the result is "2.0 (2.0) []". A
        // build.timestamp that Instant.parse rejects throws out of this method.
        return String.format("%s (%s) [%s]",
                startaCarlottaVersion, carlottaWebstartVersion, formattedTimestamp);
    }
}
