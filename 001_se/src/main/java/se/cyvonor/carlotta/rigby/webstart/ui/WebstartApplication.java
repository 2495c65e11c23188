package se.cyvonor.carlotta.rigby.webstart.ui;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import com.evrania.fxalert.AlertBuilder;
import com.evrania.fxalert.FXAlert;

import se.cyvonor.carlotta.rigby.webstart.Instance;
import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.ManagerThread;
import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.StartupHandler;
import se.cyvonor.carlotta.rigby.webstart.Storage;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.events.ManagerEvent;
import se.cyvonor.carlotta.rigby.webstart.repos.RootRepository;
import se.cyvonor.common.util.InstanceManagement;

/**
 * The launcher's JavaFX application: joins instance management, the manager thread, the main
 * window and the log window, and holds the UI helpers that the rest of the launcher shares.
 */
public class WebstartApplication extends Application {
    private static final String ICON_RESOURCE = "/se/cyvonor/carlotta/rigby/webstart/icon_128x128.png";

    public static final LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<>();

    public static final ScheduledExecutorService gService = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "Carlotta Webstart Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Bound to the font-size slider of the main window once it is loaded.
     */
    public static final IntegerProperty fontSizeInPoints = new SimpleIntegerProperty(12);

    public static final StringExpression fontSizeStyle = Bindings.format("-fx-font-size: %dpt;", fontSizeInPoints);

    private static Image defaultImage;
    private static LogController logController;

    /**
     * The view keeps the image's ratio, its height em times the font size.
     */
    public static ImageView responsiveImageView(final Image image, final double em) {
        final ImageView imageView = new ImageView(image);
        imageView.setPreserveRatio(true);
        imageView.fitHeightProperty().bind(fontSizeInPoints.multiply(em));
        return imageView;
    }

    public static synchronized Image getDefaultImage() {
        if (defaultImage == null) {
            try (InputStream inputStream = WebstartApplication.class.getResourceAsStream(ICON_RESOURCE)) {
                defaultImage = new Image(inputStream);
            } catch (Exception ex) {
                throw new LaunchException("could not load launcher icon", ex);
            }
        }
        return defaultImage;
    }

    public static Node getDefaultIcon(final double em) {
        return responsiveImageView(getDefaultImage(), em);
    }

    public static AlertBuilder infoAlert() {
        return FXAlert.info();
    }

    public static AlertBuilder confirmAlert() {
        return FXAlert.confirm();
    }

    public static AlertBuilder errorAlert() {
        return FXAlert.error();
    }

    /**
     * An error alert whose expandable content holds the stack trace.
     */
    public static AlertBuilder exceptionAlert(final Throwable t) {
        final StringWriter stackTrace = new StringWriter();
        t.printStackTrace(new PrintWriter(stackTrace));
        final TextArea textArea = new TextArea(stackTrace.toString());
        textArea.setEditable(false);
        final AlertBuilder alertBuilder = errorAlert().withText(Main.strings.exceptionAlertTitle.get(),
                Main.strings.exceptionAlertHeader.get(), String.valueOf(t.getMessage()));
        alertBuilder.getAlert().getDialogPane().setExpandableContent(textArea);
        return alertBuilder;
    }

    public static void showLogWindow() {
        final Stage stage = logController.getStage();
        stage.show();
        stage.toFront();
    }

    private static Request launchRequest(final String arg) {
        return Request.launch(Util.stringToUri(arg));
    }

    @Override
    public void start(final Stage primaryStage) throws Exception {
        final RootRepository root = RootRepository.gInstance;
        final Storage storage = new Storage(root);

        // A second launcher pings this one and hands over its argument; started clients report
        // their startup at the same port.
        final InstanceManagement mgmt = new InstanceManagement();
        final int port = mgmt.inetListener();
        mgmt.register("ping", request -> Map.of("ok", "alive"))
                .register("launch", request -> {
                    requestQueue.add(launchRequest(request.get("arg")));
                    return Map.of("ok", "queued");
                })
                .register("startup", new StartupHandler(storage));
        final Thread mgmtThread = new Thread(mgmt, "Instance Management");
        mgmtThread.setDaemon(true);
        mgmtThread.start();
        new Instance(ProcessHandle.current(), port, null).write(root.item(Main.INSTANCE_FILE)::write);

        final ManagerThread managerThread = new ManagerThread(storage, mgmt, requestQueue);
        managerThread.setDaemon(true);
        managerThread.start();

        // Loaded now, so that it takes the log from the start and its stage exists when asked for.
        logController = new LogController();
        logController.loadScene().setTitle("StartaCarlotta");

        final TargetSelectorController targetSelectorController = new TargetSelectorController(requestQueue::add);
        targetSelectorController.loadScene(primaryStage);
        primaryStage.setTitle("StartaCarlotta");
        primaryStage.getIcons().add(getDefaultImage());
        primaryStage.setOnHidden(e -> Platform.exit());
        ManagerEvent.postCatalog(Optional.empty(), storage.getCurrentTargets().toList());
        primaryStage.show();

        getParameters().getRaw().stream().map(WebstartApplication::launchRequest).forEach(requestQueue::add);
    }
}
