package se.cyvonor.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variety of utility functions
 * 
 */
public class Util {

	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final Namespace NS_MAVEN = Namespace.getNamespace("http://maven.apache.org/POM/4.0.0");

	private static final Logger logger = LoggerFactory.getLogger(Util.class);


	/**
	 * Empty private constructor to prevent instantiation of this class.
	 */
	private Util() {
	}


	/**
	 * Compare two objects that extend Comparable. (Both arg types much be the same for this method to compile.) Thin wrapper for the
	 * compareTo methods of the Comparable interface, but also handles nulls.
	 * 
	 * @param o1
	 *            first object to compare
	 * @param o2
	 *            other object to compare to
	 * @return negative if o1 < o2, 0 if o1 == o2, positive if o1 > o2 (see {@link Comparable}); <code>null</code> sorts first
	 */
	public static <T extends Comparable<T>> int compare(T o1, T o2) {
		// Two nulls are equal, and null sorts before any value.
		if (o1 == null || o2 == null) { // handle null cases
			if (o1 == o2) {
				return 0;
			} else if (o1 == null) {
				return -1;
			} else {
				return 1;
			}
		}
		return o1.compareTo(o2);
	}


	/**
	 * Decode a String encoded with URLEncoding as UTF-8.
	 * 
	 * @param s
	 *            encoded String to decode
	 * @return decoded String
	 */
	public static String urlDecode(String s) {
		try {
			// Follows form encoding, so "+" decodes to a space.
			return URLDecoder.decode(s, UTF8.name());
		} catch (UnsupportedEncodingException ueEx) {
			// UTF-8 is always supported
			throw new RuntimeException(ueEx);
		}
	}


	/**
	 * Return the length of the byte-array, or 0 if it is null.
	 * 
	 * @param arr
	 *            Byte-array to get the length from
	 * @return length of the array, 0 if it is null
	 */
	public static int length(byte[] arr) {
		if (arr == null) {
			return 0;
		} else
			return arr.length;
	}


	/***
	 * Encode a String as UTF-8 to be used in an URL.
	 * 
	 * @param s
	 *            String to encode
	 * @return encoded String, which can be decoded with <code>urlDecode</code>
	 */
	public static String urlEncode(String s) {
		try {
			// Spaces become "+" and reserved characters are percent-encoded, e.g. "a b/c" gives
			// "a+b%2Fc".
			return URLEncoder.encode(s, UTF8.name());
		} catch (UnsupportedEncodingException ueEx) {
			// UTF-8 is always supported
			throw new RuntimeException(ueEx);
		}
	}


	/**
	 * Wrap a map receiving from <code>get()</code> to guard against it being <code>null</code>.
	 * 
	 * @param <K>
	 *            type of elements in Set of keys
	 * @param <V>
	 *            type of elements in Collection of values
	 * @param map
	 *            map to wrap
	 * @return original map if not <code>null</code>, an empty map if it is <code>null</code>
	 */
	public static <K, V> Map<K, V> guardedMap(Map<K, V> map) {
		if (map != null) {
			return map;
		} else {
			// The empty map is immutable, so callers must not put into the result.
			return Collections.emptyMap();
		}
	}


	/**
	 * Return <code>null</code> if list is empty, otherwise the last item in list.
	 * 
	 */
	public static <T> T last(List<T> list) {
		// The list must not be null.
		if (list.isEmpty()) {
			return null;
		} else {
			return list.get(list.size() - 1);
		}
	}


	/**
	 * Check array for null pointer or 0 length.
	 * 
	 * @return
	 *         <ul>
	 *         <li> <b>true</b> if array is <b>null</b> or contains <b>0</b> elements</li>
	 *         <li> <b>false</b> array has at least one element</li>
	 *         </ul>
	 */
	public static <T> boolean isEmpty(T[] arr) {
		if (arr == null) {
			return true;
		} else {
			return arr.length == 0;
		}
	}


	/**
	 * Check string for null pointer or 0 length.
	 * 
	 * @return
	 *         <ul>
	 *         <li> <b>true</b> if string <code>s</code> is null or empty</li>
	 *         <li> <b>false</b> otherwise (e.g. if the string contains just spaces)</li>
	 *         </ul>
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}


	/**
	 * Check if iterable is null or empty.
	 * 
	 * @param c
	 * @return <b>true</b> if iterable is <b>null</b> or empty
	 */
	public static boolean isEmpty(Iterable<?> c) {
		return c == null || !c.iterator().hasNext();
	}


	/**
	 * Check if collection is null or empty.
	 * 
	 * @param c
	 * @return <b>true</b> if collection is <b>null</b> or empty
	 */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}


	/**
	 * Check if map is null or empty.
	 * 
	 * @param map
	 * @return <b>true</b> if map is <b>null</b> or empty
	 */
	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}


	/**
	 * Wrap a collection receiving from <code>get()</code> to guard against it being <code>null</code>.
	 * 
	 * @param <T>
	 * @param c
	 *            collection to wrap
	 * @return original collection if not <code>null</code>, an empty collection if it is <code>null</code>
	 */
	public static <T> Collection<T> guardedCollection(Collection<T> c) {
		if (c != null) {
			return c;
		} else {
			// The empty list is immutable.
			return Collections.<T>emptyList();
		}
	}


	/**
	 * Return the first non-<code>null</code> element....
	 * 
	 * @param <T>
	 * @param array
	 * @return the first non-<code>null</code> element or <code>null</code> if all of them are <code>null</code> or array is empty.
	 */
	public static <T> T nvl(T... array) {
		// Java evaluates every argument before the call, so each alternative is computed even when
		// the first one is non-null.
		for (T t : array) {
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Peculiarly lacking piece of utility code for converting java.util.Enumeration to java.lang.Iterable.
	 * 
	 * @param enumeration
	 * @return iterable over the enumeration
	 */
	public static <T> Iterable<T> iterable(final Enumeration enumeration, final Class<T> itemClass) {
		// Every iterator wraps the same enumeration, so the Iterable can be traversed only once. A
		// second loop sees no elements.
		return new Iterable<T>() {

			public Iterator<T> iterator() {
				return Util.iterator(enumeration, itemClass);
			}
		};
	}


	public static <T> List<T> iterable(T... objects) {
		if (objects == null || objects.length == 0) {
			return Collections.emptyList();
		} else {
			// This is a fixed-size view backed by the array: set writes through to it, while add
			// and remove throw.
			return Arrays.asList(objects);
		}
	}


	public static <T> List<T> iterable(List<T> objects) {
		if (objects == null) {
			return Collections.emptyList();
		} else {
			// The same list is returned, not a copy.
			return objects;
		}
	}


	public static <T> Iterable<T> iterable(final Iterable<T> iterable) {
		if (iterable == null) {
			return Collections.emptyList();
		} else {
			return iterable;
		}
	}


	/**
	 * Return <code>null</code> if s is null or empty, s otherwise.
	 */
	public static String nullIfEmpty(String s) {
		if (isEmpty(s)) {
			return null;
		} else {
			return s;
		}
	}


	/**
	 * Return <code>null</code> if c is null or empty, c otherwise.
	 */
	public static <T extends Collection<?>> T nullIfEmpty(T c) {
		if (isEmpty(c)) {
			return null;
		} else {
			return c;
		}
	}


	/**
	 * Return <code>null</code> if c is null or empty, c otherwise.
	 */
	public static <T extends Map<?, ?>> T nullIfEmpty(T c) {
		if (isEmpty(c)) {
			return null;
		} else {
			return c;
		}
	}


	/**
	 * Try to close the stream, but don't do anything if it can't be closed.
	 * 
	 * @param closeable
	 *            Closeable to close
	 * @return null (for sugar in call sites)
	 */
	public static <T extends Closeable> T close(Closeable closeable) {
		// Only IOException is swallowed. The result is always null, so a call site can write x =
		// close(x).
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// do nothing
		}
		return null;
	}


	/**
	 * Return first object in an iteration, or <code>null</code> if the iteration is <code>null</code> or empty
	 */
	public static <T> T first(Iterator<T> iter) {
		if (iter == null || !iter.hasNext()) {
			return null;
		} else {
			// The iterator advances by one element.
			return iter.next();
		}
	}


	/**
	 * Return first object in an iteration, or <code>null</code> if the iteration is <code>null</code> or empty
	 */
	public static <T> T first(Iterable<T> list) {
		if (list == null) {
			return null;
		}
		Iterator<T> iterator = list.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}


	public static <T> Iterator<T> iterator(final Enumeration enumeration, final Class<T> itemClass) {
		return new Iterator<T>() {

			public boolean hasNext() {
				return enumeration.hasMoreElements();
			}


			public T next() {
				Object o = enumeration.nextElement();
				// An element that is not an itemClass instance throws ClassCastException here.
				return itemClass.cast(o);
			}


			public void remove() {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};
	}


	/**
	 * Read groupId, artifactId and version from pom.xml in the working directory, falling back to the parent element.
	 */
	public static Properties getGAVFromPomFile() throws IOException {
		// The path is relative to the working directory, not the classpath.
		File pomFile = new File("pom.xml");
		if (!pomFile.exists()) {
			throw new IOException("pom file " + pomFile.getAbsolutePath() + " does not exist");
		}
		Document pomDocument;
		try {
			pomDocument = new SAXBuilder().build(pomFile);
		}
		catch (JDOMException jEx) {
			throw new IOException(jEx);
		}
		Element projectElement = pomDocument.getRootElement();
		Element parentElement = projectElement.getChild("parent", NS_MAVEN);
		if (parentElement == null) {
			// A missing parent is replaced by an empty element, so the lookups below yield null
			// without extra checks.
			parentElement = new Element("parent");
		}
		Properties p = new Properties();
		for (String property : Arrays.asList("groupId", "artifactId", "version")) {
			// The project's own value wins, and the parent's is used only when the project lacks
			// it. A pom that declares only artifactId takes groupId and version from its parent.
			String value = Util.nvl(projectElement.getChildText(property, NS_MAVEN), parentElement.getChildText(property, NS_MAVEN));
			if (value == null) {
				throw new IOException("could not determine " + property);
			}
			p.put(property, value);
		}
		return p;
	}


	/**
	 * Returns null when the resource is absent. The stream is closed even if loading fails.
	 */
	public static Properties getGAVFromResource(String groupId, String artifactId) throws IOException {
		InputStream inputStream = null;
		try {
			// The leading slash makes the path absolute on the classpath, e.g. "g" and "a" give
			// "/META-INF/maven/g/a/pom.properties".
			String propertiesPath = String.format("/META-INF/maven/%s/%s/pom.properties", groupId, artifactId);
			inputStream = Util.class.getResourceAsStream(propertiesPath);
			if (inputStream == null) {
				return null;
			}
			Properties p = new Properties();
			p.load(inputStream);
			return p;
		}
		finally {
			close(inputStream);
		}
	}


	/**
	 * Jar metadata is tried first and pom.xml second. The result is null when the pom names
	 * another artifact, and an IOException is thrown when there is no pom. Both ids must be
	 * non-null.
	 */
	public static String getVersion(String groupId, String artifactId) throws IOException {
		Properties p = getGAVFromResource(groupId, artifactId);
		if (p == null) {
			logger.info("could not get version from jar, trying pom.xml");
			p = getGAVFromPomFile();
			if (!groupId.equals(p.getProperty("groupId")) || !artifactId.equals(p.getProperty("artifactId"))) {
				logger.warn("pom file does not match groupId=" + groupId + ", artifactId=" + artifactId + ": " + p);
				return null;
			}
		}
		return p.getProperty("version");
	}
}
