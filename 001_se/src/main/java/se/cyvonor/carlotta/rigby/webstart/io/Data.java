/*
 * Fetches resources from file or HTTP URIs and turns them into parsed XML, saved files or unpacked
 * directories. Every read goes through process, which opens a DataStream from a supplier, caps its
 * size and hands it to a chain of functions that can add signature checking and progress
 * monitoring, then parse or save. HTTP requests share one lazily built client and certificate
 * helper, guarded by clientLock and dropped by clear after an I/O failure. Output is first written
 * to sibling staging items and moved onto the target only once the whole stream has been read, and
 * DataEvent reports the request, completion or failure of each URI.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;

import se.cyvonor.carlotta.rigby.webstart.Kind;
import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Resource;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.events.DataEvent;
import se.cyvonor.carlotta.rigby.webstart.events.ProgressEvent;
import se.cyvonor.carlotta.rigby.webstart.exceptions.InvalidSignatureException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.ResourceNotFoundException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.ServerNotAvailableException;
import se.cyvonor.carlotta.rigby.webstart.repos.Repository;
import se.cyvonor.carlotta.rigby.webstart.repos.RepositoryItem;
import se.cyvonor.carlotta.rigby.webstart.ui.ActivityStatus;
import se.cyvonor.common.util.CertificateHelper;

public class Data {

	/**
	 * Upper bound in bytes, checked against Content-Length in open and enforced again on every
	 * stream by limiting in process.
	 */
	private static final long MAX_DOWNLOAD_SIZE = 1_000_000_000L;
	/**
	 * Response header carrying a Base64 signature; when present it takes precedence over the
	 * signature passed into open.
	 */
	private static final String SIGNATURE_HEADER = "x-se.cyvonor.carlotta.rigby.cws.signature";
	private static final Logger logger = Main.getLogger();
	/**
	 * Guards client and certificateHelper; request and clear touch them only while holding it.
	 */
	private static final Object clientLock = new Object();
	private static CertificateHelper certificateHelper;
	private static HttpClient client;

	private Data() {
	}

	/**
	 * Drops the cached client and helper, so the next request rebuilds both with a fresh SSL
	 * context.
	 */
	public static void clear() {
		synchronized (clientLock) {
			client = null;
			certificateHelper = null;
		}
	}

	/**
	 * Staging sibling used while writing: a target named app.jar is staged as app.jar.in-transit.
	 */
	public static RepositoryItem temporary(RepositoryItem target) {
		return target.sibling(String.format("%s.in-transit", target.getName()));
	}

	/**
	 * Sends with the shared client and retries after I/O errors; the loop ends only with a
	 * response or an exception.
	 */
	private static HttpResponse<InputStream> request(HttpRequest request) {
		for (; ; ) {
			// Both are read inside the lock, since another thread's clear() may null the fields.
			final HttpClient currentClient;
			final CertificateHelper currentCertificateHelper;
			synchronized (clientLock) {
				if (certificateHelper == null) {
					certificateHelper = LauncherCertificateHelper.getInstance();
				}
				if (client == null) {
					// No redirect policy is set, so HttpClient's default of not following
					// redirects applies and a 302 reaches open as it is.
					client = HttpClient.newBuilder()
							 .connectTimeout(Duration.ofSeconds(5))
							 .sslContext(certificateHelper.newSSLContext())
							 .build();
				}
				currentClient = client;
				currentCertificateHelper = certificateHelper;
			}
			try {
				return currentClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
			} catch (ConnectException cEx) {
				throw new ServerNotAvailableException(request.uri(), cEx);
			} catch (IOException ioEx) {
				currentCertificateHelper.interceptError(request.uri(), ioEx);
				clear();
			} catch (InterruptedException ex) {
				throw new LaunchException(ex);
			}
		}
	}

	/**
	 * Opens source either as a local file or by HTTP GET, filling StreamInfo with a name, length,
	 * optional MIME type and optional signature.
	 */
	private static DataStream open(URI source, byte[] oobSignature) {
		Path sourcePath = null;
		// Path.of fails for URIs whose scheme has no file system provider, such as http, and only
		// those take the download branch.
		try {
			sourcePath = Path.of(source);
		} catch (final Exception e) {
			//likely not a path
		}
		if (sourcePath != null) {
			try {
				// Local files carry no MIME type and only the out-of-band signature, if one was
				// given.
				return new DataStream(
						Files.newInputStream(sourcePath),
						new StreamInfo(sourcePath.toString(),
								Files.size(sourcePath),
								Optional.empty(),
								Optional.ofNullable(oobSignature)));
			} catch (IOException ex) {
				throw new LaunchException(ex);
			}
		} else {
			logger.info(String.format("downloading %s", source));
			DataEvent.postRequest(source);
			HttpResponse<InputStream> response = request(HttpRequest.newBuilder(source).GET().build());
			// A failure event is posted before throwing. 404 and 302 become
			// ResourceNotFoundException, and every other status becomes a plain LaunchException.
			if (response.statusCode() != 200) {
				DataEvent.postFailure(source, String.format("http status=%d", response.statusCode()));
				switch (response.statusCode()) {
					case 404 -> throw new ResourceNotFoundException(source, response.statusCode());
					case 302 -> throw new ResourceNotFoundException(source, response.statusCode());
					default -> throw new LaunchException(String.format("could not download %s: statusCode=%d",
								source, response.statusCode()));
				}
			}
			Optional<String> contentType = response.headers().firstValue("content-type");
			// A response without Content-Length is refused, since the length feeds both the size
			// check below and progress monitoring.
			Long contentLength = response.headers().firstValue("content-length").map(Util::parseLong)
							 .orElseThrow(() -> new LaunchException(String.format("must have Content-Length: %s",
								     source)));
			if (contentLength > MAX_DOWNLOAD_SIZE) {
				DataEvent.postFailure(source, "maxlängd uppnådd");
				throw new LaunchException(String.format("max content length exceeded: %d (%s)", contentLength,
						source));
			}
			// The header signature overrides oobSignature; with neither, the download goes on and
			// only a warning is logged.
			byte[] signature = response.headers().firstValue(SIGNATURE_HEADER)
							   .map(Base64.getDecoder()::decode).orElse(oobSignature);
			if (signature == null) {
				logger.warn(String.format("downloading unverified resource %s", source));
			}
			return new DataStream(response.body(),
					new StreamInfo(source.toString(), contentLength, contentType, Optional.ofNullable(signature)));
		}
	}

	/**
	 * A MIME type, when present, decides alone, so application/octet-stream gives PLAIN even for
	 * a.zip. Without one, a name ending in .tar.gz or .zip decides, with case ignored, and any
	 * other name returns null.
	 */
	private static Kind kind(String name, Optional<String> mimeType) {
		if (mimeType.isPresent()) {
			return switch (mimeType.get()) {
				case "application/zip" -> Kind.ZIP;
				case "application/x-gzip" -> Kind.TGZ;
				default -> Kind.PLAIN;
			};
		} else {
			String lowerCaseName = name.toLowerCase();
			if (lowerCaseName.endsWith(".tar.gz")) {
				return Kind.TGZ;
			}
			if (lowerCaseName.endsWith(".zip")) {
				return Kind.ZIP;
			}
			return null;
		}
	}

	private static Function<DataStream, DataStream> limiting(final long limit) {
		return (dataStream) -> dataStream.filter(LimitedInputStream.limited(limit));
	}

	/**
	 * Opens the stream, caps it at MAX_DOWNLOAD_SIZE, applies handler and closes the stream on
	 * every outcome, so the handler must finish reading before it returns.
	 */
	private static <T> T process(Supplier<DataStream> dataStreamSupplier,
								      Function<DataStream, T> handler) {
		try (DataStream dataStream = dataStreamSupplier.get()) {
			return limiting(MAX_DOWNLOAD_SIZE).andThen(handler).apply(dataStream);
		}
	}

	private static Document loadXml(DataStream dataStream) {
		try {
			SAXBuilder builder = new SAXBuilder();
			//no external entities or DTDs are resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return builder.build(dataStream.getInputStream());
		} catch (IOException | JDOMException ex) {
			throw new LaunchException(ex);
		}
	}

	private static Supplier<DataStream> fromURI(URI uri) {
		return () -> open(uri, null);
	}

	/**
	 * Wraps the stream in a VerifyingInputStream for its signature; a mismatch is reported as
	 * InvalidSignatureException naming the resource.
	 */
	private static Function<DataStream, DataStream> validator() {
		return (rawDataStream) -> {
			StreamInfo streamInfo = rawDataStream.getStreamInfo();
			Objects.requireNonNull(streamInfo, "raw data stream must have StreamInfo");
			Objects.requireNonNull(streamInfo.getSignature(),
					String.format("must have signature to download resource %s",
							streamInfo.getName()));
			return rawDataStream.filter(inputStream ->
							    VerifyingInputStream.wrap(inputStream,
									    streamInfo.getSignature().get(),
									    () -> new InvalidSignatureException(streamInfo.getName())));
		};
	}

	/**
	 * Opens the resource with its own signature as a fallback for the header, then applies the
	 * verifier, so the cap and all later steps read through the verifier.
	 */
	private static Supplier<DataStream> fromResource(Resource resource) {
		Function<DataStream, DataStream> validator = validator();
		return () -> validator.apply(open(resource.getUri(), resource.getSignature()));
	}

	/**
	 * Only ZIP and TGZ have a handler; PLAIN throws.
	 */
	private static Function<DataStream, FileSaver> archiveHandler(Kind kind) {
		return switch (kind) {
			case ZIP -> ZipArchive::new;
			case TGZ -> TgzArchive::new;
			default -> throw new LaunchException(String.format("can't handle archive of kind=%s", kind));
		};
	}

	private static Function<FileSaver, StreamInfo> saveFile(RepositoryItem target) {
		return (fileSaver) -> fileSaver.write(target);
	}

	/**
	 * Wraps the stream in a MonitoringInputStream that reports the given status against the length
	 * in StreamInfo.
	 */
	private static Function<DataStream, DataStream> monitor(URI uri, ActivityStatus status) {
		return (rawDataStream) -> rawDataStream.filter(inputStream ->
								 new MonitoringInputStream(uri,
										 status,
										 inputStream,
										 rawDataStream.getStreamInfo().getLength()));
	}

	/**
	 * Downloads and parses XML without a signature check. The success flag lets finally post a
	 * failure event for any exception, unchecked ones included, while the exception still
	 * propagates.
	 */
	public static Document readXml(URI uri) {
		boolean success = false;
		try {
			Document result = process(fromURI(uri), monitor(uri, ActivityStatus.DOWNLOADING).andThen(Data::loadXml));
			success = true;
			return result;
		} finally {
			if (!success) {
				DataEvent.postFailure(uri, null);
			}
		}
	}

	public static void downloadFile(Resource resource, RepositoryItem target) {
		downloadFile(resource, target, Optional.of(monitor(resource.getUri(), ActivityStatus.DOWNLOADING)));
	}

	/**
	 * Stages the download in the in-transit sibling and moves it onto target only after the saver
	 * has read the whole stream, then reports the size and the elapsed milliseconds.
	 */
	private static StreamInfo downloadFile(Resource resource, RepositoryItem target,
				     Optional<Function<DataStream, DataStream>> optionalModifier) {
		RepositoryItem temporaryTarget = temporary(target);
		Function<DataStream, DataStream> modifier = optionalModifier.orElse(Function.identity());
		boolean success = false;
		try {
			// A staging item left over from an earlier run is removed before writing.
			temporaryTarget.deleteIfExists();
			long t0 = System.currentTimeMillis();
			StreamInfo streamInfo = process(fromResource(resource),
					modifier.andThen(FileSaver::new).andThen(saveFile(temporaryTarget)));
			long delta = System.currentTimeMillis() - t0;
			temporaryTarget.moveTo(target);
			success = true;
			DataEvent.postComplete(resource.getUri(), streamInfo.getLength(), delta);
			return streamInfo;
		} finally {
			if (!success) {
				DataEvent.postFailure(resource.getUri(), null);
			}
			// Runs on every path, so a partial staging file is removed after a failure.
			temporaryTarget.deleteNoThrow();
		}
	}

	/**
	 * Downloads and verifies the archive into a .archive sibling, unpacks that local copy into the
	 * in-transit sibling directory, then moves the directory onto target.
	 */
	public static void unpackArchive(Resource resource, RepositoryItem target) {
		final URI unpackUri;
		try {
			// Synthetic URI with the scheme unpack, such as unpack:lib for a target named lib,
			// used only to tag the events of the unpack step.
			unpackUri = new URI("unpack", target.getName(), null);
		} catch (URISyntaxException usEx) {
			throw new LaunchException(usEx);
		}
		DataEvent.postRequest(unpackUri);
		final RepositoryItem temporaryDirectoryTarget = temporary(target);
		final RepositoryItem temporaryArchiveTarget = target.sibling(String.format("%s.archive", target.getName()));
		boolean success = false;
		try {
			StreamInfo archiveStreamInfo = downloadFile(resource, temporaryArchiveTarget,
					Optional.of(monitor(resource.getUri(), ActivityStatus.DOWNLOADING)));
			ProgressEvent.postIncrement();
			Repository temporaryDirectory = temporaryDirectoryTarget.asRepository();
			temporaryDirectory.delete(true);
			// The format comes from the download's StreamInfo: its Content-Type if present,
			// otherwise the ending of the source URI.
			Kind kind = Optional.ofNullable(kind(archiveStreamInfo.getName(), archiveStreamInfo.getMimeType()))
						.orElseThrow(() -> new LaunchException(String.format("could not determine archive kind: name=%s, mimeType=%s",
								archiveStreamInfo.getName(),
								archiveStreamInfo.getMimeType())));
			Function<DataStream, FileSaver> handler = archiveHandler(kind);
			long t0 = System.currentTimeMillis();
			// The local copy is reopened through fromURI, so it is read without a second signature
			// check but still under the size cap.
			StreamInfo unpackStreamInfo =
					process(fromURI(temporaryArchiveTarget.toUri()),
						monitor(unpackUri, ActivityStatus.UNPACKING)
								.andThen(handler)
								.andThen(saveFile(temporaryDirectoryTarget)));
			DataEvent.postComplete(unpackUri, unpackStreamInfo.getLength(), System.currentTimeMillis() - t0);
			temporaryDirectoryTarget.moveTo(target);
			ProgressEvent.postIncrement();
			success = true;
		} finally {
			temporaryArchiveTarget.deleteNoThrow();
			// After a failure a partly filled directory may remain; it is removed when
			// existsAndIsUntamperedWith allows.
			if (temporaryDirectoryTarget.existsAndIsUntamperedWith()) {
				temporaryDirectoryTarget.asRepository().delete(false);
			}
			if (!success) {
				DataEvent.postFailure(unpackUri, null);
			}
		}
	}
}
