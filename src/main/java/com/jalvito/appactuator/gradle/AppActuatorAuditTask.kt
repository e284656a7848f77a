/*
 * Audits a variant that is expected to be stripped of AppActuator, and fails the build if the
 * library or its traces remain. audit runs four checks in order: declared dependency coordinates,
 * resolved component strings, the merged manifest text and the dex files inside the APKs. Each
 * failed check adds a message to one list, and the build fails once with every message. scanDex
 * opens each APK as a zip and searches the raw dex bytes for class-name markers. A variant with
 * expectedStrip set to false is only logged and is never checked.
 */
package com.jalvito.appactuator.gradle

import java.io.File
import java.util.zip.ZipFile

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * 剥离变体产物审计任务。
 *
 * 对剥离变体执行以下检查，任一失败即抛出 [GradleException] 使构建失败：
 *
 * 1. 声明的依赖不得同时含 library-full 与 library-noop，且不得声明 library-full。
 * 2. resolved components 不含 library-full。
 * 3. 合并 AndroidManifest 不含 ActuatorProvider / ActuatorKeepAliveService /
 *    FOREGROUND_SERVICE_SPECIAL_USE / debug 通知 channel / `.actuator` 声明。
 * 4. APK 内 dex 不含以下任一实现类签名（二进制扫描 dex）：
 *    `ActuatorServer`、`ActuatorProvider`、`ActuatorKeepAliveService`、
 *    `AesGcmChannel`、`AppActuatorImpl`。
 */
abstract class AppActuatorAuditTask : DefaultTask() {

    /** 变体名（用于失败信息与日志）。 */
    @get:Input
    abstract val variantName: Property<String>

    /** 期望库变体（true=剥离 noop；false=保留 full）。 */
    @get:Input
    abstract val expectedStrip: Property<Boolean>

    /** 目标变体是否为 application 变体（决定缺少 APK 时是否失败）。 */
    @get:Input
    abstract val applicationVariant: Property<Boolean>

    /** build 脚本已声明的依赖坐标，用于检出 library-full / library-noop。 */
    @get:Input
    abstract val declaredDependencies: ListProperty<String>

    /** runtimeClasspath resolved graph 中的组件快照。 */
    @get:Input
    abstract val resolvedComponents: ListProperty<String>

    /**
     * 合并后的 AndroidManifest.xml。
     * [PathSensitivity.NONE]：仅关心内容，与路径无关。
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    @get:Optional
    abstract val mergedManifest: RegularFileProperty

    /** APK 输出目录，扫描其中全部 `.apk` 以检出 AppActuator 实现类签名。 */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    @get:Optional
    abstract val apkDir: DirectoryProperty

    @TaskAction
    fun audit() {
        // 保留变体直接跳过审计。
        if (!expectedStrip.get()) {
            logger.info("AppActuator 审计：变体 ${variantName.get()} 保留 AppActuator（enabled=true）")
            // This returns before any other input is read, so a kept variant passes even when the
            // manifest or APK inputs are absent.
            return
        }

        // Failures are collected instead of thrown at once, so one run reports every problem
        // together.
        val failures = mutableListOf<String>()

        // (1) 不得同时声明 library-full 与 library-noop，且剥离变体不得声明 full。
        val declared = declaredDependencies.get()
        // The match is a suffix test on the whole coordinate string: "g:library-full" matches, but
        // "g:library-full:1.0" does not.
        val hasFull = declared.any { it.endsWith(":library-full") }
        val hasNoop = declared.any { it.endsWith(":library-noop") }
        if (hasFull && hasNoop) {
            failures += "变体 ${variantName.get()} 同时声明了 library-full 与 library-noop（FR-9.3 冲突）"
        }
        // expectedStrip is always true here because of the early return, so this reduces to
        // hasFull. Declaring both artifacts therefore yields two failures.
        if (expectedStrip.get() && hasFull) {
            failures += "release 剥离变体 ${variantName.get()} 声明了 library-full（应为 library-noop）"
        }

        // (2) 剥离变体 resolved graph 不含 library-full。
        if (resolvedComponents.get().any { it.contains("library-full") }) {
            // Unlike the check above, this uses contains, so library-full appearing anywhere in a
            // component string counts.
            failures += "release 剥离变体 ${variantName.get()} 的 resolved dependency graph 含 library-full"
        }

        // (3) 合并 manifest 不含组件声明。
        val manifestXml = if (!mergedManifest.isPresent) {
            // A missing manifest is itself a failure, and the null skips the marker scan rather
            // than letting it pass.
            failures += "无法取得变体 ${variantName.get()} 的 merged manifest，不能证明组件已剥离"
            null
        } else {
            mergedManifest.get().asFile.readText()
        }
        manifestXml?.let { xml ->
            val banned = listOf(
                "ActuatorProvider",
                "ActuatorKeepAliveService",
                "FOREGROUND_SERVICE_SPECIAL_USE",
                "appactuator_debug_channel_keepalive",
                ".actuator\">",
            )
            // This is a plain substring search over the XML text, not parsing, and each marker
            // found adds its own failure.
            for (marker in banned) {
                if (xml.contains(marker)) {
                    failures += "剥离变体 ${variantName.get()} 的 merged manifest 含禁用声明：$marker"
                }
            }
        }

        // (4) dex 不含实现类。扫描 APK 输出目录中全部 .apk 的 dex 入口。
        // application 变体必须有 APK 输出；其他变体仅在目录存在时扫描。
        if (applicationVariant.get() && !apkDir.isPresent) {
            // Only application variants require the directory. For any other variant, a missing
            // directory skips the dex check with no failure.
            failures += "无法取得 application 变体 ${variantName.get()} 的 APK 输出目录，不能执行 DEX 审计"
        } else if (apkDir.isPresent) {
            val apksDir = apkDir.get().asFile
            // A path that exists but is not a directory gives an empty list. walkTopDown also
            // finds APKs in nested subdirectories.
            val apks = if (apksDir.isDirectory) {
                apksDir.walkTopDown().filter { it.isFile && it.name.endsWith(".apk") }.toList()
            } else {
                emptyList()
            }
            // A non-application variant with no APKs goes to the else branch, loops over nothing
            // and passes.
            if (applicationVariant.get() && apks.isEmpty()) {
                failures += "application 变体 ${variantName.get()} 的输出目录中没有 APK，不能执行 DEX 审计"
            } else {
                // The set removes duplicate markers found in several APKs and keeps the order in
                // which they were first seen.
                val dexHits = linkedSetOf<String>()
                for (apk in apks) {
                    try {
                        dexHits += scanDex(apk)
                    } catch (e: Exception) {
                        // A broken APK is recorded and the loop continues with the next one.
                        failures += "APK/DEX 扫描失败 ${apk.name}：${e.message}"
                    }
                }
                if (dexHits.isNotEmpty()) {
                    failures += "剥离变体 ${variantName.get()} 的 APK 含 AppActuator 实现类：${dexHits.joinToString()}"
                }
            }
        }

        // The message lists each failure on its own indented "  - " line.
        if (failures.isNotEmpty()) {
            // 任一检查失败即构建失败。
            throw GradleException(
                "AppActuator 剥离审计失败（变体 ${variantName.get()}）：\n  - " + failures.joinToString("\n  - "),
            )
        }

        logger.lifecycle("AppActuator 剥离审计通过：变体 ${variantName.get()} 无 full 依赖、无 manifest 组件、无实现类")
    }

    /**
     * 扫描 APK 的所有 `.dex` 入口，返回其中出现的 AppActuator 实现类签名。
     */
    private fun scanDex(apkFile: File): List<String> {
        val markers = listOf(
            "ActuatorServer",
            "ActuatorProvider",
            "ActuatorKeepAliveService",
            "AesGcmChannel",
            "AppActuatorImpl",
        )
        val hits = linkedSetOf<String>()
        // use closes the archive even when a read throws. The exception then reaches the catch in
        // audit.
        ZipFile(apkFile).use { zip ->
            zip.entries().asSequence()
                .filter { it.name.endsWith(".dex") }
                .forEach { entry ->
                    // ISO-8859-1 按字节一一映射为字符，便于对二进制内容做字符串匹配。
                    val text = zip.getInputStream(entry).readBytes().toString(Charsets.ISO_8859_1)
                    // A dex file is read whole into memory. Each marker is added at most once per
                    // APK, however many dex entries contain it.
                    markers.forEach { m -> if (text.contains(m)) hits += m }
                }
        }
        return hits.toList()
    }
}
