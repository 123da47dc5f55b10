// Runs at generate-sources: puts each AAR's classes.jar on the class paths, has aapt make R (the app's
// and each AAR's) and the resource apk that Robolectric reads, and makes the stand-in server's key
// and hosts file.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def build = new File(project.build.directory)
def resDirs = []
def packages = [] as LinkedHashSet

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(build, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) ant.unzip(src: a.file, dest: dir)
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    a.file = new File(dir, 'classes.jar')
    def res = new File(dir, 'res')
    if (a.scope != 'test' && res.isDirectory()) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def run = { List cmd ->
    def p = cmd*.toString().execute()
    p.waitForProcessOutput(System.out, System.err)
    if (p.exitValue() != 0) throw new RuntimeException("failed: ${cmd.join(' ')}")
}

def gen = new File(build, 'generated-sources/aapt')
gen.mkdirs()
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
            '-M', "$base/src/main/AndroidManifest.xml", '-I', project.properties['framework.res'],
            '-J', gen, '-F', "$build/resources.ap_", '-S', "$base/src/main/res"]
resDirs.each { aapt += ['-S', it] }
aapt += ['-A', "$base/src/main/assets", '--extra-packages', packages.join(':')]
run(aapt)
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot("$base/stubs")

def config = new File(build, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.brileno.splashtiles
"""

// The stand-in server answers the app's own https host names on this machine.
def hosts = ['app-server.example', 'screenhub.example', 'signage-server.example', 'signage-host.example',
             'app-host.example', 'signage.example', 'vendor-site.example']
def standin = new File(build, 'standin')
standin.mkdirs()
new File(standin, 'hosts').text = "127.0.0.1 localhost ${hosts.join(' ')}\n"
def keystore = new File(standin, 'keystore.p12')
if (!keystore.exists()) {
    run(["${System.getProperty('java.home')}/bin/keytool", '-genkeypair', '-alias', 'standin', '-keyalg', 'RSA',
         '-validity', '3650', '-dname', 'CN=standin', '-ext', 'SAN=' + hosts.collect { "dns:$it" }.join(','),
         '-keystore', keystore, '-storetype', 'PKCS12', '-storepass', 'standin', '-keypass', 'standin'])
}
