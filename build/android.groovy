// The Android part of the build, run by gmavenplus before the compile:
// 1. unpacks every AAR of the dependency tree and puts its classes.jar on the class path;
// 2. compiles the app's res/ with every AAR's res/ by Debian's aapt2, writing R.java for the app and
//    ${android.rPackages}, an R.java for each AAR from its R.txt, and the resource apk;
// 3. writes Robolectric's test_config.properties.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def props = project.properties
def frameworkRes = "/usr/share/android-framework-res/framework-res.apk"

// 1. AARs: unpack once, filter what stops aapt, and hand the class path their classes.jar.
def handler = new DefaultArtifactHandler("aar")
handler.addedToClasspath = true
handler.language = "java"
def aars = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, ".unpacked")
    if (!stamp.exists()) {
        dir.deleteDir()
        def zip = new java.util.zip.ZipFile(a.file)
        zip.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zip.getInputStream(e).withCloseable { s -> out.bytes = s.bytes }
        }
        zip.close()
        def res = new File(dir, "res")
        if (res.exists()) res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            if (f.name.endsWith(".xml") && f.parentFile.name.startsWith("values")) f.text = filterValues(f.text)
        }
        stamp.text = ""
    }
    def jar = new File(dir, "classes.jar")
    if (!jar.exists()) {
        // An AAR with no classes still needs a class path entry: an empty jar stands for it.
        new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close()
    }
    a.file = jar
    a.artifactHandler = handler
    def manifest = new File(dir, "AndroidManifest.xml")
    def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
    aars << [dir: dir, pkg: pkg]
}

// What stops aapt in today's AARs: android:lStar is an API 31 attribute that framework-res.apk
// (API 29) lacks; constraintlayout declares attributes twice in one styleable and gives android:
// attributes a format; newer AARs write ids as <id/>.
static String filterValues(String text) {
    text = text.replaceAll(/<attr name="android:lStar"\s*\/>/, "")
    text = text.replaceAll(/<item name="android:lStar">[^<]*<\/item>/, "")
    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    text = text.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')
    text.replaceAll(/(?s)<declare-styleable name="[^"]*">.*?<\/declare-styleable>/) { String block ->
        def seen = new HashSet()
        block.replaceAll(/(?s)<attr\b[^>]*?name="([^"]+)"[^>]*?(\/>|>.*?<\/attr>)/) { all, name, rest ->
            seen.add(name) ? all : ""
        }
    }
}

// 2. aapt2 (of Debian's aapt package): one resource table for the app and all AARs. aapt2, as
// aapt cannot, keeps the committed R ids whose attr type is not the first (<public> in res/values).
def gen = new File(target, "generated-sources/r")
gen.deleteDir()
gen.mkdirs()
def resApk = new File(target, "resources.ap_")
def manifest = new File(base, "src/main/AndroidManifest.xml")
def run = { List args ->
    def proc = args.execute()
    def err = new StringBuilder()
    proc.waitForProcessOutput(new StringBuilder(), err)
    if (proc.exitValue() != 0) throw new IllegalStateException("aapt2 failed:\n" + err)
}
def flat = { File res, File out -> run(["aapt2", "compile", "--dir", res.path, "-o", out.path]); out }
def cmd = ["aapt2", "link", "--auto-add-overlay", "--no-version-vectors",
           "--java", gen.path, "--output-text-symbols", new File(target, "R.txt").path,
           "--manifest", manifest.path, "-I", frameworkRes, "-o", resApk.path,
           "--extra-packages", props["android.rPackages"]]
aars.each {
    def res = new File(it.dir, "res"), out = new File(it.dir, "res.flat.zip")
    if (res.exists()) cmd << (out.exists() ? out : flat(res, out)).path
}
// The app's resources come last, as an overlay: they win over the libraries'.
def appRes = new File(base, "src/main/res")
if (appRes.exists()) cmd += ["-R", flat(appRes, new File(target, "res.flat.zip")).path]
run(cmd)

// Each AAR's R holds just the symbols of its R.txt, with the ids of the app's table.
def ids = [:]
new File(target, "R.txt").eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) ids["${m[0][2]} ${m[0][3]}".toString()] = m[0]
}
def written = (props["android.rPackages"].split(":") + props["android.package"]) as Set
aars.each { aar ->
    def rTxt = new File(aar.dir, "R.txt")
    if (!rTxt.exists() || rTxt.length() == 0 || !written.add(aar.pkg)) return
    def byType = new TreeMap()
    rTxt.eachLine { line ->
        def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) /
        if (!m) return
        def id = ids["${m[0][2]} ${m[0][3]}".toString()]
        if (!id) return
        def value = id[1] == "int[]" ? "{ " + id[4].replaceAll(/[{}]/, "").trim() + " }" : id[4]
        byType.computeIfAbsent(m[0][2]) { [] } << "    public static final ${id[1]} ${m[0][3]} = ${value};"
    }
    def out = new File(gen, aar.pkg.replace('.', '/') + "/R.java")
    out.parentFile.mkdirs()
    out.text = "package ${aar.pkg};\n\npublic final class R {\n" + byType.collect { type, fields ->
        "  public static final class ${type} {\n" + fields.join("\n") + "\n  }\n"
    }.join() + "}\n"
}

// 3. Robolectric reads the app's manifest and the resource apk through this file.
def config = new File(target, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${resApk.path}
android_custom_package=${props["android.package"]}
"""
