import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's single-file launcher:
 *   java build/AarPrep.java key=value ...
 *
 * 1. unpacks every AAR that maven-dependency-plugin copied to aarDir (and testAarDir);
 * 2. downgrades library resources that only aapt2 understands so Debian's aapt (v1) accepts them;
 * 3. runs aapt once: R.java for the app package plus one R per library package (--extra-packages),
 *    and the binary resource APK (resources.ap_) that Robolectric loads, so ids always match;
 * 4. extracts the AARs' classes.jar (and libs/*.jar) into the main output dir (main AARs) or into
 *    testClassesDir (test-only AARs, e.g. androidx.test:monitor), which surefire adds to its classpath;
 * 5. writes com/android/tools/test_config.properties, the file Robolectric reads instead of AGP's.
 */
public class AarPrep {
  static Map<String, String> opt = new HashMap<>();
  // Framework resources that aapt -I sees (Debian's android-framework-res = API 29): library resources
  // in folders qualified for a newer API (-v30, -v31, ...) reference framework attributes it lacks.
  static int maxApi;
  static Set<String> frameworkAttrs;
  /** styleable name -> android attrs removed from it because the aapt framework lacks them (e.g. lStar, API 31). */
  static Map<String, List<String>> droppedAndroidAttrs = new TreeMap<>();
  /** attrs that some library defines, and attrs that styleables only reference (aapt2 creates those). */
  static Set<String> attrsDefined = new HashSet<>(), attrsReferenced = new TreeSet<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    maxApi = Integer.parseInt(opt.getOrDefault("maxApi", "29"));
    if (!Files.exists(Paths.get(opt.get("framework")))) {
      throw new IllegalStateException(opt.get("framework") + " is missing: apt-get install -y aapt android-framework-res");
    }
    frameworkAttrs = frameworkAttrs(opt.getOrDefault("aapt", "aapt"), opt.get("framework"));
    Path work = Paths.get(opt.get("workDir"));
    deleteTree(work);
    Files.createDirectories(work);

    List<Path> mainAars = listAars(Paths.get(opt.get("aarDir")));
    Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    List<Path> testAars = listAars(Paths.get(opt.get("testAarDir"))).stream()
        .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

    List<String> resDirs = new ArrayList<>();
    LinkedHashSet<String> packages = new LinkedHashSet<>();
    Path classesOut = Paths.get(opt.get("classesDir"));
    for (Path aar : mainAars) {
      Path dir = work.resolve(stripExt(aar));
      unzip(aar, dir);
      String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
      if (pkg != null) packages.add(pkg);
      Path res = dir.resolve("res");
      if (Files.isDirectory(res) && fixResources(res)) resDirs.add(res.toString());
      extractClasses(dir, classesOut);
    }
    scanAttrs(Paths.get(opt.get("resDir")));
    // aapt2 turns a styleable's <attr name="x"/> that nothing defines into an attr of any format; aapt v1
    // rejects it: define those attrs (format-less = any) in an extra resource folder.
    attrsReferenced.removeAll(attrsDefined);
    if (!attrsReferenced.isEmpty()) {
      Path extra = work.resolve("extra-res").resolve("values");
      Files.createDirectories(extra);
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String a : attrsReferenced) sb.append("    <attr name=\"").append(a).append("\"/>\n");
      Files.writeString(extra.resolve("aapt1_attrs.xml"), sb.append("</resources>\n").toString());
      resDirs.add(extra.getParent().toString());
      System.out.println("[AarPrep] defined attrs only referenced by styleables: " + attrsReferenced);
    }
    Path testClassesOut = Paths.get(opt.get("testClassesDir"));
    deleteTree(testClassesOut);
    for (Path aar : testAars) {
      Path dir = work.resolve("test").resolve(stripExt(aar));
      unzip(aar, dir);
      extractClasses(dir, testClassesOut);
    }

    // aapt (v1) run: one invocation makes both R.java and the resource APK, so their ids agree.
    Path gen = Paths.get(opt.get("genDir"));
    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = Paths.get(opt.get("apk"));
    Files.createDirectories(apk.getParent());
    List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "-M", opt.get("manifest"), "-I", opt.get("framework"), "-J", gen.toString(), "-F", apk.toString()));
    cmd.add("-S");
    cmd.add(opt.get("resDir"));
    for (String r : resDirs) {
      cmd.add("-S");
      cmd.add(r);
    }
    String assets = opt.get("assetsDir");
    if (assets != null && Files.isDirectory(Paths.get(assets))) {
      cmd.add("-A");
      cmd.add(assets);
    }
    // packages that the app's own code imports an R from (com.folioreader.R), made from the same res/
    for (String extra : opt.getOrDefault("extraPackages", "").split(":")) if (!extra.isEmpty()) packages.add(extra);
    packages.remove(manifestPackage(Paths.get(opt.get("manifest"))));
    if (!packages.isEmpty()) {
      cmd.add("--extra-packages");
      cmd.add(String.join(":", packages));
    }
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(out);
      throw new IllegalStateException("aapt failed (exit " + rc + "): " + String.join(" ", cmd));
    }

    patchStyleables(gen);
    stripJavadoc(gen);

    Path testConfig = Paths.get(opt.get("testConfig"));
    Files.createDirectories(testConfig.getParent());
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", Paths.get(opt.get("manifest")).toAbsolutePath().toString());
    props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    props.setProperty("android_custom_package", manifestPackage(Paths.get(opt.get("manifest"))));
    if (assets != null) props.setProperty("android_merged_assets", Paths.get(assets).toAbsolutePath().toString());
    props.setProperty("android_merged_resources", Paths.get(opt.get("resDir")).toAbsolutePath().toString());
    try (Writer w = Files.newBufferedWriter(testConfig)) {
      props.store(w, "written by build/AarPrep.java for Robolectric");
    }
    System.out.println("[AarPrep] " + mainAars.size() + " AARs (" + resDirs.size() + " with resources), "
        + testAars.size() + " test AARs, R packages: " + (packages.size() + 1));
  }

  static List<Path> listAars(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
  }

  static String stripExt(Path p) {
    String n = p.getFileName().toString();
    return n.substring(0, n.length() - 4);
  }

  static final Pattern PKG = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    Matcher m = PKG.matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Extracts classes.jar and libs/*.jar of an unpacked AAR into a classes directory. */
  static void extractClasses(Path aarDir, Path classesOut) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
    Path libs = aarDir.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    }
    for (Path jar : jars) {
      try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
          String n = e.getName();
          if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
              || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
          Path out = classesOut.resolve(n).normalize();
          if (!out.startsWith(classesOut)) throw new IOException("bad jar entry " + n);
          Files.createDirectories(out.getParent());
          Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=(\"[^\"]*\")\\s*/>");
  static final Pattern ID_TAG_LONG = Pattern.compile("<id\\s+name=(\"[^\"]*\")\\s*>\\s*</id>");
  static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  static final Pattern STYLEABLE_ATTR = Pattern.compile("\\s*<attr\\b[^>]*?(?:/>|>.*?</attr>)", Pattern.DOTALL);
  static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
  static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
  static final Pattern ID_REF = Pattern.compile("@id/([A-Za-z0-9_.]+)");
  static final Pattern ID_DEF = Pattern.compile("<item\\s+type=\"id\"\\s+name=\"([^\"]+)\"|<item\\s+name=\"([^\"]+)\"\\s+type=\"id\"");

  /**
   * Rewrites aapt2-only constructs of a library's res/ into what aapt v1 accepts. Returns false when
   * nothing usable is left.
   */
  static boolean fixResources(Path res) throws IOException {
    List<Path> folders;
    try (Stream<Path> s = Files.list(res)) {
      folders = s.filter(Files::isDirectory).collect(Collectors.toList());
    }
    for (Path f : folders) {
      // Drop folders for API levels above the framework that aapt compiles against.
      for (String q : f.getFileName().toString().split("-")) {
        if (q.matches("v\\d+") && Integer.parseInt(q.substring(1)) > maxApi) {
          deleteTree(f);
          break;
        }
      }
    }
    List<Path> xmls;
    try (Stream<Path> s = Files.walk(res)) {
      xmls = s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
    }
    if (xmls.isEmpty()) {
      try (Stream<Path> s = Files.walk(res)) {
        if (s.noneMatch(Files::isRegularFile)) return false;
      }
    }
    Map<String, String> macros = new HashMap<>();
    Map<Path, String> text = new LinkedHashMap<>();
    for (Path x : xmls) text.put(x, Files.readString(x));
    for (Map.Entry<Path, String> e : text.entrySet()) {
      if (!e.getKey().getParent().getFileName().toString().startsWith("values")) continue;
      String s = e.getValue();
      // <id name="x"/> (aapt2) -> <item type="id" name="x"/>
      s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=$1/>");
      s = ID_TAG_LONG.matcher(s).replaceAll("<item type=\"id\" name=$1/>");
      // <dimen>30%</dimen> (aapt2 accepts a fraction there) -> <item type="dimen" format="fraction">
      s = DIMEN_FRACTION.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      // <macro> (aapt2 compile-time alias): remember and inline at the use sites below.
      Matcher m = MACRO.matcher(s);
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
      s = MACRO.matcher(s).replaceAll("");
      // declare-styleable: drop duplicate attrs, and format= on android: attrs (aapt v1 calls both a redefinition).
      s = replaceAll(STYLEABLE, s, sm -> {
        StringBuilder body = new StringBuilder();
        Set<String> seen = new HashSet<>();
        Matcher am = STYLEABLE_ATTR.matcher(sm.group(2));
        while (am.find()) {
          String attr = am.group();
          Matcher nm = NAME.matcher(attr);
          if (!nm.find() || !seen.add(nm.group(1))) continue;
          if (nm.group(1).startsWith("android:")) {
            String an = nm.group(1).substring("android:".length());
            if (!frameworkAttrs.contains(an)) {
              droppedAndroidAttrs.computeIfAbsent(styleableName(sm.group(1)), k -> new ArrayList<>()).add(an);
              continue;
            }
            attr = FORMAT.matcher(attr).replaceAll("");
          }
          body.append(attr);
        }
        return sm.group(1) + body + "\n    " + sm.group(3);
      });
      e.setValue(s);
    }
    Set<String> referenced = new TreeSet<>();
    Set<String> defined = new HashSet<>();
    for (Map.Entry<Path, String> e : text.entrySet()) {
      String s = e.getValue();
      if (!macros.isEmpty()) {
        for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
          s = replaceAll(MACRO_REF, s, mm -> macros.getOrDefault(mm.group(1), mm.group()));
        }
        e.setValue(s);
      }
      Matcher r = ID_REF.matcher(s);
      while (r.find()) referenced.add(r.group(1));
      Matcher d = ID_DEF.matcher(s);
      while (d.find()) defined.add(d.group(1) != null ? d.group(1) : d.group(2));
    }
    for (Map.Entry<Path, String> e : text.entrySet()) {
      if (!Files.readString(e.getKey()).equals(e.getValue())) Files.writeString(e.getKey(), e.getValue());
    }
    scanAttrs(res);
    // aapt2 accepts @id/x before the @+id/x that creates it; aapt v1 does not: declare every referenced id
    // that values/ does not already declare (an ids.xml entry plus a later @+id is fine for aapt v1).
    referenced.removeAll(defined);
    if (!referenced.isEmpty()) {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String id : referenced) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
      sb.append("</resources>\n");
      Files.createDirectories(res.resolve("values"));
      Files.writeString(res.resolve("values").resolve("aapt1_ids.xml"), sb.toString());
    }
    return true;
  }

  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b([^>]*?)(/?)>");

  static void scanAttrs(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> values;
    try (Stream<Path> s = Files.walk(res)) {
      values = s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values"))
          .collect(Collectors.toList());
    }
    for (Path v : values) {
      String s = Files.readString(v);
      Matcher sm = STYLEABLE.matcher(s);
      while (sm.find()) {
        Matcher am = ATTR_TAG.matcher(sm.group(2));
        while (am.find()) {
          Matcher nm = NAME.matcher(am.group(1));
          if (!nm.find() || nm.group(1).contains(":")) continue;
          if (am.group(1).contains("format=") || am.group(2).isEmpty()) attrsDefined.add(nm.group(1));
          else attrsReferenced.add(nm.group(1));
        }
      }
      Matcher am = ATTR_TAG.matcher(STYLEABLE.matcher(s).replaceAll(""));
      while (am.find()) {
        Matcher nm = NAME.matcher(am.group(1));
        if (nm.find()) attrsDefined.add(nm.group(1));
      }
    }
  }

  static String styleableName(String openTag) {
    Matcher m = NAME.matcher(openTag);
    m.find();
    return m.group(1).replace('.', '_');
  }

  /** Public attr names of the framework-res.apk that aapt compiles against. */
  static Set<String> frameworkAttrs(String aapt, String framework) throws Exception {
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    Set<String> attrs = new HashSet<>();
    Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+)").matcher(out);
    while (m.find()) attrs.add(m.group(1));
    if (attrs.size() < 1000) throw new IllegalStateException("could not list attrs of " + framework);
    return attrs;
  }

  /**
   * Puts back into R.styleable the android attrs that had to be removed for aapt (see fixResources): the
   * attr's id (from android.R.attr of the android-all jar Robolectric runs) is appended to the styleable's
   * int[] and an index field is added, so library code such as ColorStateListInflaterCompat
   * (R.styleable.ColorStateListItem_android_lStar) links and reads the right slot at run time.
   */
  static void patchStyleables(Path gen) throws Exception {
    if (droppedAndroidAttrs.isEmpty()) return;
    Class<?> androidAttr;
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(
        new java.net.URL[] {Paths.get(opt.get("androidJar")).toUri().toURL()}, null)) {
      androidAttr = Class.forName("android.R$attr", true, cl);
    }
    List<Path> rFiles;
    try (Stream<Path> s = Files.walk(gen)) {
      rFiles = s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList());
    }
    for (Path r : rFiles) {
      String src = Files.readString(r);
      for (Map.Entry<String, List<String>> e : droppedAndroidAttrs.entrySet()) {
        Pattern arr = Pattern.compile("(public static final int\\[\\] " + Pattern.quote(e.getKey()) + " = \\{)([^}]*)(\\};)");
        Matcher m = arr.matcher(src);
        if (!m.find()) continue;
        String body = m.group(2).trim();
        int n = body.isEmpty() ? 0 : body.split(",").length;
        StringBuilder ids = new StringBuilder(body);
        StringBuilder fields = new StringBuilder();
        for (String an : new LinkedHashSet<>(e.getValue())) {
          int id = androidAttr.getField(an).getInt(null);
          ids.append(ids.length() == 0 ? "" : ", ").append(String.format("0x%08x", id));
          fields.append("\n        public static final int ").append(e.getKey()).append("_android_").append(an)
              .append(" = ").append(n++).append(";");
        }
        src = src.substring(0, m.start()) + m.group(1) + "\n            " + ids + "\n        " + m.group(3) + fields
            + src.substring(m.end());
      }
      Files.writeString(r, src);
    }
    System.out.println("[AarPrep] R.styleable patched for newer framework attrs: " + droppedAndroidAttrs);
  }

  /** aapt writes ~2.5 MB of javadoc per R.java (x 46 packages); javac compiles the slimmed files far faster. */
  static void stripJavadoc(Path gen) throws IOException {
    Pattern doc = Pattern.compile("[ \\t]*/\\*\\*.*?\\*/\\s*?\\n", Pattern.DOTALL);
    try (Stream<Path> s = Files.walk(gen)) {
      for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
        Files.writeString(r, doc.matcher(Files.readString(r)).replaceAll(""));
      }
    }
  }

  interface Repl { String apply(Matcher m); }

  static String replaceAll(Pattern p, String s, Repl f) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
