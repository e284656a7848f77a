/*
 * Stand-in for the Gradle command line and for AGP's manifest merge and packaging, which can't
 * run on a machine without a Gradle distribution and an Android SDK. Gradle's own runtime
 * (ProjectBuilder) and the real AGP evaluate the build; only the host's part is written here.
 */
package host

import com.android.build.gradle.tasks.PackageAndroidArtifact
import com.jalvito.appactuator.gradle.AppActuatorAuditTask
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.util.GradleVersion
import java.io.File
import java.io.FileOutputStream
import java.util.Properties
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Gradle's module registry wants each module as `gradle-<module>-<version>.jar` holding its
 * classpath properties, and each jar of its `runtime=` line. The fat gradle-api jar holds all the
 * classes, so these jars carry only the properties; they are listed in the Class-Path of
 * `modules.jar`, which the pom puts on the JVM's class path (`gradle.modules.jar`).
 */
private val gradleModules: Unit by lazy {
    val dir = File("target/gradle-modules").apply { mkdirs() }
    val fat = File(Project::class.java.protectionDomain.codeSource.location.toURI())
    val jars = linkedMapOf<String, ZipEntry?>()
    ZipFile(fat).use { zip ->
        zip.entries().asSequence().filter { it.name.endsWith("-classpath.properties") && '/' !in it.name }.forEach { e ->
            jars["${e.name.removeSuffix("-classpath.properties")}-${GradleVersion.current().version}.jar"] = e
            Properties().apply { zip.getInputStream(e).use { load(it) } }.getProperty("runtime").orEmpty()
                .split(',').filter { it.isNotEmpty() }.forEach { jars.putIfAbsent(it, null) }
        }
        for ((name, entry) in jars) {
            ZipOutputStream(FileOutputStream(dir.resolve(name))).use { out ->
                if (entry != null) {
                    out.putNextEntry(ZipEntry(entry.name))
                    zip.getInputStream(entry).use { it.copyTo(out) }
                }
            }
        }
    }
    val manifest = Manifest().apply {
        mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
        mainAttributes[Attributes.Name.CLASS_PATH] = jars.keys.joinToString(" ")
    }
    JarOutputStream(FileOutputStream(dir.resolve("modules.jar")), manifest).close()
}

/**
 * The project tree as `gradle` builds it: a root, [libraries] from stubs/ and `:app` from
 * [appDir], each with its `build.gradle`. [props] are set as `-P` sets them, seen by every project.
 */
fun tree(appDir: File, props: Map<String, String> = emptyMap(), libraries: List<String> = listOf("library-full", "library-noop")): Project {
    gradleModules
    val root = ProjectBuilder.builder().build()
    props.forEach { (k, v) -> root.extensions.extraProperties[k] = v }
    val projects = (libraries.map { it to File("stubs/$it") } + ("app" to appDir))
        .map { (name, dir) -> ProjectBuilder.builder().withName(name).withProjectDir(dir.absoluteFile).withParent(root).build() }
    projects.forEach {
        it.apply(mapOf("from" to it.file("build.gradle")))
        (it as ProjectInternal).evaluate()
    }
    return projects.last()
}

/** A configuration's dependencies: a project by its path, else its coordinate. */
fun declared(project: Project, configuration: String): List<String> =
    project.configurations.getByName(configuration).dependencies
        .map { (it as? ProjectDependency)?.dependencyProject?.path ?: "${it.group}:${it.name}:${it.version}" }

/** Runs a task by its actions; an audit first gets the merged manifest and APK it reads. */
fun run(task: Task) {
    if (task is AppActuatorAuditTask) packageFor(task)
    task.actions.forEach { it.execute(task) }
}

/**
 * Stand-in for AGP's manifest merge and packaging: the app's manifest with those of the projects
 * on the variant's runtime classpath (and the keep-alive manifest when one was generated), and, in
 * the package task's output directory, an APK whose `classes.dex` lists their classes as dex type
 * descriptors.
 */
private fun packageFor(audit: AppActuatorAuditTask) {
    val app = audit.project
    val variant = audit.variantName.get()
    val projects = app.configurations.getByName("${variant}RuntimeClasspath").incoming.resolutionResult.allComponents
        .mapNotNull { (it.id as? ProjectComponentIdentifier)?.let { id -> app.project(id.projectPath) } }
    val manifests = projects.map { it.file("src/main/AndroidManifest.xml") }.filter { it.isFile }.toMutableList()
    app.tasks.findByName("${variant}AppActuatorKeepAliveManifest")?.let { run(it); manifests += it.outputs.files.singleFile }
    val texts = manifests.map { it.readText() }
    val merged = texts.first().substringBeforeLast("</manifest>") +
        texts.drop(1).joinToString("") { it.substringAfter("<manifest").substringAfter(">").substringBeforeLast("</manifest>") } +
        "</manifest>\n"
    audit.mergedManifest.get().asFile.apply { parentFile.mkdirs() }.writeText(merged)

    if (!audit.apkDir.isPresent) return
    val dex = projects.flatMap { p ->
        p.fileTree("src/main/java").files.map { "L" + it.relativeTo(p.file("src/main/java")).path.substringBeforeLast('.') + ";" }
    }
    val packaged = app.tasks.getByName("package${variant.replaceFirstChar { it.uppercase() }}") as PackageAndroidArtifact
    val apk = packaged.outputDirectory.get().asFile.apply { mkdirs() }.resolve("${app.name}-$variant.apk")
    ZipOutputStream(FileOutputStream(apk)).use {
        it.putNextEntry(ZipEntry("classes.dex"))
        it.write(dex.joinToString("\n").toByteArray())
    }
}
