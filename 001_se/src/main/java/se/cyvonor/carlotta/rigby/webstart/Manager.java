/*
 * Carries out one queued request (install, launch, remove or clear cache) and posts manager and
 * launch events for the UI as it goes. manage dispatches on the request's action. Install and
 * launch both resolve the request URI through getApplication, which first follows a
 * .carlotta-start file to its source URI. Launch also checks for a running instance, builds the
 * command with install(Application), and starts a child process whose output a daemon
 * OutputDrainingThread drains. The success field links start and stop events: it stays null until
 * a start event is posted or manage finishes, and close posts a stop event only when it is
 * non-null, with false if the action threw after posting start.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;

import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Start;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.events.LaunchEvent;
import se.cyvonor.carlotta.rigby.webstart.events.ManagerEvent;
import se.cyvonor.carlotta.rigby.webstart.io.Data;
import se.cyvonor.carlotta.rigby.webstart.repos.RepositoryItem;
import se.cyvonor.carlotta.rigby.webstart.ui.Target;
import se.cyvonor.carlotta.rigby.webstart.ui.WebstartApplication;
import se.cyvonor.common.util.InstanceManagement;

public class Manager implements AutoCloseable {
	/**
	 * Minimum icon height in pixels that remove(URI) accepts before it falls back to the default
	 * image.
	 */
	public static final int MIN_ICON_DIM = 60;

	private final Logger logger = Main.getLogger();
	private final ManagerThread managerThread;
	private final Storage storage;
	private final URI uri;
	private final Request request;

	/**
	 * null means there is no start event to close; false after a start event; true once manage
	 * returns normally.
	 */
	private Boolean success;

	public Manager(Request request, ManagerThread managerThread) {
		this.storage = managerThread.getStorage();
		this.managerThread = managerThread;
		this.request = request;
		// Kept apart so every action works on the URI the request carried, which is either a base
		// URI or a .carlotta-start file URI.
		this.uri = Optional.ofNullable(request).map(Request::getUri).orElse(null);
	}

	private Application getApplication(URI startOrBaseUri) {
		// Kind of tricky. If invoked by click in browser, uri is base uri.
		// If invoked by carlotta-start file, uri points to carlotta-start file, which contains base uri.
		URI baseUri = parseCarlottaStartArgument(startOrBaseUri)
			.map(Start::getSource).orElse(startOrBaseUri);

		// The start event names the resolved base URI, so a start file shows the application it
		// points at rather than the file itself.
		ManagerEvent.postStart(request.getAction(), Util.composeAppName(baseUri));
		// Set right after posting start so that, if resolving below throws, close reports a failed
		// stop.
		success = false;

		// Throws LaunchException when combining the stored data for the base URI yields nothing.
		final var app = Optional.of(baseUri)
			.map(theUri -> Combiner.combine(storage::fromUri, theUri))
			.orElseThrow(() -> new LaunchException(String.format("could not get application for %s", startOrBaseUri)));
		storage.save(app, null);
		// Posts an icon only when the application has a stored target and that target has an icon.
		Optional.of(app).map(storage::getTarget).map(Target::getIcon).ifPresent(ManagerEvent::postIcon);
		return app;
	}

	@Override
	public void close() {
		if ( success != null ) {
			ManagerEvent.postStop(success);
			success = null;
		}
	}

	public void manage() {
		switch( request.getAction() ) {
			case INSTALL -> install();
			case LAUNCH -> launch();
			case REMOVE -> remove();
			case CLEAR_CACHE -> clearCache();
		}
		// Reached only when the action returned without throwing; an exception leaves success
		// false or null, so close reports failure or nothing.
		success = true;
	}

	private Application loadApp(URI uri) {
		return Optional.of(uri).map(this::getApplication).orElse(null);
	}

	/**
	 * Returns true (start a process) when no instance is stored, it gives no ping reply, the user
	 * does not pick reuse, or it rejects the foreground request. Returns false only after an
	 * existing instance accepted the foreground request.
	 */
	private boolean shouldStartNewInstance(Application app) {
		final var appKey = String.valueOf(app.hashCode());
		final var optionalInstance = storage.applicationInstance(app);
		if ( !optionalInstance.isPresent() ) {
			return true;
		}
		final Instance tentativeInstance = optionalInstance.get();
		final Map<String, String> pingResponse = tentativeInstance.send(Map.of("cmd", "ping"));
		// A null reply is treated as an instance that is gone.
		if ( pingResponse == null ) {
			logger.info(String.format("app %s not responding to ping request, launching new instance...", appKey));
			return true;
		}
		logger.info(String.format("app %s responded to ping request", appKey));

		final var launchNewOption = new ButtonType("Starta ny", ButtonBar.ButtonData.RIGHT);
		final var reuseExisting = new ButtonType("Använd befintlig", ButtonBar.ButtonData.LEFT);
		// The alert has to be built and shown on the JavaFX thread, so it is wrapped in a task run
		// there while this thread blocks on get.
		final FutureTask<Optional<ButtonType>> futureTask = new FutureTask<>(() -> {
			final String msg = String.format("”%s” körs redan. Vill du starta en ny instans?", Util.composeAppName(uri));
			final ImageView graphic = storage.appIcon(app).map(icon -> WebstartApplication.responsiveImageView(icon, 7)).orElse(null);
			return WebstartApplication.infoAlert()
				.withButtonTypes(launchNewOption, reuseExisting)
				.withGraphic(graphic)
				.withText(msg)
				.showAndWait();
		});
		javafx.application.Platform.runLater(futureTask);
		try {
			// An empty result, such as a dismissed dialog, maps to false and so starts a new
			// instance.
			if ( !futureTask.get().map(reuseExisting::equals).orElse(false) ) {
				return true;
			}
		}
		catch ( InterruptedException | ExecutionException ignored ) {

		}

		// A null reply or one with an error key means the old instance cannot be reused, so a new
		// one is started.
		final Map<String, String> response = tentativeInstance.send(Map.of("cmd", "request-foreground"));
		if ( response == null || response.containsKey("error") ) {
			return true;
		}
		logger.info(String.format("app %s responded to requestForeground request=%s", appKey, response));

		// Posting init then confirmed lets listeners complete their launch state even though no
		// process was started.
		LaunchEvent.postInit(app);
		LaunchEvent.postConfirmed(app);
		return false;
	}


	private void syncUi(Optional<URI> focus) {
		// Sends the whole current target list with an optional URI to focus; remove passes empty.
		ManagerEvent.postCatalog(focus, storage.getCurrentTargets().toList());
	}

	/**
	 * Uses user.home itself if its last name is Desktop, else its Desktop child: /home/u gives
	 * /home/u/Desktop. Empty when the folder does not exist.
	 */
	private static Optional<Path> getDesktopDir() {
		return Optional.of("user.home").map(System::getProperty).map(Path::of).map(
			p -> {
				if ( "Desktop".equals(p.getFileName().toString()) ) {
					return p;
				}
				return p.resolve("Desktop");
			}
		).filter(Files::exists);
	}

	/**
	 * Builds the launch command from stored data plus launcher properties, refreshes the UI
	 * focused on the app, and places a .carlotta-start bookmark naming the app id on the desktop.
	 */
	private List<String> install(Application app) {
		Map<String, String> additionalProperties = new LinkedHashMap<>();
		additionalProperties.put(Storage.LAUNCHER_VERSION_PROPERTY, "2");
		// This is the request URI as given, which may be a start file rather than the base URI.
		additionalProperties.put(Storage.LAUNCHER_ARGUMENT_PROPERTY, uri.toString());
		// Added only when instance management has a port, under InstanceManagement's class name
		// followed by .port.
		managerThread.getMgmt().getPort().ifPresent(port -> additionalProperties.put(String.format("%s.port", InstanceManagement.class.getName()), String.valueOf(port)));

		List<String> command = storage.getLaunchCommand(app, additionalProperties);
		logger.info(String.format("launch cmd: %s", command));
		syncUi(Optional.of(app.getId()));

		final String bookmarkName = String.format("%s.carlotta-start", Util.composeAppName(app.getId()));
		final Start start = new Start(app.getId());
		try {
			// An existing bookmark is never overwritten, and a missing desktop folder skips this
			// step.
			getDesktopDir().map(dir -> dir.resolve(bookmarkName)).filter(bookmarkFile -> !Files.exists(bookmarkFile))
				.ifPresent(start::write);
		}
		catch ( LaunchException lEx ) {
			logger.warn(String.format("could not copy bookmark to desktop folder (%s)", getDesktopDir()), lEx);
		}
		return command;
	}

	/**
	 * Runs when the child exits: exit code 0 posts confirmed, and any other code posts failed.
	 */
	private void exitHandler(Process process, Application app) {
		if ( process.exitValue() == 0 ) {
			logger.info(String.format("process pid=%d exited normally", process.pid()));
			LaunchEvent.postConfirmed(app);
		}
		else {
			logger.warn(String.format("process pid=%d exited with exit code=%d", process.pid(), process.exitValue()));
			LaunchEvent.postFailed(app);
		}
	}

	/**
	 * Returns the child's pid, or null when start throws IOException. launchSuccess is set only
	 * after start returns, so the finally block posts failed for any exception before that point,
	 * including ones not caught here.
	 */
	private Long launch(Application app, List<String> command) {
		boolean launchSuccess = false;
		LaunchEvent.postInit(app);
		try {
			// Merging stderr into stdout lets one draining thread read everything the child
			// writes.
			ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
			Process process = processBuilder.start();
			logger.info(String.format("process started: pid=%d", process.pid()));
			launchSuccess = true;

			process.onExit().thenAccept(p -> exitHandler(p, app));

			OutputDrainingThread outputDrainingThread = new OutputDrainingThread(process);
			// Daemon, so the draining thread does not keep this JVM alive.
			outputDrainingThread.setDaemon(true);
			outputDrainingThread.start();
			return process.pid();
		}
		catch ( IOException ex ) {
			logger.error(String.format("could not launch %s", command), ex);
			return null;
		}
		finally {
			if ( !launchSuccess ) {
				LaunchEvent.postFailed(app);
			}
		}
	}

	/**
	 * Posts start, shows the icon of the first matching application, deletes every match and
	 * refreshes the UI. A failure while deleting is only logged, so manage still marks the request
	 * successful.
	 */
	private void remove(URI victim) {
		ManagerEvent.postStart(request.getAction(), Util.composeAppName(victim));
		success = false;

		final List<Application> matchingList = storage.getMatchingApplications(victim);
		// With no match, no icon is posted and nothing is deleted, but the UI is still refreshed.
		if ( !matchingList.isEmpty() ) {
			// Tries the first match's icons in order. Each must exist locally, pass the tamper
			// check, decode as an image and be at least MIN_ICON_DIM high; if none qualifies, the
			// default image is used.
			Image iconImage = Optional.of(0).map(matchingList::get).map(Application::getIcons).map(Collection::stream).orElseGet(Stream::empty)
				.map(storage::getLocalResource).filter(RepositoryItem::existsAndIsUntamperedWith).map(RepositoryItem::readAll)
				.map(ByteArrayInputStream::new).map(Image::new).filter( icon -> icon.getHeight() >= Manager.MIN_ICON_DIM).findFirst()
				.orElseGet(WebstartApplication::getDefaultImage);
			ManagerEvent.postIcon(iconImage);
		}
		try {
			matchingList.forEach(storage::delete);
			syncUi(Optional.empty());
		}
		catch ( Exception ex ) {
			logger.error(String.format("could not uninstall %s", victim), ex);
		}
	}

	public void install() {
		Optional.of(uri)
			.map(this::loadApp)
			.ifPresent(this::install);
	}
	/**
	 * When an existing instance was reused the app is filtered out, so install and process start
	 * are skipped.
	 */
	public void launch() {
		Optional.of(uri)
			.map(this::loadApp)
			.filter(this::shouldStartNewInstance)
			.ifPresent(app -> {
				List<String> command = install(app);
				launch(app, command);
			});
	}
	public void remove() {
		Optional.of(uri).ifPresent(this::remove);
	}

	public void clearCache() {
		// No app name is given since the action concerns the whole cache; failures are only
		// logged, so the request still counts as successful.
		ManagerEvent.postStart(request.getAction(), null);
		try {
			storage.clearCache();
		}
		catch ( Exception ex ) {
			logger.error("could not clear cache", ex);
		}
	}

	private static boolean isCarlottaStart(URI uri) {
		// A URI with no path gives an empty Optional and counts as not a start file.
		return Optional.of(uri).map(URI::getPath).filter(p -> p.endsWith(".carlotta-start")).isPresent();
	}

	/**
	 * Empty for any URI whose path does not end in .carlotta-start. Otherwise reads the file as
	 * XML into a Start, and throws LaunchException when it has no source, so callers never receive
	 * a Start without one.
	 */
	public static Optional<Start> parseCarlottaStartArgument(URI startOrBaseUri) {
		return Optional.of(startOrBaseUri)
			.filter(Manager::isCarlottaStart)
			.map(Data::readXml)
			.map(Start::fromDocument)
			.filter(start -> {
				if ( start.getSource() == null ) {
					throw new LaunchException(String.format("missing source in carlotta-start-document %s", startOrBaseUri));
				}
				return true;
			})
			;
	}

}
