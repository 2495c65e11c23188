/**
 * Declares the module org.jdom2 and exports its packages; java.xml is required transitively, so
 * any module reading this one also reads java.xml.
 */
module org.jdom2 {
    requires transitive java.xml;

    exports org.jdom2;
    exports org.jdom2.adapters;
    exports org.jdom2.filter;
    exports org.jdom2.input;
    exports org.jdom2.input.sax;
    exports org.jdom2.input.stax;
    exports org.jdom2.located;
    exports org.jdom2.output;
    exports org.jdom2.output.support;
    exports org.jdom2.transform;
    exports org.jdom2.util;
    exports org.jdom2.xpath;
    exports org.jdom2.xpath.jaxen;
    exports org.jdom2.xpath.util;
}
