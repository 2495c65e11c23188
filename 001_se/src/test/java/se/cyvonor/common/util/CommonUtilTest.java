package se.cyvonor.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 23: the public calls of se.cyvonor.common.util, one test per class group.
 */
class CommonUtilTest {

    @TempDir
    Path dir;

    @Test
    void messageBuilderEscapesNestsAndParses() {
        MessageBuilder para = new MessageBuilder("p").append("x");
        MessageBuilder m = new MessageBuilder().append("a<b> & 'c' /").b("bold")
                .ul(List.of("x", " ", "y")).append(para, para);
        assertEquals("a&lt;b&gt; &amp; &#x27;c&#x27; &#x2f;<b>bold</b><ul><li>x</li><li>y</li></ul><p>x</p><p>x</p>",
                m.toString());
        assertEquals("a<b> & 'c' /boldxyxx", m.toPlainText());
        assertEquals("<html><center>a&lt;0x01&gt;b</center>",
                new MessageBuilder().center(new MessageBuilder().append("a\u0001b")).toHtml());
        MessageBuilder withError = new MessageBuilder().appendMessage(new IOException("  disk full  "));
        assertEquals("disk full", withError.toPlainText());
        assertTrue(withError.toString().startsWith("<div style="), withError.toString());

        assertEquals("<html>a<b>x</b></html>", MessageBuilder.of("a<b>x</b>").toString());
        // Parsed and centered builders take more content, and a builder can be centered twice.
        assertEquals("<html>a</html>b<br />", MessageBuilder.of("a").append("b").br().toString());
        MessageBuilder inner = new MessageBuilder().append("x");
        assertEquals("<center>x</center><center>x</center><center><html>y</html></center>",
                new MessageBuilder().center(inner).center(inner).center(MessageBuilder.of("y")).toString());
        // Text that is not XML is kept as text.
        assertEquals("5 < 6", MessageBuilder.of("5 < 6").toPlainText());
        assertNull(MessageBuilder.of(null));
    }

    @Test
    void ioUtilCopiesReadsWritesAndSerializes() throws Exception {
        byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copy(new ByteArrayInputStream(data), out, 0);
        assertArrayEquals(data, out.toByteArray());
        assertThrows(IOException.class, () -> IOUtil.copy(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 11));
        assertThrows(IOUtil.CopyCancelledException.class, () -> IOUtil.copy(new ByteArrayInputStream(data),
                new ByteArrayOutputStream(), 0, (done, total) -> false));
        assertThrows(EOFException.class, () -> IOUtil.readFully(new byte[11], new ByteArrayInputStream(data)));

        File file = dir.resolve("f").toFile();
        assertNull(IOUtil.readFile(file));
        IOUtil.writeToFile(file, o -> { o.write(data); return null; });
        assertArrayEquals(data, IOUtil.readFile(file));
        File copy = dir.resolve("copy").toFile();
        IOUtil.copyFile(file, copy);
        assertArrayEquals(data, IOUtil.readFile(copy));
        assertThrows(IOUtil.CopyCancelledException.class, () -> IOUtil.copyFile(file, dir.resolve("cancelled").toFile(),
                (done, total) -> false));
        // A failed write leaves no broken file behind.
        assertThrows(IOException.class, () -> IOUtil.writeToFile(copy, o -> { o.write(1); throw new IOException("x"); }));
        assertFalse(copy.exists());

        Map<String, List<Integer>> value = new TreeMap<>(Map.of("a", List.of(1, 2)));
        byte[] bytes = IOUtil.serialize(value);
        assertEquals(value, IOUtil.deserialize(new ByteArrayInputStream(bytes), Map.class, null));
        assertEquals("default", IOUtil.deserialize(new ByteArrayInputStream(bytes), String.class, "default"));
    }

    @Test
    void utilHandlesNullsAndEncodes() throws Exception {
        assertEquals("b", Util.nvl(null, "b", "c"));
        assertNull(Util.nvl((String) null));
        assertTrue(Util.isEmpty((String) null) && Util.isEmpty("") && !Util.isEmpty(" "));
        assertTrue(Util.isEmpty(List.of()) && Util.isEmpty((Map<?, ?>) null) && !Util.isEmpty(new String[] { "" }));
        assertTrue(Util.compare(null, "a") < 0 && Util.compare("a", null) > 0 && Util.compare("a", "b") < 0);
        assertEquals(0, Util.compare((String) null, null));
        assertEquals("a+b%2Fc%C3%A5", Util.urlEncode("a b/cå"));
        assertEquals("a b/cå", Util.urlDecode("a+b%2Fc%C3%A5"));
        assertNull(Util.close((Closeable) () -> { throw new IOException("ignored"); }));
        assertEquals("a", Util.first(List.of("a", "b")));
        assertEquals("b", Util.last(List.of("a", "b")));
        // Version from pom.xml when there is no jar metadata: the parent's groupId and version.
        assertEquals("1.0.0", Util.getVersion("se.cyvonor.carlotta.rigby", "starta-carlotta"));
        assertNull(Util.getVersion("se.cyvonor.carlotta.rigby", "other"));
    }

    @Test
    void textIsWrappedAtLineLengthAndNewlines() {
        PlainTextWrapper wrapper = new PlainTextWrapper().setLineLength(10);
        // No line is longer than 10, blanks collapse, newlines end lines, long words stay whole.
        assertEquals("aaa bbb\nccc\nddd eee\nfff\nabcdefghijkl\nx",
                wrapper.wrap("aaa bbb ccc\r\n  ddd   eee \n\n fff abcdefghijkl x"));
        assertEquals("aaa bbb\nccc ddd", wrapper.setMaxLines(2).wrap("aaa bbb ccc ddd eee"));
        List<String> lines = new ArrayList<>();
        TextSplitter.split("ab cd ef", 5, lines::add);
        assertEquals(List.of("ab cd", "ef"), lines);
    }

    @Test
    void xmlTextUtilReplacesWhatXmlCannotHold() {
        assertEquals("a<0x01>b<0xfffe>", XmlTextUtil.makeValidXmlString("a\u0001b\ufffe"));
        assertEquals("a\u0001b".replace("\u0001", "<0x01>"), XmlTextUtil.addText(new Element("x"), "a\u0001b").getText());
        assertEquals("new<0x02>", XmlTextUtil.setText(new Element("x").addContent("old"), "new\u0002").getText());
        assertEquals("a<0x2d><0x2d>b<0x2d>", XmlTextUtil.comment("a--b-").getText());
        assertEquals("a-b", XmlTextUtil.comment("a-b").getText());
        assertEquals("<x>&lt;&amp;&#x27;</x>", XmlTextUtil.XML_OUTPUTTER.outputString(new Element("x").addContent("<&'")));
    }
}
