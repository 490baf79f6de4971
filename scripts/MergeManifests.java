/*
 * Loads the library manifest and walks each AAR manifest in argument order. Permission and feature
 * elements are copied into the root, and application children into the library's application
 * element. The indented result is then written with ${applicationId} replaced. Elements match by
 * tag plus android:name, found by child and applied recursively by merge. An element already
 * present keeps its own attributes and only gains named descendants it lacks, so the first
 * manifest that supplies an element wins.
 */
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A small stand-in for AGP's manifest merger, run with the JDK's source launcher:
 *   java MergeManifests.java OUT LIBRARY_MANIFEST AAR_MANIFEST...
 * Copies into the library's manifest the permissions and the &lt;application&gt; children
 * (activities, services, providers, receivers, meta-data) of every AAR manifest; an element
 * that is already there by tag and android:name gets the missing named children (e.g. the
 * meta-data of ML Kit's / Firebase's ComponentDiscoveryService). ${applicationId} becomes the
 * library's package. tools:node="remove" elements are dropped; nothing else of tools: is honoured.
 */
public class MergeManifests {
  static final String ANDROID = "http://schemas.android.com/apk/res/android";
  static final String TOOLS = "http://schemas.android.com/tools";

  public static void main(String[] args) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required for getAttributeNS to find android:name and tools:node.
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new File(args[1]));
    Element root = doc.getDocumentElement();
    String pkg = root.getAttribute("package");
    Element app = child(root, "application", null);
    if (app == null) {
      // Created when the library manifest has none, so application children always have a parent.
      app = doc.createElement("application");
      root.appendChild(app);
    }
    for (int i = 2; i < args.length; i++) {
      Element lib = f.newDocumentBuilder().parse(new File(args[i])).getDocumentElement();
      for (Node n = lib.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!(n instanceof Element)) continue;
        Element e = (Element) n;
        switch (e.getTagName()) {
          case "uses-permission":
          case "uses-permission-sdk-23":
          case "uses-feature":
            // Keyed by android:name, so a permission already declared is not copied twice.
            merge(doc, root, e);
            break;
          case "application":
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
              if (c instanceof Element) merge(doc, app, (Element) c);
            }
            break;
          default: // uses-sdk, queries, instrumentation...: not merged
        }
      }
    }
    StringWriter out = new StringWriter();
    var t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(doc), new StreamResult(out));
    // The replacement runs on the serialized text, so it reaches every copied attribute.
    Files.writeString(new File(args[0]).toPath(),
        out.toString().replace("${applicationId}", pkg), StandardCharsets.UTF_8);
  }

  static void merge(Document doc, Element parent, Element e) {
    if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) return;
    String name = e.getAttributeNS(ANDROID, "name");
    if (name.isEmpty()) return; // unnamed (intent-filter...): comes only with a new parent
    Element existing = child(parent, e.getTagName(), name);
    if (existing == null) {
      // importNode makes a deep copy owned by doc, since a node from the AAR's document cannot be
      // appended here directly.
      parent.appendChild(doc.importNode(e, true));
      return;
    }
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) merge(doc, existing, (Element) c);
    }
  }

  static Element child(Element parent, String tag, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // A null name matches the first element with the tag, whatever its android:name.
      if (n instanceof Element
          && ((Element) n).getTagName().equals(tag)
          && (name == null || name.equals(((Element) n).getAttributeNS(ANDROID, "name")))) {
        return (Element) n;
      }
    }
    return null;
  }
}
