/*
 * Build helper, run by the pom with the JDK's single-file source launcher (java AndroidResources.java k=v ...).
 *
 * 0. Unzips the AARs (maven-dependency-plugin has no 'aar' unarchiver) and their classes.jar into the class dirs.
 * 1. Copies the res/ of every AAR into work/, rewriting the few things Debian's aapt v1 (Android 10)
 *    cannot read in resources built by current AGP/aapt2:
 *      <id name="x"/>                   -> <item type="id" name="x"/>
 *      <macro name="m">v</macro>        -> removed, every @macro/m replaced by v (material >= 1.6 uses them)
 *      the same <attr> twice in one <declare-styleable> -> second one dropped (aapt2 tolerates it)
 *      <attr name="android:x" format="..."/> in a <declare-styleable> -> format dropped (v1 reads it as a redefinition)
 *      <dimen name="d">30%</dimen>       -> <item name="d" type="dimen">30%</item> (v1 allows fractions only so)
 *      ="@id/x" in layouts etc. -> ="@+id/x" (v1 fails on a use above the declaring @+id)
 *      <aapt:attr name="a"><x/></aapt:attr> (inline XML) -> extracted to its own file, parent gets a="@type/file"
 * 2. Copies the app's res/ and writes values/public.xml from the checked-in R.java so aapt keeps its ids.
 * 3. Runs aapt package: resources apk + R.java for every library package (not for the app package).
 * 4. Writes com/android/tools/test_config.properties so Robolectric (binary resources) finds manifest and apk;
 *    Robolectric 4.18.1 reads android_merged_manifest, android_resource_apk, android_custom_package (assets
 *    must be inside the apk: aapt -A).
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidResources {
  static final String AAPT_NS = "http://schemas.android.com/aapt";

  public static void main(String[] argv) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (String s : argv) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path aars = Paths.get(a.get("aars")), work = Paths.get(a.get("work")), gen = Paths.get(a.get("gen"));
    Path manifest = Paths.get(a.get("manifest")), appRes = Paths.get(a.get("res"));
    Path rJava = Paths.get(a.get("rjava")), testConfigDir = Paths.get(a.get("testconfig"));
    String aapt = a.getOrDefault("aapt", "aapt"), android = a.get("android");
    Path assets = a.containsKey("assets") ? Paths.get(a.get("assets")) : null;

    deleteTree(work); deleteTree(gen);
    Files.createDirectories(work); Files.createDirectories(gen);

    // The .aar files (copied there by maven-dependency-plugin, which cannot unpack them) are unzipped
    // into work/aar/; their classes go to classes= (main) and testclasses= (test).
    List<Path> libs = unzipAars(aars, work.resolve("aar"));
    unpackClasses(libs, Paths.get(a.get("classes")));
    if (a.containsKey("testaars") && Files.isDirectory(Paths.get(a.get("testaars"))))
      unpackClasses(unzipAars(Paths.get(a.get("testaars")), work.resolve("test-aar")), Paths.get(a.get("testclasses")));

    Map<String, String> macros = new HashMap<>();
    for (Path lib : libs) collectMacros(lib.resolve("res"), macros);

    List<Path> resDirs = new ArrayList<>();
    Set<String> packages = new TreeSet<>();
    for (Path lib : libs) {
      Path res = lib.resolve("res");
      if (!Files.isDirectory(res)) continue;
      Path out = work.resolve("lib").resolve(lib.getFileName().toString()).resolve("res");
      copyRes(res, out, macros);
      resDirs.add(out);
    }
    // An R class is generated for every package whose R the library code reads (found in classes.jar).
    for (Path lib : libs) packages.addAll(referencedRPackages(lib));
    packages.remove("android");
    Path app = work.resolve("app-res");
    copyRes(appRes, app, macros);
    writePublicXml(rJava, app.resolve("values/public.xml"));

    String appPackage = manifestPackage(manifest);
    packages.remove(appPackage);
    // --custom-package names the package of the "main" R; using a library package there means no R is
    // generated for the app package, whose checked-in R.java is used instead.
    String first = packages.iterator().next();
    packages.remove(first);

    Path apk = work.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--no-crunch", "--auto-add-overlay",
        "--non-constant-id", "-M", manifest.toString(), "-I", android, "-F", apk.toString(),
        "-J", gen.toString(), "--custom-package", first, "--extra-packages", String.join(":", packages),
        "--output-text-symbols", work.toString()));
    if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    cmd.add("-S"); cmd.add(app.toString());
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed, command in " + work.resolve("aapt-command.txt"));

    verifyIds(rJava, work.resolve("R.txt"));

    Path cfg = testConfigDir.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    props.setProperty("android_custom_package", appPackage);
    try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "written by build/AndroidResources.java"); }
    System.out.println("aapt: " + resDirs.size() + " library res dirs, R for " + (packages.size() + 1)
        + " library packages, apk " + apk);
  }

  // ---- 1. library resources -------------------------------------------------------------------

  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    if (!Files.isDirectory(res)) return;
    for (Path f : xmlFiles(res)) {
      if (!f.getParent().getFileName().toString().startsWith("values")) continue;
      Matcher m = MACRO.matcher(Files.readString(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
  }

  static void copyRes(Path res, Path out, Map<String, String> macros) throws Exception {
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path dst = out.resolve(res.relativize(f).toString());
        Files.createDirectories(dst.getParent());
        String dir = f.getParent().getFileName().toString();
        // aapt links against Debian's framework-res.apk (API 29): a library's variants for API 30 and
        // later (such as material's dynamic colours on Android 12) cannot link there and are left out.
        Matcher api = Pattern.compile("-v(\\d+)").matcher(dir);
        if (api.find() && Integer.parseInt(api.group(1)) > 29) continue;
        if (!f.toString().endsWith(".xml")) { Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING); continue; }
        String x = Files.readString(f, StandardCharsets.UTF_8);
        x = expandMacros(x, macros);
        if (dir.startsWith("values")) {
          x = MACRO.matcher(x).replaceAll("");
          x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
          x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
          x = x.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
          x = dedupeStyleables(x);
          // android:lStar is API 31, unknown to framework-res.apk: a local attr keeps R's styleable field
          x = x.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        } else {
          // aapt v1 fails on @id/x used above the @+id/x that declares it; @+id/ declares it where used
          x = x.replace("=\"@id/", "=\"@+id/");
          if (x.contains(AAPT_NS)) x = extractInlineXml(x, dst);
        }
        Files.writeString(dst, x, StandardCharsets.UTF_8);
      }
    }
  }

  static String expandMacros(String x, Map<String, String> macros) {
    for (int round = 0; round < 5 && x.contains("@macro/"); round++) {
      Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(x);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String v = macros.get(m.group(1));
        if (v == null) throw new IllegalStateException("undefined macro " + m.group(1));
        m.appendReplacement(sb, Matcher.quoteReplacement(v));
      }
      m.appendTail(sb);
      x = sb.toString();
    }
    return x;
  }

  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  static final Pattern ATTR = Pattern.compile("\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"(?:[^>]*?/>|[^>]*?>.*?</attr>)", Pattern.DOTALL);

  static String dedupeStyleables(String x) {
    Matcher m = STYLEABLE.matcher(x);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      Set<String> seen = new HashSet<>();
      Matcher am = ATTR.matcher(m.group(2));
      StringBuilder body = new StringBuilder();
      while (am.find()) {
        String attr = am.group();
        // aapt v1 takes a format on an android: attr as a redefinition of the framework attr
        if (am.group(1).startsWith("android:")) attr = attr.replaceAll("\\sformat=\"[^\"]*\"", "");
        am.appendReplacement(body, seen.add(am.group(1)) ? Matcher.quoteReplacement(attr) : "");
      }
      am.appendTail(body);
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** aapt2 inline XML: each <aapt:attr name="n"> child becomes its own file of the same type. */
  static String extractInlineXml(String x, Path dst) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(x.getBytes(StandardCharsets.UTF_8)));
    String base = dst.getFileName().toString().replaceAll("\\.xml$", "");
    int[] n = {0};
    extract(doc.getDocumentElement(), dst, base, n);
    return serialize(doc);
  }

  static void extract(Element e, Path dst, String base, int[] n) throws Exception {
    for (Node c = e.getFirstChild(); c != null; ) {
      Node next = c.getNextSibling();
      if (c instanceof Element) {
        Element ce = (Element) c;
        if (AAPT_NS.equals(ce.getNamespaceURI()) && "attr".equals(ce.getLocalName())) {
          Element inner = null;
          for (Node k = ce.getFirstChild(); k != null; k = k.getNextSibling()) if (k instanceof Element) inner = (Element) k;
          String name = base + "__inline" + (n[0]++);
          String type = dst.getParent().getFileName().toString().replaceAll("-.*", "");
          Document sub = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
          Element copy = (Element) sub.importNode(inner, true);
          sub.appendChild(copy);
          copyNamespaces(e.getOwnerDocument().getDocumentElement(), copy);
          extract(copy, dst, base, n);
          Files.writeString(dst.resolveSibling(name + ".xml"), serialize(sub), StandardCharsets.UTF_8);
          String attr = ce.getAttribute("name");
          if (attr.startsWith("android:")) e.setAttributeNS("http://schemas.android.com/apk/res/android", attr, "@" + type + "/" + name);
          else e.setAttribute(attr, "@" + type + "/" + name);
          e.removeChild(ce);
        } else {
          extract(ce, dst, base, n);
        }
      }
      c = next;
    }
  }

  static void copyNamespaces(Element from, Element to) {
    NamedNodeMap attrs = from.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr at = (Attr) attrs.item(i);
      if (at.getName().startsWith("xmlns:") && !at.getValue().equals(AAPT_NS) && !to.hasAttribute(at.getName()))
        to.setAttributeNS("http://www.w3.org/2000/xmlns/", at.getName(), at.getValue());
    }
  }

  static String serialize(Document d) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(d), new StreamResult(w));
    return w.toString();
  }

  // ---- 2. public.xml from the checked-in R.java -----------------------------------------------

  /** The ids of the checked-in R.java, keyed "type/name" in file order (styleable arrays left out). */
  static Map<String, Long> rJavaIds(Path rJava) throws IOException {
    Map<String, Long> ids = new LinkedHashMap<>();
    Pattern cls = Pattern.compile("\\bclass\\s+(\\w+)"), field = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
    String type = null;
    for (String line : Files.readAllLines(rJava)) {
      Matcher c = cls.matcher(line), f = field.matcher(line);
      if (c.find()) type = c.group(1);
      else if (f.find() && type != null && !type.equals("styleable")) ids.put(type + "/" + f.group(1), Long.decode(f.group(2)));
    }
    return ids;
  }

  static void writePublicXml(Path rJava, Path out) throws IOException {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from R.java -->\n<resources>\n");
    for (Map.Entry<String, Long> id : rJavaIds(rJava).entrySet()) {
      String type = id.getKey().substring(0, id.getKey().indexOf('/')), name = id.getKey().substring(type.length() + 1);
      // R.java turns '.' in style names into '_'; the reverse is ambiguous for names with a real '_'.
      if (type.equals("style")) name = name.replace('_', '.');
      // aapt v1 checks <public> before it sees @+id in layouts, so ids are also declared here
      if (type.equals("id")) sb.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", name));
      sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id.getValue()));
    }
    sb.append("</resources>\n");
    Files.createDirectories(out.getParent());
    Files.writeString(out, sb.toString());
  }

  /** Fails the build when an id aapt assigned differs from the checked-in R.java. */
  static void verifyIds(Path rJava, Path rTxt) throws IOException {
    Map<String, Long> assigned = new HashMap<>();
    for (String line : Files.readAllLines(rTxt)) {
      String[] f = line.split(" ");
      if (f.length == 4 && f[0].equals("int") && !f[1].equals("styleable")) assigned.put(f[1] + "/" + f[2], Long.decode(f[3]));
    }
    Map<String, Long> expected = rJavaIds(rJava);
    List<String> bad = new ArrayList<>();
    for (Map.Entry<String, Long> id : expected.entrySet()) {
      Long got = assigned.get(id.getKey());
      if (!id.getValue().equals(got)) bad.add(id.getKey() + " R.java=" + id.getValue() + " aapt=" + got);
    }
    if (!bad.isEmpty()) throw new IllegalStateException("resource ids differ from R.java: " + bad);
    System.out.println("aapt: all " + expected.size() + " ids of R.java kept");
  }

  // ---- helpers --------------------------------------------------------------------------------

  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    return m.group(1);
  }

  static List<Path> unzipAars(Path dir, Path into) throws IOException {
    List<Path> aarFiles;
    try (Stream<Path> s = Files.walk(dir)) {
      aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    List<Path> roots = new ArrayList<>();
    for (Path aar : aarFiles) {
      Path root = into.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      unzip(aar, root, n -> true);
      roots.add(root);
    }
    return roots;
  }

  static void unzip(Path zip, Path dest, java.util.function.Predicate<String> want) throws IOException {
    try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip.toFile())) {
      for (java.util.zip.ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory() || !want.test(n)) continue;
        Path out = dest.resolve(n).normalize();
        if (!out.startsWith(dest.normalize())) throw new IOException("bad entry " + n + " in " + zip);
        Files.createDirectories(out.getParent());
        try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
      }
    }
  }

  static List<Path> jars(Path lib) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.isRegularFile(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
    if (Files.isDirectory(lib.resolve("libs"))) try (Stream<Path> s = Files.list(lib.resolve("libs"))) {
      s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
    }
    return jars;
  }

  /** Maven puts no AAR on a class path: their classes are unpacked into a directory that is on it. */
  static void unpackClasses(List<Path> libs, Path dest) throws IOException {
    for (Path lib : libs) for (Path jar : jars(lib))
      unzip(jar, dest, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
  }

  static Set<String> referencedRPackages(Path lib) throws IOException {
    Set<String> out = new TreeSet<>();
    Pattern ref = Pattern.compile("([A-Za-z0-9_]+(?:/[A-Za-z0-9_]+)*)/R\\$[a-z]+");
    for (Path jar : jars(lib)) {
      try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(jar.toFile())) {
        for (java.util.zip.ZipEntry e : Collections.list(z.entries())) {
          if (!e.getName().endsWith(".class")) continue;
          String bytes = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
          Matcher m = ref.matcher(bytes);
          while (m.find()) out.add(m.group(1).replace('/', '.'));
        }
      }
    }
    return out;
  }

  static List<Path> xmlFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
