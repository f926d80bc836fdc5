// Stand-in for the app's servers (not part of the app): a small XML element tree for the stanzas the
// stand-in XMPP server reads, rewrites and forwards.
package stubserver;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {
    static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    final String name;
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Object> children = new ArrayList<>();

    Xml(String name, String ns) {
        this.name = name;
        this.ns = ns == null ? "" : ns;
    }

    /** Reads the element the parser stands on (START_TAG) up to its END_TAG. */
    static Xml parse(XmlPullParser p) throws Exception {
        Xml e = new Xml(p.getName(), p.getNamespace());
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String ans = p.getAttributeNamespace(i);
            String key = XML_NS.equals(ans) ? "xml:" + p.getAttributeName(i) : p.getAttributeName(i);
            e.attrs.put(key, p.getAttributeValue(i));
        }
        while (true) {
            int t = p.next();
            if (t == XmlPullParser.START_TAG) {
                e.children.add(parse(p));
            } else if (t == XmlPullParser.TEXT) {
                e.children.add(p.getText());
            } else if (t == XmlPullParser.END_TAG) {
                return e;
            } else if (t == XmlPullParser.END_DOCUMENT) {
                throw new java.io.EOFException("stream ended inside <" + e.name + ">");
            }
        }
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml attr(String key, String value) {
        if (value == null) attrs.remove(key);
        else attrs.put(key, value);
        return this;
    }

    Xml add(Object child) {
        children.add(child);
        return this;
    }

    Xml child(String childName, String childNs) {
        for (Object o : children) {
            if (o instanceof Xml) {
                Xml x = (Xml) o;
                if (x.name.equals(childName) && (childNs == null || x.ns.equals(childNs))) return x;
            }
        }
        return null;
    }

    /** The first child element, whatever its name. */
    Xml firstChild() {
        for (Object o : children) if (o instanceof Xml) return (Xml) o;
        return null;
    }

    List<Xml> elements(String childName) {
        List<Xml> l = new ArrayList<>();
        for (Object o : children) {
            if (o instanceof Xml && ((Xml) o).name.equals(childName)) l.add((Xml) o);
        }
        return l;
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object o : children) if (o instanceof String) sb.append(o);
        return sb.toString();
    }

    Xml text(String t) {
        children.removeIf(o -> o instanceof String);
        children.add(t);
        return this;
    }

    String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb, null);
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNs) {
        sb.append('<').append(name);
        if (!ns.equals(parentNs)) sb.append(" xmlns=\"").append(esc(ns)).append('"');
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        }
        if (children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object o : children) {
            if (o instanceof Xml) ((Xml) o).write(sb, ns);
            else sb.append(esc((String) o));
        }
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
