/*
 * Checks that PropertyMap flattens keys with value lists into Properties.
 */
package se.cyvonor.carlotta.rigby.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * client.properties (job 2): one value keeps its key, several are numbered from 1, none is left out.
 */
class PropertyMapTest {

    @Test
    void singleValuesKeepTheirKeyAndSeveralAreNumbered() {
        PropertyMap map = new PropertyMap();
        map.put("module.name", "a.jar");
        map.putAll("icon", List.of("x.png", "y.png"));
        // cp gets one value through put and a second through putAll, so it ends with two values,
        // numbered cp.1 and cp.2.
        map.put("cp", "1");
        // The empty list for none adds no key at all.
        map.putAll(Map.of("cp", List.of("2"), "none", List.of()));
        Properties expected = new Properties();
        expected.putAll(Map.of("module.name", "a.jar", "icon.1", "x.png", "icon.2", "y.png", "cp.1", "1", "cp.2", "2"));
        assertEquals(expected, map.toProperties());
    }
}
