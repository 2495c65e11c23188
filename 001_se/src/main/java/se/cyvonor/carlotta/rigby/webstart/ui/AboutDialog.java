package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import se.cyvonor.carlotta.rigby.webstart.Main;

/**
 * Om-dialogrutan. Visar information om systemet.
 *
 */
public class AboutDialog extends javax.swing.JDialog {

    /**
     * Output pattern for the build timestamp. Note the dot, not a colon, between minutes and
     * seconds.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm.ss");
    /**
     * Hides rather than disposes, so the same dialog instance can be shown again. Closing through
     * the window frame instead disposes it, per the close operation set in initComponents.
     */
    private final Action okAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };
    private javax.swing.JLabel copyrightLabel;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JButton okButton;

    public AboutDialog(Frame parent) {
        // True makes the dialog modal. initComponents later narrows the modality type to
        // document-modal.
        super(parent, "StartaCarlotta", true);
        initComponents();
        // The label text left by initComponents is a MessageFormat pattern whose date argument is
        // formatted as a year. Passing the current date therefore makes the range end at this
        // year.
        String copyrightText = MessageFormat.format(copyrightLabel.getText(), new Date());
        copyrightLabel.setText(copyrightText);

        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");

        String vmName = System.getProperty("java.vm.name");
        String vmVersion = System.getProperty("java.vm.version");
        String vmVendor = System.getProperty("java.vm.vendor");

        // Rows are appended in the order Version, OS, Java, JVM inside one table. The html prefix
        // makes the JLabel render the markup instead of showing it literally.
        StringBuilder buf = new StringBuilder();
        buf.append("<html><table>");
        addRow(buf, "Version", getVersion());
        addRow(buf, "OS", osName + osVersion + " [" + osArch + "]");
        addRow(buf, "Java", System.getProperty("java.version"));
        addRow(buf, "JVM", vmName + " " + vmVersion + " [" + vmVendor + "]");
        buf.append("</table>");
        infoLabel.setText(buf.toString());

        // Enter fires OK through the root pane's default button, and wrapCancelButton adds Escape
        // and a menu-shortcut key, so these keyboard paths also end in okAction.
        getRootPane().setDefaultButton(okButton);
        ButtonAction.wrapCancelButton(okButton);

        // Sizes the dialog to the preferred sizes of the rewritten labels. Packing before the
        // texts were replaced would size it for the placeholder text.
        pack();
    }

    /**
     * Returns "system version (properties version) [local build time]". With no system property
     * and no resource this yields "1.0 (1.0) []". The system property supplies only the first
     * part, and the other two come from the resource.
     */
    public static String getVersion() {
        Properties properties = new Properties();
        // The relative resource name resolves against Main's package. Try-with-resources closes
        // the stream even when load throws.
        try (
                InputStream inputStream = Main.class.
                        getResourceAsStream("launcher.properties")) {
            // A missing resource or a read failure is ignored. The properties then stay empty and
            // the defaults below apply.
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (IOException excp) {
        }

        // Read from the JVM system properties, not from the resource, with "1.0" as the default.
        String startaCarlottaVersion = System.getProperty("se.cyvonor.carlotta.rigby.webstart.appVersion", "1.0");
        String carlottaWebstartVersion = properties.getProperty("version", "1.0");
        // A non-empty build.timestamp must be an ISO-8601 instant that Instant.parse accepts. A
        // malformed value makes the parse below throw DateTimeParseException out of getVersion.
        String timestamp = properties.getProperty("build.timestamp", "");

        // Convert to local timezone; without a timestamp the brackets stay empty
        String formattedTimestamp = timestamp.isEmpty() ? ""
                : FMT.format(Instant.parse(timestamp).atZone(ZoneId.systemDefault()));

        return String.format("%s (%s) [%s]",
                startaCarlottaVersion,
                carlottaWebstartVersion,
                formattedTimestamp);
    }

    /**
     * Appends one row with a right-aligned header cell and a value cell. Name and value are
     * inserted verbatim into the markup.
     */
    private static void addRow(StringBuilder buf, String name, String value) {
        buf.append("<tr><th align=right>");
        buf.append(name);
        buf.append("</th><td>");
        buf.append(value);
        buf.append("</td></tr>");
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        iconLabel = new javax.swing.JLabel();
        copyrightLabel = new javax.swing.JLabel();
        infoLabel = new javax.swing.JLabel();
        okButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Document-modal blocks the other windows in the parent's owner hierarchy rather than
        // every window of the application.
        setModalityType(java.awt.Dialog.ModalityType.DOCUMENT_MODAL);

        iconLabel.setIcon(new ImageIcon(getClass().getResource("/se/cyvonor/carlotta/rigby/webstart/icon_128x128.png"))); // NOI18N

        copyrightLabel.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 11));
        copyrightLabel.setForeground(new java.awt.Color(153, 153, 153));
        // The constructor fills the {0,date,yyyy} placeholder with the current year.
        copyrightLabel.setText("© 2019-{0,date,yyyy} Nordvik Software Ltd");

        infoLabel.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 11));
        // Placeholder only. The constructor replaces it with the real system table.
        infoLabel.setText("<html><table><tr><font size=-2><th align=right>OS</th><td>MacOS X</td></font></tr></table>");
        infoLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        // setAction runs before setText, so the "OK" label overrides the empty name taken from the
        // action.
        okButton.setAction(okAction);
        okButton.setText("OK");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(iconLabel)
                                                .addGap(12, 12, 12)
                                                .addComponent(infoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(copyrightLabel)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(okButton)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(iconLabel)
                                                .addGap(0, 0, Short.MAX_VALUE))
                                        .addComponent(infoLabel))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addComponent(okButton)
                                        .addComponent(copyrightLabel))
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents
}
