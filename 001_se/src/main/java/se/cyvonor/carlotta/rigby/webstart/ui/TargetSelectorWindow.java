/*
 * Shows a Swing window that lists launch targets, starts the selected one and switches to a JavaFX
 * progress view while a launch runs. Shared state lives in Value objects: the launcher, the
 * focused target and the stage. A card name is derived from the stage and the list size, and
 * listeners on these values switch the visible card, the button's action and whether launching is
 * enabled. ManagerEvent notifications move the stage forward and refill the list from catalog
 * events. Dropped files or URI lists become install requests, and double clicks and the Enter key
 * go through the single button.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.desktop.AboutEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.TransferHandler.TransferSupport;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.events.ManagerEvent;

public class TargetSelectorWindow extends JFrame {

    /**
     * IDLE shows the list or the empty card with the launch action. IN_PROGRESS shows the progress
     * card. DONE keeps the progress card and puts the OK action on the button, and pressing OK
     * returns to IDLE.
     */
    private enum Stage {
        IDLE, IN_PROGRESS, DONE
    }
    
    /**
     * makeFlavor turns a ClassNotFoundException into a LaunchException, so a bad flavor string
     * fails when the class is initialised.
     */
    private static final DataFlavor URI_FLAVOR = makeFlavor("text/uri-list;representationclass=java.lang.String");
    
    /**
     * These names are both the keys used when adding panels to outerPanel's CardLayout and the
     * values computed into currentCard, so the two uses must match.
     */
    private static final String
        EMPTY_CARD = "empty",
        MAIN_CARD = "main",
        PROGRESS_CARD = "progress";
    
    private final TargetListCellRenderer cellRenderer = new TargetListCellRenderer();
    /**
     * Sends a launch request for the focused target's source to whatever launcher is current at
     * click time.
     */
    private final Action launchAction = new AbstractAction("Starta") {
        @Override
        public void actionPerformed(ActionEvent e) {
            launcher.getValue().accept(Request.launch(focus.getValue().getSource()));
        }
    };
    
    /**
     * Setting IDLE makes the currentCard listener leave the progress card and makes the stage
     * listener put launchAction back on the button.
     */
    private final Action doneAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
            stage.setValue(Stage.IDLE);
        }
    };

    /**
     * Stays null until setLauncher is called.
     */
    private final Value<Consumer<Request>> launcher = new Value<>();
    private final Value<Target> focus;
    private final Value<Stage> stage = new Value<>(Stage.IDLE);
    private final Value<String> currentCard;
    private final ProgressPanel progressPanel;
    
    private final TargetListModel targetListModel = new TargetListModel();
    
    public TargetSelectorWindow() {
        // Must run first: it creates outerPanel, targetList and theButton, which every later step
        // uses.
        initComponents();
        this.progressPanel = new ProgressPanel();
        final JFXPanel progressHost = new JFXPanel();
        progressHost.setScene(new Scene(progressPanel));
        outerPanel.add(progressHost, PROGRESS_CARD);
        targetList.setModel(targetListModel);
        targetList.setCellRenderer(cellRenderer);
        ListModelValue<Object> listModelValue = new ListModelValue<>(targetList);
        // combine recomputes only when the list model or the stage fires a change. For example,
        // IDLE with 0 items gives "empty", IDLE with 3 items gives "main", and DONE with 3 items
        // gives "progress".
        currentCard = Value.combine(
            listModelValue,
            stage,
            (listModel, stageValue) -> {
                if (!Stage.IDLE.equals(stageValue)) return PROGRESS_CARD;
                return listModel.getSize() == 0
                ? EMPTY_CARD
                : MAIN_CARD;
            }
        );
        // addListener returns the same Runnable, so run() applies the card once now as well as on
        // every later change.
        currentCard.addListener(() -> showCard(outerPanel, currentCard.getValue())).run();
        focus = new ListFocusValue<>(targetList);
        // Ties launchAction's enabled state to three conditions: a focused target, a set launcher
        // and an IDLE stage.
        new Combination()
            .register(focus, Objects::nonNull)
            .register(launcher, Objects::nonNull)
            .register(stage, Stage.IDLE::equals)
            .onChange(launchAction::setEnabled)
            ;
        // Cards are switched by the currentCard listener; this listener only swaps the button's
        // action and, when a launch starts, makes the window visible.
        stage.addListener(() -> {
            switch (stage.getValue()) {
            case IDLE:
                theButton.setAction(launchAction);
                break;
            case IN_PROGRESS:
                setVisible(true);
                break;
            case DONE:
                theButton.setAction(doneAction);
                break;
            }
        });
        // Turns a double click into a press of theButton, so whichever action the button currently
        // carries runs. Both the second click and the stored previous click must be plain left
        // clicks with no modifier keys. After a press, prev is cleared, so a triple click does not
        // press twice.
        targetList.addMouseListener(new MouseAdapter() {
            private MouseEvent prev;
            private boolean isPlainLeftClick(MouseEvent e) {
                return !e.isPopupTrigger()
                    && e.getButton() == MouseEvent.BUTTON1
                    && (e.getModifiersEx() & (MouseEvent.SHIFT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK
                        | MouseEvent.META_DOWN_MASK | MouseEvent.ALT_DOWN_MASK)) == 0
                    ;
            }
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The first click after construction or after a press is only remembered.
                if (prev == null) {
                    prev = evt;
                    return;
                }
                if (evt.getClickCount() == 2
                    && isPlainLeftClick(evt)
                    && isPlainLeftClick(prev))
                {
                    theButton.doClick();
                    prev = null;
                    return;
                }
                prev = evt;
            }
        });
        // Runs after pack() in initComponents, so the window's final size is known when it is
        // centred on the screen.
        setLocationRelativeTo(null);
        // Pressing Enter in the window triggers theButton with its current action.
        getRootPane().setDefaultButton(theButton);
        setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                // The progress card shows in every stage except IDLE, so drops are refused during
                // and after a launch until OK is pressed.
                if (PROGRESS_CARD.equals(currentCard.getValue())) return false;
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    || support.isDataFlavorSupported(URI_FLAVOR)
                    ;
            }
            @Override
            public boolean importData(TransferSupport support) {
                // Checks again because importData can be called directly, and because the stage
                // may have changed since the drag began.
                if (!canImport(support)) return false;
                URI uri;
                // When a source offers both flavors, the URI list wins over the file list.
                if (support.isDataFlavorSupported(URI_FLAVOR)) {
                    // Optional.map yields empty when a step returns null, so a failure to read
                    // data or to parse a URI ends with uri set to null.
                    uri = Optional.of(support)
                        .map(TargetSelectorWindow::uriFlavorToString)
                        .map(Util::stringToUri)
                        .orElse(null);
                }
                else if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    uri = Optional.of(support)
                        .map(TargetSelectorWindow::fileFlavorToUri)
                        .orElse(null);
                }
                else {
                    return false;
                }
                if (uri == null) return false;
                // Drops always make install requests, while the button makes launch requests.
                launcher.getValue().accept(Request.install(uri));
                return true;
            }
        });
        String tooltip = "Högerklicka för fler alternativ...";
        emptyPanel.addMouseListener(new PopupMouseAdapter() {
            @Override
            protected void handlePopup(MouseEvent e) {
                // A new handler is built on each popup trigger, so it receives the launcher that
                // is current at that moment.
                new PopupHandler<>(emptyPanel, launcher.getValue(), aboutAction())
                    .handle(e.getPoint());
            }
        });
        emptyPanel.setToolTipText(tooltip);
        targetList.addMouseListener(new PopupMouseAdapter() {
            @Override
            protected void handlePopup(MouseEvent e) {
                new MainPopupHandler(targetList, launcher.getValue(), aboutAction())
                    .handle(e.getPoint());
            }
        });
        targetList.setToolTipText(tooltip);
        // From here on, manager events drive the stage and the list contents.
        ManagerEvent.gHub.addObserver(this::onManagerEvent);
        var d = Desktop.getDesktop();
        // Registers with the operating system's About menu where the platform has one. The menu
        // item returned by aboutAction covers other platforms.
        if (d.isSupported(Desktop.Action.APP_ABOUT)) d.setAboutHandler(aboutEvent -> showAbout(aboutEvent));
    }
    
    public Action aboutAction() {
        return new AbstractAction("Om StartaCarlotta...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAbout();
            }
        };
    }
    
    /**
     * The varargs parameter lets the same method serve both aboutAction (no argument) and the
     * desktop AboutHandler (one event). The event itself is ignored.
     */
    private void showAbout(AboutEvent... e) {
        AboutDialog aboutDialog = new AboutDialog(this);
        aboutDialog.setLocationRelativeTo(aboutDialog.getParent());
        aboutDialog.setVisible(true);
    }
    
    /**
     * One event may carry start, stop and catalog parts, and they are handled in that order. An
     * event with both start and stop therefore ends in DONE.
     */
    private void onManagerEvent(ManagerEvent managerEvent) {
        managerEvent.startEvent().ifPresent(
            (startEvent) -> stage.setValue(Stage.IN_PROGRESS)
        );
        managerEvent.stopEvent().ifPresent(
            (stopEvent) -> {
                stage.setValue(Stage.DONE);
                // Moves focus to the button now labelled OK, so a key press confirms completion.
                theButton.requestFocusInWindow();
            }
        );
        managerEvent.catalogEvent().ifPresent(catalogEvent -> {
            // TreeMap sorts the list by name. Targets that share a name are kept together in one
            // entry.
            var nameMap = catalogEvent.getTargetList().stream()
                    .collect(Collectors.groupingBy(Target::getName, TreeMap::new, Collectors.toList()));
            // Clears the list and re-adds the targets group by group in name order. Within a name,
            // the catalog's order is kept because groupingBy collects into lists in encounter
            // order.
            this.targetListModel.clear();
            nameMap.values().stream().flatMap(List::stream).forEach(this.targetListModel::add);
            // Selects and scrolls to the first target whose source equals the focus URI. When none
            // matches, null is passed to setSelectedValue.
            catalogEvent.getFocus().ifPresent(selectedUri -> {
                var selectedTarget = nameMap.values().stream().flatMap(List::stream)
                    .filter(target -> selectedUri.equals(target.getSource()))
                    .findFirst()
                    .orElse(null);
                targetList.setSelectedValue(selectedTarget, true);
            });
        });
    }
    
    public Action getLaunchAction() {
        return launchAction;
    }

    public TargetListCellRenderer getCellRenderer() {
        return cellRenderer;
    }
    
    public void setLauncher(Consumer<Request> launcher) {
        this.launcher.setValue(launcher);
    }

    /**
     * Use CardLayout to show the panel with the given name
     */
    public static void showCard(Container container, String cardName) {
        // Does nothing for containers that do not use a CardLayout.
        LayoutManager lm = container.getLayout();
        if (! (lm instanceof CardLayout)) return;
        CardLayout cardLayout = (CardLayout) lm;
        cardLayout.show(container, cardName);
    }
    
    private static DataFlavor makeFlavor(String s) {
        try {
            return new DataFlavor(s);
        }
        catch (ClassNotFoundException ex) {
            throw new LaunchException(ex);
        }
    }

    /**
     * Returns the URI of the first File in the dropped list, skipping other items. It returns null
     * for an empty list or non-list data, and it throws a LaunchException when the data cannot be
     * read.
     */
    private static URI fileFlavorToUri(TransferSupport support) {
        Object transferData;
        try {
            transferData = support.getTransferable().getTransferData(
                DataFlavor.javaFileListFlavor
            );
        } catch (UnsupportedFlavorException | IOException ex) {
            throw new LaunchException(ex);
        }
        if (!(transferData instanceof List)) return null;
        List<?> list = (List<?>)transferData;
        for (Object listItem : list) {
            if (!(listItem instanceof File)) continue;
            File file = (File)listItem;
            return file.toURI();
        }
        return null;
    }
    
    /**
     * Takes the data as it is when it is a String, as the flavor's representation class asks, and
     * otherwise reads the whole stream and decodes it with the platform default charset. Returns
     * null if the data is neither.
     */
    private static String uriFlavorToString(TransferSupport support) {
        Object transferData;
        try {
            transferData = support.getTransferable().getTransferData(URI_FLAVOR);
        } catch (UnsupportedFlavorException | IOException ex) {
            throw new LaunchException(ex);
        }
        if (transferData instanceof String) return (String)transferData;
        if (!(transferData instanceof InputStream)) return null;
        InputStream inputStream = (InputStream)transferData;
        byte[] buf = Util.readAll(inputStream);
        return new String(buf);
    }

    /** This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        outerPanel = new JPanel();
        emptyPanel = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        targetList = new JList<>();
        bottomPanel = new JPanel();
        theButton = new JButton();

        // Closing the window ends the whole JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("StartaCarlotta");
        // The window has no icon when Main supplies none.
        setIconImage(Main.getIconImage().orElse(null));

        // The first card added (emptyPanel) is shown until showCard is called. The progress card
        // is added later, in the constructor.
        outerPanel.setLayout(new CardLayout());

        emptyPanel.setLayout(new BorderLayout());

        jLabel1.setFont(new Font("Lucida Grande", Font.ITALIC, 13)); // NOI18N
        jLabel1.setForeground(Color.gray);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Släpp en installationsfil eller -länk här för att installera en klient");
        emptyPanel.add(jLabel1, BorderLayout.CENTER);

        outerPanel.add(emptyPanel, EMPTY_CARD);

        jScrollPane1.setBorder(null);

        // Single selection matches focus, which tracks one target.
        targetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Lets the list act as a drag source and show drop positions.
        targetList.setDragEnabled(true);
        targetList.setDropMode(DropMode.ON_OR_INSERT);
        jScrollPane1.setViewportView(targetList);

        outerPanel.add(jScrollPane1, MAIN_CARD);

        // The button starts with launchAction; the stage listener swaps it later.
        theButton.setAction(getLaunchAction());
        bottomPanel.add(theButton);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // outerPanel prefers a width of 669 and a height of 367 and takes all extra space, while
        // bottomPanel keeps its preferred height at the bottom.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(outerPanel, GroupLayout.DEFAULT_SIZE, 669, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(bottomPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(outerPanel, GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bottomPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame from the preferred sizes set above.
        pack();
    }


    private JPanel bottomPanel;
    private JPanel emptyPanel;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JPanel outerPanel;
    private JList<Target> targetList;
    private JButton theButton;
}
