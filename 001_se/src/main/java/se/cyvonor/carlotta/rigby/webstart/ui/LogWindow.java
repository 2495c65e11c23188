/*
 * Shows log text in a read-only monospaced text area and offers a button that opens the log file's
 * folder in the desktop file browser. setSystemOutAndErr starts a daemon thread that blocks on a
 * queue of byte buffers and decodes each one as UTF-8. Each decoded buffer is appended through
 * Main.invokeLater. setLogFile swaps in an action for the button, which stays disabled until then.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

/**
 * Enkel fönster för att presentera inkommande loggmeddelanden.
 *
 */
public class LogWindow extends javax.swing.JFrame {

    private static final String LF = System.getProperty("line.separator");
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton logFileButton;
    private javax.swing.JTextArea outputArea;

    /**
     * Enabled only when the platform Desktop supports browsing to a file's directory. The tooltip
     * shows the absolute path.
     */
    private class LogFileAction extends AbstractAction {

        private final Path p;
        private final Optional<Desktop> desktop;

        LogFileAction(Path p) {
            super("Visa loggfil...");
            this.p = p;
            String description = String.format("Visa ”%s”", p.toAbsolutePath());
            putValue(Action.SHORT_DESCRIPTION, description);

            if (Desktop.isDesktopSupported()) {
                desktop = Optional.of(Desktop.getDesktop())
                        .filter(d -> d.isSupported(Desktop.Action.BROWSE_FILE_DIR));
            } else {
                desktop = Optional.empty();
            }
            setEnabled(desktop.isPresent());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Does nothing when no suitable Desktop was found.
            desktop.ifPresent(d -> d.browseFileDirectory(p.toFile()));
        }

    }

    /**
     * Skapar nytt fönster (men visar det inte)
     */
    public LogWindow() {
        initComponents();
        setLocationByPlatform(true);
    }

    /**
     * Startar en läsartråd som hämtar loggmeddelanden från kön och lägger
     * till dem i fönstret.
     */
    public void setSystemOutAndErr(BlockingQueue<byte[]> logBuffers) {
        // Each take blocks until a buffer arrives. Every buffer is decoded on its own and appended
        // as-is with no newline added, so the buffers must carry their own line ends.
        Runnable outputReader = () -> {
            while (true) {
                String line;
                try {
                    line = new String(logBuffers.take(), StandardCharsets.UTF_8);
                } catch (InterruptedException iEx) {
                    // Interrupting the thread ends the loop by throwing LaunchException out of the
                    // reader.
                    throw new LaunchException(iEx);
                }
                // line is a fresh effectively final variable on each pass, so each lambda captures
                // its own buffer's text.
                Main.invokeLater(() -> appendLine(line));
            }
        };
        // Daemon, so the reader blocked on take does not keep the JVM alive after the windows close.
        final Thread outputReaderThread = new Thread(outputReader, "Output Reader Thread");
        outputReaderThread.setDaemon(true);
        outputReaderThread.start();
    }

    private void appendLine(String line) {
        Document document = outputArea.getDocument();
        try {
            // Appends at the end, then moves the caret there so the scroll pane follows new text.
            // A failed insert is dropped silently.
            document.insertString(document.getLength(), line, null);
            outputArea.setCaretPosition(document.getLength());
        } catch (BadLocationException e) {
        }
    }

    /**
     * Sätter loggfilen.
     *
     * @param logFile loggfil
     */
    public void setLogFile(Path logFile) {
        // setAction replaces the placeholder text and disabled state with the action's name,
        // tooltip and enabled flag.
        logFileButton.setAction(new LogFileAction(logFile));
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        outputArea = new JTextArea();
        logFileButton = new JButton();

        setTitle("Loggmeddelanden");
        // Leaves the window with the default icon when Main supplies none.
        setIconImage(Main.getIconImage().orElse(null));

        outputArea.setEditable(false);
        outputArea.setColumns(20);
        outputArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        outputArea.setRows(5);
        jScrollPane1.setViewportView(outputArea);

        // Placeholder until setLogFile installs a real action.
        logFileButton.setText("Loggfil saknas");
        logFileButton.setEnabled(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The button sits right-aligned under the scroll pane, which takes all extra width and
        // height.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(logFileButton))
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 1265, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(logFileButton)
                                .addContainerGap())
        );

        pack();
    }

}
