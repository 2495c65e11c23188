/*
 * Reads a child process's merged output and replays it into this application's logging. run peeks
 * at the first line so that empty output gives a single warning, then hands the whole stream to
 * drainXml. drainXml buffers the stream until the child closes it and parses it as an XML log:
 * each record element becomes one event on the logger its logger field names. Text between
 * elements is split into lines, matched against UNSOLICITED_PATTERN, and logged under a per-source
 * logger or as unsolicited text. parseException and parseFrame flatten exception elements into
 * message and stack-frame lines.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LoggingEventBuilder;

public class OutputDrainingThread extends Thread {
	/**
	 * Formats replayed timestamps as year-month-day, 24-hour time, and milliseconds after a comma.
	 */
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

	/**
	 * Matches lines like 12:34:56,789 |-INFO in some.Source - text, capturing hour, minute,
	 * second, optional milliseconds, level, source and message. The comma before the milliseconds
	 * is required even when they are absent.
	 */
	static final Pattern UNSOLICITED_PATTERN = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2}),(\\d{3})? \\|-(\\S+) in (\\S+) - (.*)");

	private final Logger logger = Main.getLogger();
	private final BufferedReader bufferedReader;

	public OutputDrainingThread(Process process) {
		super(String.format("Output-draining-thread-for-pid-%d", process.pid()));
		this.bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	/**
	 * Returns null instead of throwing for text that is not an ISO instant, so a bad date ends up
	 * as n/a.
	 */
	private static Instant parseInstant(String s) {
		try {
			return Instant.parse(s);
		}
		catch ( DateTimeParseException dtpEx ) {
			return null;
		}
	}

	/**
	 * Maps both java.util.logging and SLF4J level names; null, INFO, CONFIG or any other name
	 * falls back to info.
	 */
	private static LoggingEventBuilder at(Logger logger, String level) {
		return switch ( Optional.ofNullable(level).orElse("unknown") ) {
			case "WARN", "WARNING" -> logger.atWarn();
			case "ERROR", "SEVERE" -> logger.atError();
			case "FINE", "DEBUG" -> logger.atDebug();
			case "TRACE", "FINEST" -> logger.atTrace();
			default -> logger.atInfo();
		};
	}

	/**
	 * Collects each child element's text by local name, so a repeated name keeps its last value,
	 * and formats a stack line. For example, class a.B, method run and no line give "    at
	 * a.B.run:n/a".
	 */
	static String parseFrame(XMLStreamReader xmlStreamReader) throws XMLStreamException {
		Map<String, String> valueMap = new TreeMap<>();
		while ( xmlStreamReader.nextTag() != XMLStreamReader.END_ELEMENT ) {
			final String field = xmlStreamReader.getLocalName();
			final String text = xmlStreamReader.getElementText();
			valueMap.put(field, text);
		}
		return String.format("    at %s.%s:%s",
			valueMap.getOrDefault("class", "n/a"),
			valueMap.getOrDefault("method", "n/a"),
			valueMap.getOrDefault("line", "n/a")
		);
	}

	/**
	 * Returns message texts and frame lines in document order; drainXml joins them with newlines.
	 */
	static List<String> parseException(XMLStreamReader xmlStreamReader) throws XMLStreamException {
		List<String> result = new ArrayList<>();
		while ( xmlStreamReader.nextTag() != XMLStreamReader.END_ELEMENT ) {
			if ( xmlStreamReader.isStartElement() ) {
				String field = xmlStreamReader.getLocalName();
				switch ( field ) {
					case "frame" -> {
						result.add(parseFrame(xmlStreamReader));
					}
					case "message" -> {
						result.add(xmlStreamReader.getElementText());
					}
					default -> {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads the reader to its end before parsing, so nothing is logged until the child closes its
	 * output. Returns false only after logging an XMLStreamException; an error while advancing
	 * just stops parsing and still returns true.
	 */
	static boolean drainXml(BufferedReader reader, Logger logger) throws IOException, JDOMException {
		StringBuilder buf = new StringBuilder();
		while ( true ) {
			String line = reader.readLine();
			if ( line == null ) {
				break;
			}
			buf.append(line).append("\n");
		}

		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_VALIDATING, false);
		// Coalescing delivers each run of text as one character event, so a block of unsolicited
		// lines is split in one place.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		XMLStreamReader xmlStreamReader = null;
		try {
			xmlStreamReader = factory.createXMLStreamReader(new ByteArrayInputStream(buf.toString().getBytes(StandardCharsets.UTF_8)));

			Map<String, String> valueMap = new TreeMap<>();

			while ( xmlStreamReader.hasNext() ) {

				try {
					// Any error while advancing ends parsing but keeps everything already logged.
					xmlStreamReader.next();
				}
				catch ( Exception ignored ) {
					break;
				}

				if ( xmlStreamReader.getEventType() == XMLStreamReader.END_DOCUMENT ) {
					break;
				}

				if ( xmlStreamReader.isStartElement() ) {
					if ( "record".equals(xmlStreamReader.getLocalName()) ) {
						// Cleared for each record so fields never carry over from one record into
						// the next.
						valueMap.clear();
						while ( xmlStreamReader.nextTag() != XMLStreamReader.END_ELEMENT ) {

							if ( xmlStreamReader.isStartElement() ) {
								String field = xmlStreamReader.getLocalName();
								switch ( field ) {
									case "exception" -> {
										// An exception element is flattened into lines rather than
										// read as plain text.
										valueMap.put(field, String.join("\n", parseException(xmlStreamReader)));
									}
									default -> {
										final String text = xmlStreamReader.getElementText();
										valueMap.put(field, text);
									}
								}
							}

						}
						// Fields are removed as they are used, so whatever stays in the map is
						// appended to the message in key order.
						Logger recordLogger = LoggerFactory.getLogger(Optional.of("logger").map(valueMap::remove).orElse("unknown"));
						// The instant is shown in local time: noon UTC appears as 14:00 in a zone
						// two hours ahead. A missing or unparseable date gives n/a.
						String originalTimestamp = Optional.of("date").map(valueMap::remove).map(OutputDrainingThread::parseInstant).map(i -> LocalDateTime.ofInstant(i, ZoneId.systemDefault())).map(FMT::format).orElse("n/a");
						// millis and nanos are dropped rather than appended.
						valueMap.remove("millis");
						valueMap.remove("nanos");
						LoggingEventBuilder builder = at(recordLogger, Optional.of("level").map(valueMap::remove).orElse(null));
						String message = Optional.of("message").map(valueMap::remove).orElse("n/a");
						builder.log(String.format("%s %s [original timestamp: %s]", message, valueMap.toString(), originalTimestamp));
					}
				}
				else if ( xmlStreamReader.isCharacters() ) {
					// Text outside record elements is handled line by line; blank lines are
					// skipped.
					String unsolicitedTextBlock = xmlStreamReader.getText();
					try ( BufferedReader textReader = new BufferedReader(new StringReader(unsolicitedTextBlock)) ) {
						while ( true ) {
							String unsolicitedText = textReader.readLine();
							if ( unsolicitedText == null ) {
								break;
							}
							if ( unsolicitedText.isBlank() ) {
								continue;
							}
							final Matcher m = UNSOLICITED_PATTERN.matcher(unsolicitedText.trim());
							if ( m.matches() ) {
								// The line holds only a time of day, so today's date is used.
								// Milliseconds become nanoseconds: 123 gives 123000000, and none give 0.
								LocalDateTime when = LocalDateTime.of(LocalDate.now(), LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), 1000000 * Integer.parseInt(Optional.ofNullable(m.group(4)).orElse("0"))));
								final String level = m.group(5);
								final String source = m.group(6);
								final String message = m.group(7);
								// Source com.x.Y gives a logger named after this class followed by
								// {com.x.Y}, which keeps each source apart.
								final String subLogger = String.format("%s{%s}", OutputDrainingThread.class.getName(), source);
								LoggingEventBuilder builder = at(LoggerFactory.getLogger(subLogger), level);
								builder.log(String.format("%s [original timestamp: %s]", message, FMT.format(when)));
							}
							else {
								// Lines that do not match are kept at info level with a prefix.
								logger.info(String.format("unsolicited text: %s", unsolicitedText));
							}
						}
					}
				}
			}
			return true;
		}
		catch ( XMLStreamException xsEx ) {
			logger.error("draining xml failed", xsEx);
			return false;
		}
		finally {
			if ( xmlStreamReader != null ) {
				try {
					// Closing the stream reader does not close the underlying source; the caller's
					// try-with-resources closes that.
					xmlStreamReader.close();
				}
				catch ( XMLStreamException ignored ) {
				}
			}
		}
	}

	/**
	 * Blank lines are skipped; every other line is logged at error level.
	 */
	private void logTextLine(String line) {
		if ( !line.isBlank() ) {
			logger.error(line);
		}
	}

	/**
	 * Logs the already-read first line, then every remaining line until the stream ends.
	 */
	private void drainText(BufferedReader reader, String firstLine) throws IOException {
		logTextLine(firstLine);
		while ( true ) {
			String line = reader.readLine();
			if ( line == null ) {
				break;
			}
			logTextLine(line);
		}
		logger.info("output draining finished");
	}

	@Override
	public void run() {
		// The reader, and with it the child's output stream, is closed when draining ends.
		try (BufferedReader reader = bufferedReader) {
			// The mark lets the first line be read and then given back, so drainXml sees the
			// stream from its start.
			reader.mark(128);
			String firstLine = reader.readLine();
			if ( firstLine == null ) {
				logger.warn("output draining finished without reading anything");
				return;
			}
			reader.reset();
			drainXml(reader, logger);
		} catch (JDOMException | IOException ex) {
			logger.warn("could not drain output", ex);
		}
	}
}
