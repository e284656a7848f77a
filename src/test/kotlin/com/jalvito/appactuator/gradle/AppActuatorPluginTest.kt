/*
 * Tests the plugin by evaluating real Android builds through the host helpers: tree() builds the
 * stub libraries and an app, and run() executes a task's actions, packaging first for audits.
 * Fixtures are the example app or throwaway builds written by build(); audit() instead wires an
 * AppActuatorAuditTask by hand and returns its root failure message rather than throwing.
 */
package com.jalvito.appactuator.gradle

import host.declared
import host.run
import host.tree
import org.gradle.api.Project
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AppActuatorPluginTest {

    /** An Android build of [type] that applies the plugin by id, with [dsl] in its `appActuator { }` and [android] in its `android { }`. */
    private fun build(dsl: String = "", props: Map<String, String> = emptyMap(), type: String = "application", libraries: List<String> = listOf("library-full", "library-noop"), android: String = ""): Project {
        // Each call gets its own directory; tree() makes it the app project beside the requested
        // stub libraries.
        val dir = Files.createTempDirectory("app").toFile()
        // dsl and android are spliced in as raw Groovy, so callers pass statements like "enabled =
        // true".
        dir.resolve("build.gradle").writeText(
            "apply plugin: 'com.android.$type'\napply plugin: 'com.jalvito.appactuator'\n" +
                "android { namespace 'com.example.t'; compileSdk 34; $android }\nappActuator {\n$dsl\n}\n"
        )
        return tree(dir, props, libraries)
    }

    private fun values(project: Project, variant: String = "debug") =
        (project.tasks.getByName("${variant}AppActuatorResources") as GenerateInjectedResources).values.get()

    private fun logged(block: () -> Unit): String {
        val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val listener = context.outputEventListener
        val out = StringBuilder()
        // Events are still forwarded to the original listener; only LogEvent messages are
        // recorded, one per line.
        context.setOutputEventListener { e -> (e as? LogEvent)?.let { out.appendLine(it.message) }; listener.onOutput(e) }
        // Restored in finally so a failing block doesn't leave later logging routed here.
        try { block() } finally { context.setOutputEventListener(listener) }
        return out.toString()
    }

    /** Runs a fresh audit of a release application on these inputs; returns its failure message, or null when it passes. */
    private fun audit(
        declared: List<String> = listOf("test:library-noop"),
        resolved: List<String> = listOf("project :library-noop"),
        manifest: String? = "<manifest />",
        dex: String? = "Lcom/example/MainActivity;",
        strip: Boolean = true,
        application: Boolean = true,
    ): String? {
        val dir = Files.createTempDirectory("audit").toFile()
        // The temp directory's unique name doubles as the task name on the shared auditProject.
        val task = auditProject.tasks.register(dir.name, AppActuatorAuditTask::class.java).get()
        task.variantName.set("release")
        task.expectedStrip.set(strip)
        task.applicationVariant.set(application)
        task.declaredDependencies.set(declared)
        task.resolvedComponents.set(resolved)
        // A null manifest leaves mergedManifest unset, which the audit reports as a failure.
        manifest?.let { task.mergedManifest.set(dir.resolve("AndroidManifest.xml").apply { writeText(it) }) }
        if (application) task.apkDir.set(dir.resolve("apk").apply { mkdirs() })
        dex?.let {
            // The APK is a zip whose classes.dex holds dex type descriptors as text.
            ZipOutputStream(dir.resolve("apk/app.apk").outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("classes.dex"))
                zip.write(it.toByteArray())
            }
        }
        return try {
            // Run directly, not through host run(), so no packaging overwrites the inputs written
            // above.
            task.actions.forEach { it.execute(task) }
            null
        } catch (e: Exception) {
            // Takes the innermost cause's message, so a wrapped exception still yields the audit's
            // text.
            generateSequence<Throwable>(e) { it.cause }.last().message
        }
    }

    /**
     * Built once per test instance and shared by every audit() call in it.
     */
    private val auditProject by lazy { build() }

    // Jobs, through the example build as the runner joins it.

    @Test
    fun `applied by id, the example gets the extension, the full SDK in debug and the no-op one in release`() {
        val app = tree(File("example/app"))
        assertEquals("publicKey", app.extensions.getByType(AppActuatorExtension::class.java).auth)
        assertEquals(listOf(":library-full"), declared(app, "debugImplementation"))
        assertEquals(listOf(":library-noop"), declared(app, "releaseImplementation"))
    }

    @Test
    fun `java and kotlin compile keep parameter names`() {
        val app = tree(File("example/app"))
        val java = app.tasks.withType(JavaCompile::class.java)
        val kotlin = app.tasks.withType(KotlinCompile::class.java)
        // Guards against passing vacuously when either kind of compile task is absent.
        assertFalse(java.isEmpty() || kotlin.isEmpty())
        java.forEach { assertTrue("-parameters" in it.options.compilerArgs) }
        kotlin.forEach { assertTrue(it.compilerOptions.javaParameters.get()) }
    }

    @Test
    fun `resources task writes escaped values and the key file into the debug variant's res`() {
        // The -P value holds all three characters the resources task escapes.
        val app = tree(File("example/app"), mapOf("appActuator.auth" to "<a&b>"))
        val task = app.tasks.getByName("debugAppActuatorResources") as GenerateInjectedResources
        run(task)
        val xml = task.outputDir.get().file("values/appactuator_injected.xml").asFile.readText()
        assertTrue("<string name=\"appactuator_auth\">&lt;a&amp;b&gt;</string>" in xml, xml)
        assertTrue("<string name=\"appactuator_public_key\">${File("example/app/actuator-public.pem").readText().trim()}</string>" in xml, xml)
        assertNull(app.tasks.findByName("releaseAppActuatorResources"))
    }

    @Test
    fun `keepAlive adds the keep-alive manifest`() {
        val app = build("keepAlive = true")
        val task = app.tasks.getByName("debugAppActuatorKeepAliveManifest") as GenerateKeepAliveManifest
        run(task)
        assertTrue("ActuatorKeepAliveService" in task.outputFile.get().asFile.readText())
    }

    @Test
    fun `a release variant that keeps the SDK logs the security warning`() {
        lateinit var app: Project
        // The warning is logged while the project is configured, so the build itself runs inside
        // logged().
        val log = logged { app = build("enabled = true") }
        assertEquals(listOf(":library-full"), declared(app, "releaseImplementation"))
        assertTrue("当前变体：release" in log, log)
        assertFalse("当前变体：debug" in log, log)
    }

    @Test
    fun `release audit passes on the stripped example and runs between package and assemble`() {
        val app = tree(File("example/app"))
        val audit = app.tasks.getByName("releaseAppActuatorAudit")
        val pkg = app.tasks.getByName("packageRelease")
        // packageRelease before the audit and the audit before assembleRelease place it between
        // the two.
        assertTrue(pkg in audit.taskDependencies.getDependencies(audit))
        assertTrue(audit in app.tasks.getByName("assembleRelease").taskDependencies.getDependencies(null))
        assertNull(app.tasks.findByName("debugAppActuatorAudit"))
        // Host run() first writes the merged manifest and APK from the stub projects; passing
        // means no exception.
        run(audit)
        // With a product flavor, the audit task name puts the flavor before the build type.
        run(build(android = "flavorDimensions 'tier'; productFlavors { free { dimension 'tier' } }").tasks.getByName("freeReleaseAppActuatorAudit"))
    }

    // The rules the jobs rest on.

    @Test
    fun `enabled comes from -P over the DSL over the build type, and only -P true keeps the SDK`() {
        val library = build("enabled = false", type = "library")
        assertTrue(library.extensions.getByName("appActuator") is AppActuatorExtension)
        assertEquals(listOf(":library-noop"), declared(library, "debugImplementation"))
        // -P TRUE beats DSL false, so "true" is matched ignoring case.
        assertEquals(listOf(":library-full"), declared(build("enabled = false", mapOf("appActuator.enabled" to "TRUE")), "releaseImplementation"))
        // -P 1 beats DSL true yet isn't "true", so even debug gets the no-op SDK.
        assertEquals(listOf(":library-noop"), declared(build("enabled = true", mapOf("appActuator.enabled" to "1")), "debugImplementation"))
    }

    @Test
    fun `without local projects the remote coordinates are declared`() {
        // An empty list makes tree() create no stub projects, so published coordinates are
        // declared.
        val app = build(libraries = emptyList())
        assertEquals(listOf("io.gitee.kuangthree.appactuator:library-full:0.3.0"), declared(app, "debugImplementation"))
        assertEquals(listOf("io.gitee.kuangthree.appactuator:library-noop:0.3.0"), declared(app, "releaseImplementation"))
    }

    @Test
    fun `-P values win over the DSL and the key file is read only while the key is blank`() {
        // The padding checks that the file's contents are trimmed to fileKey.
        val key = Files.createTempFile("key", ".pem").toFile().apply { writeText(" fileKey\n") }
        val app = build(
            "auth = 'dsl'\nautoStart = false\nkeepAlive = true\nrequireShellUid = false\npublicKeyFile = file('missing.pem')",
            mapOf("appActuator.auth" to "cli", "appActuator.autoStart" to "true", "appActuator.keepAlive" to "no",
                "appActuator.requireShellUid" to "true", "appActuator.publicKeyFile" to key.path)
        )
        // Every DSL value is overridden by -P: keepAlive "no" becomes "false", and the key is read
        // from the -P file since none is given.
        assertEquals(
            mapOf("appactuator_auth" to "cli", "appactuator_public_key" to "fileKey", "appactuator_auto_start" to "true",
                "appactuator_require_shell_uid" to "true", "appactuator_keep_alive" to "false"),
            values(app)
        )
        assertNull(app.tasks.findByName("debugAppActuatorKeepAliveManifest"))
        // A non-blank key wins, -P over DSL, and the file's key is then not used.
        val given = build("publicKey = 'dslKey'\npublicKeyFile = file('${key.path}')", mapOf("appActuator.publicKey" to "cliKey"))
        assertEquals("cliKey", values(given)["appactuator_public_key"])
        // A missing key file with a blank key yields an empty string rather than an error.
        assertEquals("", values(build("publicKeyFile = file('missing.pem')"))["appactuator_public_key"])
    }

    @Test
    fun `audit skips a variant that keeps the SDK and passes clean input`() {
        // strip = false marks a variant that keeps the SDK, so input that would fail every check
        // is skipped.
        assertNull(audit(listOf("test:library-full"), listOf("project :library-full"), "ActuatorProvider", "AppActuatorImpl", strip = false))
        assertNull(audit())
        // A library variant has no apkDir, so a missing APK isn't a failure there.
        assertNull(audit(dex = null, application = false))
    }

    @Test
    fun `each audit check fails on its own input`() {
        // The first line of the message is a header; each later line is one failure.
        fun failures(message: String?) = message!!.lines().drop(1)
        assertEquals(1, failures(audit(declared = listOf("test:library-full"))).size)
        // Declaring both SDK modules yields two failures from the declared input alone.
        assertEquals(2, failures(audit(declared = listOf("test:library-full", "test:library-noop"))).size)
        assertTrue("resolved dependency graph" in failures(audit(resolved = listOf("project :library-full"))).single())
        assertTrue("merged manifest 含禁用声明：.actuator\">" in failures(audit(manifest = "<provider android:authorities=\"x.actuator\">")).single())
        assertTrue("merged manifest" in failures(audit(manifest = null)).single())
        assertTrue("实现类：ActuatorServer" in failures(audit(dex = "Lcom/jalvito/appactuator/ActuatorServer;")).single())
        assertTrue("没有 APK" in failures(audit(dex = null)).single())
    }

    @Test
    fun `audit lists every failure in one exception`() {
        // With strip = true, the full SDK in declared, resolved, manifest and dex input trips four
        // checks at once.
        val message = audit(listOf("test:library-full"), listOf("project :library-full"), "ActuatorProvider", "AppActuatorImpl")!!
        assertEquals(4, message.lines().size - 1, message)
    }
}
