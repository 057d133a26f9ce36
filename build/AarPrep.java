// Build helper for a plain-Maven Android build. Runs with the JDK's source launcher
// (java tools/AarPrep.java <command> ...), so it needs no compile step of its own.
//
//   unpack  <aarFilesDir> <outDir> <classesDir>
//       Unzips every *.aar into <outDir>/<name>/, merges each AAR's classes.jar and libs/*.jar
//       into <classesDir>, writes an aapt1-compatible copy of its res/ to <outDir>/<name>/res-aapt
//       and writes <outDir>/libraries.tsv, <outDir>/aapt-res-args.txt, <outDir>/manifests.txt.
//   fixres  <srcResDir> <dstResDir>
//       Writes an aapt1-compatible copy of one res/ folder (used for the app's own res/ too).
//   rclasses <appRtxt> <outDir>/libraries.tsv <genSrcDir> <appPackage> [skipPackages,comma,separated]
//       Writes one R.java per library package, holding the symbols of that library's R.txt with
//       the ids that aapt gave them in the app (as the Android Gradle plugin does).
//
// aapt (version 1) cannot read several things that AARs built by aapt2 contain; fixres rewrites them:
//   <id name="x"/>                        -> <item type="id" name="x"/>
//   <attr name="android:foo" format="..."> in a declare-styleable -> without format (aapt1 would redefine it)
//   <dimen name="x">30%</dimen>           -> <item name="x" type="dimen">30%</item>
//   <macro name="m">v</macro> + @macro/m  -> v inlined, macro removed
//   "@id/x" outside values (forward refs) -> "@+id/x"
// Inline <aapt:attr> drawables are left alone: aapt1 keeps them as plain child elements.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
    public static void main(String[] a) throws Exception {
        switch (a.length == 0 ? "" : a[0]) {
            case "unpack" -> unpack(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
            case "fixres" -> { deleteTree(Path.of(a[2])); fixRes(Path.of(a[1]), Path.of(a[2])); }
            case "rclasses" -> rclasses(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]), a[4],
                    a.length > 5 ? Set.of(a[5].split(",")) : Set.of());
            default -> { System.err.println("usage: unpack|fixres|rclasses ..."); System.exit(2); }
        }
    }

    // ---------------------------------------------------------------- unpack
    static void unpack(Path aarDir, Path outDir, Path classesDir) throws IOException {
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        deleteTree(outDir);
        Files.createDirectories(outDir);
        Files.createDirectories(classesDir);
        StringBuilder tsv = new StringBuilder(), resArgs = new StringBuilder(), manifests = new StringBuilder();
        int classes = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = outDir.resolve(name);
            unzip(aar, dir, null);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            for (Path jar : jars) classes += unzip(jar, classesDir, n -> n.endsWith(".class") || (n.startsWith("META-INF/") && !n.equals("META-INF/MANIFEST.MF")));
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            Path res = dir.resolve("res"), fixed = dir.resolve("res-aapt");
            boolean hasRes = Files.isDirectory(res) && hasFiles(res);
            if (hasRes) {
                fixRes(res, fixed);
                resArgs.append(" -S ").append(fixed.toAbsolutePath());
            }
            manifests.append(manifests.length() == 0 ? "" : File.pathSeparator).append(dir.resolve("AndroidManifest.xml").toAbsolutePath());
            tsv.append(name).append('\t').append(pkg).append('\t').append(dir.toAbsolutePath()).append('\n');
        }
        Files.writeString(outDir.resolve("libraries.tsv"), tsv);
        Files.writeString(outDir.resolve("aapt-res-args.txt"), resArgs.toString().trim());
        Files.writeString(outDir.resolve("manifests.txt"), manifests);
        System.out.printf("AarPrep: %d AARs unpacked, %d class files merged into %s%n", aars.size(), classes, classesDir);
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    interface NameFilter { boolean accept(String name); }

    static int unzip(Path zip, Path dest, NameFilter filter) throws IOException {
        int n = 0;
        Path root = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (filter != null && !filter.accept(e.getName()))) continue;
                Path out = root.resolve(e.getName()).normalize();
                if (!out.startsWith(root)) throw new IOException("bad entry " + e.getName() + " in " + zip);
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- fixres
    static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ANDROID_ATTR_TAG = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]*\"[^>]*>");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen(\\s[^>]*)>([^<]*%)</dimen>");

    static void fixRes(Path src, Path dst) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        for (Path f : files) {
            if (isValues(f) && f.toString().endsWith(".xml")) {
                Matcher m = MACRO_DEF.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
        for (Path f : files) {
            Path out = dst.resolve(src.relativize(f).toString());
            Files.createDirectories(out.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
            String s = Files.readString(f, StandardCharsets.UTF_8);
            if (isValues(f)) {
                s = MACRO_DEF.matcher(s).replaceAll("");
                s = s.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");
                s = replaceAll(ANDROID_ATTR_TAG, s, m -> FORMAT.matcher(m.group()).replaceAll(""));
                s = PERCENT_DIMEN.matcher(s).replaceAll("<item$1 type=\"dimen\">$2</item>");
            } else {
                s = s.replace("\"@id/", "\"@+id/");
            }
            for (int i = 0; i < 8 && s.contains("@macro/"); i++) {
                s = replaceAll(MACRO_REF, s, m -> {
                    String v = macros.get(m.group(1));
                    if (v == null) throw new IllegalStateException("undefined macro " + m.group() + " in " + f);
                    return v;
                });
            }
            Files.writeString(out, s, StandardCharsets.UTF_8);
        }
    }

    static boolean isValues(Path f) {
        return f.getParent().getFileName().toString().startsWith("values");
    }

    interface Repl { String apply(Matcher m); }

    static String replaceAll(Pattern p, String s, Repl r) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(r.apply(m)));
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------------------------------------------------------------- rclasses
    static void rclasses(Path appRtxt, Path librariesTsv, Path genDir, String appPackage, Set<String> skip) throws IOException {
        Map<String, String> app = new HashMap<>();             // "type name" -> value text
        for (String line : Files.readAllLines(appRtxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) app.put(p[1] + " " + p[2], p[3]);
        }
        // package -> type -> (name -> "int"|"int[]")
        Map<String, TreeMap<String, TreeMap<String, String>>> packages = new TreeMap<>();
        Map<String, Integer> stale = new TreeMap<>();
        for (String row : Files.readAllLines(librariesTsv)) {
            String[] c = row.split("\t");
            String pkg = c[1];
            Path rtxt = Path.of(c[2], "R.txt");
            if (pkg.equals(appPackage) || skip.contains(pkg) || !Files.exists(rtxt)) continue;
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 3) continue;
                if (!app.containsKey(p[1] + " " + p[2])) {
                    // symbols a library saw when it was built (older dependency versions) but the app has not
                    stale.merge(pkg, 1, Integer::sum);
                    continue;
                }
                packages.computeIfAbsent(pkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], p[0]);
            }
        }
        int files = 0;
        for (var e : packages.entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append("/* Generated by AarPrep from the library's R.txt and the app's aapt ids. Do not edit. */\n");
            sb.append("package ").append(e.getKey()).append(";\n\npublic final class R {\n    private R() {}\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("    public static final class ").append(t.getKey()).append(" {\n        private ").append(t.getKey()).append("() {}\n");
                for (var f : t.getValue().entrySet()) {
                    String v = app.get(t.getKey() + " " + f.getKey());
                    if (f.getValue().equals("int[]")) {
                        sb.append("        public static final int[] ").append(f.getKey()).append(" = ").append(v).append(";\n");
                    } else {
                        sb.append("        public static final int ").append(f.getKey()).append(" = ").append(v).append(";\n");
                    }
                }
                sb.append("    }\n");
            }
            sb.append("}\n");
            Path out = genDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb);
            files++;
        }
        System.out.printf("AarPrep: wrote %d library R classes to %s (skipped: %s)%n", files, genDir, skip);
        if (!stale.isEmpty()) System.out.println("AarPrep: R.txt symbols left out, absent from the app's resources: " + stale);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
