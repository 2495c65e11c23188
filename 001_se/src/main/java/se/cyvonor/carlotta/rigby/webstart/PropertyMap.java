/*
 * Multi-valued string map kept in key order and turned into Properties. A key with one value
 * becomes key=value. A key with several values becomes key.1, key.2 and so on, so cp with [a, b]
 * gives cp.1=a and cp.2=b. A key with an empty list is left out.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class PropertyMap {
	private final Map<String, List<String>> map = new TreeMap<>();

	/**
	 * The key is ignored; the signature just fits computeIfAbsent.
	 */
	private List<String> newList(String key) {
		return new ArrayList<>();
	}
	public void put(String key, String value) {
		putAll(key, List.of(value));
	}
	/**
	 * Values are appended, so duplicates and repeated calls accumulate.
	 */
	public void putAll(String key, Collection<String> values) {
		map.computeIfAbsent(key, this::newList).addAll(values);
	}
	public void putAll(Map<String, List<String>> map) {
		if ( map != null ) {
			map.forEach(this::putAll);
		}
	}
	public Properties toProperties() {
		final Properties result = new Properties() {
			@Override
			public Set<Map.Entry<Object, Object>> entrySet() {
				final TreeMap<Object, Object> sorted = new TreeMap<>();
				super.entrySet().forEach(e -> sorted.put(e.getKey(), e.getValue()));
				return sorted.entrySet();
			}
		};
		map.forEach((name, values) -> {
			switch ( values.size() ) {
				case 0 -> {}
				case 1 -> {
					values.forEach(value -> result.setProperty(name, value));
				}
				default -> {
					for ( int i = 0; i < values.size(); i++) {
						result.setProperty(String.format("%s.%d", name, i + 1), values.get(i));
					}
				}
			}
		});
		return result;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
