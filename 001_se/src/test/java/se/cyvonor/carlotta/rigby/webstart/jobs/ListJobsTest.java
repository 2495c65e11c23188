/*
 * Drives the main window's list through its user jobs: installing by drag and drop, starting,
 * uninstalling, emptying the cache and filtering. Events are built and fired at the real controls
 * inside fx or act, so controls are only touched on the FX thread. Because installs, starts and
 * uninstalls finish later, results are polled with await. The tests share launcher state through
 * helpers inherited from LauncherJobs. So a test that starts a client stops it with stopClients
 * before checks that count running clients, and each refusal dialog is dismissed with press before
 * the next step.
 */
package se.cyvonor.carlotta.rigby.webstart.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.TransferHandler;

import javafx.event.Event;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import org.junit.jupiter.api.Test;

import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.ui.Target;
import se.cyvonor.carlotta.rigby.webstart.ui.TargetSelectorPanel;
import se.cyvonor.carlotta.rigby.webstart.ui.TargetSelectorWindow;

/** The main window's list: install by drop, start, uninstall, empty the cache, filter. */
class ListJobsTest extends LauncherJobs {

    @Test
    void job4_droppingALinkAndADocumentInstallsBoth() throws Exception {
        // The document points at the chess URI, so installing from it must add chess to the list
        // beside the dropped paint link.
        Path doc = startDocument("chess.carlotta-start", uri("chess"), null);
        // A real Dragboard over a stand-in for the system's drag data.
        Map<DataFormat, Object> content = Map.of(DataFormat.URL, uri("paint").toString(), DataFormat.FILES, List.of(doc.toFile()));
        // A dynamic proxy answers the toolkit clipboard interface from the map: getContent and
        // hasContent look up the requested DataFormat, the content types are the map's keys, and
        // COPY is the only transfer mode. One drag thus carries both a URL string and a file list,
        // and the drop handler must take both formats from one Dragboard.
        TKClipboard data = (TKClipboard) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TKClipboard.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getContent" -> content.get(args[0]);
                    case "hasContent" -> content.containsKey(args[0]);
                    case "getContentTypes" -> content.keySet();
                    case "getTransferModes" -> Set.of(TransferMode.COPY);
                    // Any other clipboard method returns null.
                    default -> null;
                });
        // The Dragboard and both events are created and fired on the FX thread, and only the
        // acceptance flag is carried back out of fx.
        boolean accepted = fx(() -> {
            Dragboard board = DragboardHelper.createDragboard(data);
            // DRAG_OVER is fired first because that is where a target accepts transfer modes; its
            // isAccepted result is what the test checks, while the DRAG_DROPPED event that follows
            // leads to the installs.
            DragEvent over = new DragEvent(DragEvent.DRAG_OVER, board, 5, 5, 5, 5, TransferMode.COPY, null, null, null);
            Event.fireEvent(mainWindow(), over);
            Event.fireEvent(mainWindow(), new DragEvent(DragEvent.DRAG_DROPPED, board, 5, 5, 5, 5, TransferMode.COPY, null, null, null));
            return over.isAccepted();
        });
        assertTrue(accepted, "drop accepted");
        // The installs complete after the drop returns, so the names are polled. containsAll
        // ignores order and any clients already listed.
        await("paint and chess listed", () -> fx(() -> names()).containsAll(List.of(name("paint"), name("chess"))));
    }

    @Test
    void job4_linkDroppedOnTheSwingWindowBecomesAnInstallRequest() throws Exception {
        // The window's launcher is replaced by requests::add, so a dropped link is captured as a
        // Request instead of being acted on.
        TargetSelectorWindow window = new TargetSelectorWindow();
        List<Request> requests = new ArrayList<>();
        window.setLauncher(requests::add);
        // A text/uri-list flavor whose representation class is String, so getTransferData can hand
        // over the URI as plain text.
        DataFlavor uriList = new DataFlavor("text/uri-list;representationclass=java.lang.String");
        Transferable link = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {uriList};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return uriList.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return uri("paint").toString();
            }
        };
        // importData is called directly on the window's TransferHandler with a TransferSupport for
        // this window, without a real drag. It must return true and pass the paint URI on as the
        // first request.
        assertTrue(window.getTransferHandler().importData(new TransferHandler.TransferSupport(window, link)));
        assertEquals(uri("paint"), requests.get(0).getUri());
        // Disposed so the Swing window does not outlive the test.
        window.dispose();
    }

    @Test
    void job5_listedClientStartsByButtonDoubleClickEnterAndContextMenu() {
        // LinkedHashMap keeps the four ways in insertion order, so they run in a known sequence
        // and each failure message names its way.
        Map<String, BiConsumer<TargetSelectorPanel<Target>, ListCell<Target>>> ways = new LinkedHashMap<>();
        ways.put("button", (window, cell) -> window.theButton.fire());
        // A primary-button MOUSE_CLICKED with a click count of 2, fired straight at the selected
        // cell.
        ways.put("double-click", (window, cell) -> Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED,
                5, 5, 5, 5, MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null)));
        // Enter goes to the list view, not the cell, so the key handler must start whatever is
        // selected.
        ways.put("Enter", (window, cell) -> Event.fireEvent(window.targetListView,
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        // Item 0 of the cell's context menu is the start entry; the uninstall test uses item 1.
        ways.put("context menu", (window, cell) -> cell.getContextMenu().getItems().get(0).fire());
        ways.forEach((way, action) -> {
            // Confirmations are counted afresh before each way, so the await passes only on a new
            // confirmation, not on one left by the previous way.
            int before = confirmations(uri("demo"));
            ListCell<Target> cell = select("demo");
            act(() -> action.accept(mainWindow(), cell));
            await("demo started by " + way, () -> confirmations(uri("demo")) > before);
            // Exactly one client must run after each way. Stopping it next keeps the following way
            // from meeting a running demo, which would raise the reuse question of job14 instead.
            assertEquals(1, clients().size(), way);
            stopClients();
        });
    }

    @Test
    void job6_uninstallFromContextMenuIsRefusedWhileTheClientRuns() {
        // mail is started first so that the uninstall entry meets a running client and must
        // refuse.
        launch("mail");
        ListCell<Target> running = select("mail");
        act(() -> running.getContextMenu().getItems().get(1).fire());
        DialogPane refusal = dialog();
        assertTrue(dialogText(refusal).contains("You must quit " + name("mail") + " before you can uninstall"), dialogText(refusal));
        press(refusal, ButtonData.OK_DONE);
        // Dismissing the refusal must leave mail listed.
        assertTrue(fx(() -> names()).contains(name("mail")));

        // With the client stopped, the same menu item must go through. The list and the progress
        // page are polled because the uninstall ends later.
        stopClients();
        ListCell<Target> cell = select("mail");
        act(() -> cell.getContextMenu().getItems().get(1).fire());
        await("mail uninstalled", () -> !fx(() -> names()).contains(name("mail")));
        await("the progress page", () -> fx(() -> text(mainWindow().progress.appTextFlow)).contains(name("mail") + " uninstalled."));
    }

    @Test
    void job7_emptyingTheCacheIsRefusedWhileClientsRun() {
        // The launch leaves the progress page up, so the window goes back to the list before the
        // cache menu item fires.
        launch("demo");
        backToList();
        act(() -> mainWindow().clearCacheItem.fire());
        DialogPane refusal = dialog();
        assertTrue(dialogText(refusal).contains("You must quit " + name("demo") + " before you can clear the cache."), dialogText(refusal));
        press(refusal, ButtonData.OK_DONE);
        // The refusal must leave the cached jar in place.
        assertTrue(Files.exists(CACHE.resolve("cache/demo-client.jar")));

        stopClients();
        act(() -> mainWindow().clearCacheItem.fire());
        await("the progress page", () -> fx(() -> text(mainWindow().progress.appTextFlow)).contains("Cache emptied."));
        // Emptying the cache removes the downloaded jar but keeps demo installed.
        assertFalse(Files.exists(CACHE.resolve("cache/demo-client.jar")));
        assertTrue(fx(() -> names()).contains(name("demo")), "still installed");
    }

    @Test
    void job11_filterShowsOnlyMatchingClients() {
        for (String app : List.of("calc", "maps", "notes")) {
            install(app);
        }
        backToList();
        // Every filter step runs in one fx call and returns its finding in a mixed list. The steps
        // therefore run in order on the FX thread, and only their results are compared afterwards.
        List<Object> filtered = fx(() -> {
            TargetSelectorPanel<Target> window = mainWindow();
            boolean shown = window.filterBox.isVisible();
            // With "OTE" the list must hold exactly the notes client's name out of at least four
            // installed.
            window.filterField.setText("OTE");
            List<String> matching = names();
            window.filterField.setText("zzz");
            // The placeholder is read while nothing matches. It is a Label whose text must quote
            // the filter text.
            String placeholder = ((Label) window.targetListView.getPlaceholder()).getText();
            List<String> none = names();
            window.clearFilterButton.fire();
            return List.of(shown, matching, none, placeholder, names().size());
        });
        assertEquals(true, filtered.get(0), "filter box shown");
        assertEquals(List.of(name("notes")), filtered.get(1));
        assertEquals(List.of(), filtered.get(2));
        assertTrue(filtered.get(3).toString().contains("\u201dzzz\u201d"), filtered.get(3).toString());
        // At least four: demo is installed from the start and calc, maps and notes were added
        // here, and other tests may leave more.
        assertTrue((int) filtered.get(4) >= 4, "all listed again");
    }

    @Test
    void job14_startingARunningClientAsksAndUsesTheExistingOne() {
        launch("demo");
        // The pid is kept so that afterwards the test can prove no second process replaced the
        // running client.
        long pid = clients().get(0).pid();
        int before = confirmations(uri("demo"));
        select("demo");
        act(() -> mainWindow().theButton.fire());
        DialogPane question = dialog();
        assertTrue(dialogText(question).contains(name("demo")), dialogText(question));
        // ButtonData.LEFT is the answer that reuses the running client. It must add one
        // confirmation while the list of client pids stays exactly the old one.
        press(question, ButtonData.LEFT);
        awaitConfirmations(uri("demo"), before + 1);
        assertEquals(List.of(pid), clients().stream().map(ProcessHandle::pid).toList());
        // The client's records reach the launcher's log when its output ends.
        stopClients();
        awaitLog("asked to come to the foreground");
    }
}
