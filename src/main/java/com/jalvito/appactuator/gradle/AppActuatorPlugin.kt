/*
 * Adds either the full or the no-op AppActuator library to each Android variant and, when the
 * library is enabled, generates the resources and manifest it reads. apply creates the DSL
 * extension and waits for the application or library plugin. configureVariant then picks the
 * dependency from resolveEnabled and builds the injected values from resolveEffectiveConfig. In
 * both cases it calls registerAudit, which adds an audit task only for release variants and places
 * it between packaging and assemble.
 */
package com.jalvito.appactuator.gradle

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.compile.JavaCompile
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import java.io.File

/**
 * AppActuator Gradle Plugin。
 *
 * 按开关向每个 variant 的 implementation 加入 `:library-full`（enabled=true）或 `:library-noop`（enabled=false），
 * 启用时注入生成的 res（及可选 keep-alive Manifest），release 变体另注册审计 Task。
 */
class AppActuatorPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // The extension is created right away, so the build script's appActuator block can set
        // values before onVariants reads them.
        val ext = project.extensions.create(EXTENSION_NAME, AppActuatorExtension::class.java)

        // Android 插件生效后再向 variant 注入
        project.pluginManager.withPlugin("com.android.application") {
            // withPlugin runs the action when the Android plugin is applied, or at once if it is
            // already applied.
            configureVariants(project, ext, isApplication = true)
        }
        project.pluginManager.withPlugin("com.android.library") {
            configureVariants(project, ext, isApplication = false)
        }
    }

    /**
     * Both compilers keep parameter names in class files, for every compile task in the project,
     * not only Android ones.
     */
    private fun configureVariants(project: Project, ext: AppActuatorExtension, isApplication: Boolean) {
        // 编译时在类文件中保留方法形参名（Java）
        project.tasks.withType(JavaCompile::class.java) { compile ->
            compile.options.compilerArgs.add("-parameters")
        }
        // Kotlin 侧同样保留形参名
        project.tasks.withType(KotlinCompile::class.java) { compile ->
            compile.compilerOptions.javaParameters.set(true)
        }

        // Without the Android components extension nothing is injected and no error is raised.
        val androidComponents = project.extensions.findByType(AndroidComponentsExtension::class.java) ?: return
        androidComponents.onVariants { variant: Variant ->
            configureVariant(project, ext, variant, isApplication)
        }
    }

    private fun configureVariant(
        project: Project,
        ext: AppActuatorExtension,
        variant: Variant,
        isApplication: Boolean
    ) {
        // Only a build type named exactly "release" counts; a type such as "staging" is treated as
        // non-release and defaults to enabled.
        val isRelease = variant.buildType == "release"
        val enabled = resolveEnabled(project, ext, isRelease)

        // enabled=true → :library-full（真实 SDK）；enabled=false → :library-noop（零操作）。
        // 仓内存在对应子工程时用本地 project 依赖，否则用远程坐标。
        val dependencyNotation: Any = if (enabled) {
            // A local subproject, when present, wins over the published group:module:version
            // coordinate.
            project.rootProject.findProject(":library-full") ?: "$FULL_MODULE:$LIBRARY_VERSION"
        } else {
            project.rootProject.findProject(":library-noop") ?: "$NOOP_MODULE:$LIBRARY_VERSION"
        }
        // For a variant named "freeDebug" this gives "freeDebugImplementation".
        val depConfig = "${variant.name}Implementation"
        try {
            project.dependencies.add(depConfig, dependencyNotation)
        } catch (e: Exception) {
            throw GradleException("AppActuator：无法向配置 $depConfig 添加依赖", e)
        }

        // 剥离档：只注册审计，不做注入
        if (!enabled) {
            // The stripped case still gets an audit, which for release checks that the full
            // library is absent.
            registerAudit(project, variant, isApplication, enabled, isRelease)
            return
        }

        // 注入参数解析：CLI -P > DSL
        val cfg = resolveEffectiveConfig(project, ext)
        // The !! lookups succeed because resolveEffectiveConfig always returns all five keys.
        val resValues = mapOf(
            "appactuator_auth" to cfg["auth"]!!,
            "appactuator_public_key" to cfg["publicKey"]!!,
            "appactuator_auto_start" to cfg["autoStart"]!!,
            "appactuator_require_shell_uid" to cfg["requireShellUid"]!!,
            "appactuator_keep_alive" to cfg["keepAlive"]!!
        )

        // 自动注入：生成的 res 作为 variant 的生成源目录
        val resTask = project.tasks.register("${variant.name}AppActuatorResources", GenerateInjectedResources::class.java) {
            // Each variant gets its own output directory, so variants never overwrite each other's
            // generated values.
            it.outputDir.set(project.layout.buildDirectory.dir("generated/appactuator/${variant.name}/res"))
            it.values.set(resValues)
        }
        // If the variant has no res sources, the task is registered but never wired in.
        variant.sources.res?.addGeneratedSourceDirectory(
            resTask,
            GenerateInjectedResources::outputDir
        )

        // 自动注入：keep-alive 开启时合并额外的 Manifest
        if (cfg["keepAlive"] == "true") {
            // The extra manifest is added only when keepAlive resolves to "true"; otherwise no
            // task is registered.
            val manifestTask = project.tasks.register("${variant.name}AppActuatorKeepAliveManifest", GenerateKeepAliveManifest::class.java) {
                it.outputFile.set(project.layout.buildDirectory.file("generated/appactuator/${variant.name}/keepalive-manifest/AndroidManifest.xml"))
            }
            variant.sources.manifests?.addGeneratedManifestFile(
                manifestTask,
                GenerateKeepAliveManifest::outputFile
            )
        }

        // release 构建保留了 AppActuator 时发出安全警告
        if (isRelease && enabled) {
            // The warning fires during configuration, once for each enabled release variant.
            project.logger.warn(
                """
                |============================================================
                |  [AppActuator 安全警告] release 构建保留了 AppActuator（enabled=true）！
                |  存在被远程调用的后门风险；默认剥离（-PappActuator.enabled=false）。
                |  如确有需要保留（如内部预发布/测试包），请自行评估风险后再发布。
                |  当前变体：${variant.name}
                |============================================================
                """.trimMargin()
            )
        }

        registerAudit(project, variant, isApplication, enabled, isRelease)
    }

    /** enabled：CLI `-PappActuator.enabled=` > DSL `enabled`；两者皆无时 release 关闭、其余开启。 */
    private fun resolveEnabled(project: Project, ext: AppActuatorExtension, isRelease: Boolean): Boolean {
        // Any value other than "true" (case-insensitive) turns this off; for example,
        // -PappActuator.enabled=yes gives false.
        val cli = project.findProperty("appActuator.enabled")
        if (cli != null) return cli.toString().toBoolean()
        // With no CLI or DSL value, release resolves to false and every other build type resolves
        // to true.
        return ext.enabled ?: (!isRelease)
    }

    /** 合并参数解析：`-P` 命令行项 > DSL 块项。 */
    private fun resolveEffectiveConfig(project: Project, ext: AppActuatorExtension): Map<String, String> {
        // A property that is present but not a String falls back to the DSL value.
        val auth = (project.findProperty("appActuator.auth") as? String) ?: ext.auth
        // publicKey 为空时读取 publicKeyFile 的内容
        var publicKey = (project.findProperty("appActuator.publicKey") as? String) ?: ext.publicKey
        val publicKeyFile = (project.findProperty("appActuator.publicKeyFile") as? String)
            ?: ext.publicKeyFile?.absolutePath
        // The file is read only when the key is blank; a missing path yields an empty key rather
        // than an error.
        if (publicKey.isBlank() && publicKeyFile != null) {
            val f = File(publicKeyFile)
            publicKey = if (f.isFile) f.readText().trim() else ""
        }
        // Each flag from the command line is parsed with toBoolean, so misspelled values become
        // false instead of falling back to the DSL.
        val autoStart = (project.findProperty("appActuator.autoStart") as? String)?.toBoolean()
            ?: ext.autoStart
        val keepAlive = (project.findProperty("appActuator.keepAlive") as? String)?.toBoolean()
            ?: ext.keepAlive
        val requireShellUid = (project.findProperty("appActuator.requireShellUid") as? String)?.toBoolean()
            ?: ext.requireShellUid
        return mapOf(
            "auth" to auth,
            "publicKey" to publicKey,
            "autoStart" to autoStart.toString(),
            "requireShellUid" to requireShellUid.toString(),
            "keepAlive" to keepAlive.toString()
        )
    }

    private fun registerAudit(project: Project, variant: Variant, isApplication: Boolean, enabled: Boolean, isRelease: Boolean) {
        // 审计仅针对 release 变体
        if (!isRelease) return
        val variantName = variant.name
        // The runtime classpath configuration is looked up by name; if it cannot be found, the
        // audit is skipped with a warning.
        val classpath = project.configurations.findByName("${variantName}RuntimeClasspath")
        if (classpath == null) {
            project.logger.warn("AppActuator 审计：未找到 ${variantName}RuntimeClasspath 配置，跳过")
            return
        }
        val audit = project.tasks.register("${variantName}AppActuatorAudit", AppActuatorAuditTask::class.java) {
            it.variantName.set(variantName)
            // For example, enabled=false gives expectedStrip=true, so the task expects the no-op
            // module.
            it.expectedStrip.set(!enabled)   // enabled=false 时期望真实 SDK 已被剥离
            it.applicationVariant.set(isApplication)
            // Only dependencies with both a group and a name are kept, formatted as "group:name".
            it.declaredDependencies.set(classpath.allDependencies
                .filter { dep -> dep.group != null && dep.name != null }
                .map { dep -> "${dep.group}:${dep.name}" })
            // 依赖图解析推迟到任务执行时
            it.resolvedComponents.set(project.provider {
                // Resolving inside a provider delays dependency resolution until the value is
                // read, which keeps configuration time free of it.
                classpath.incoming.resolutionResult.allComponents.map { comp -> comp.id.displayName }.sorted()
            })
            // If the artifact cannot be obtained, the property stays unset and the audit runs
            // without it.
            try { it.mergedManifest.set(variant.artifacts.get(SingleArtifact.MERGED_MANIFEST)) } catch (_: Exception) {}
            if (isApplication) {
                try { it.apkDir.set(variant.artifacts.get(SingleArtifact.APK)) } catch (_: Exception) {}
            }
        }
        try {
            // assemble 依赖审计；审计在 package 之后执行
            val assembleName = "assemble${variantName.replaceFirstChar { it.uppercase() }}"
            // matching plus configureEach also reaches assemble and package tasks that are
            // registered after this call.
            project.tasks.matching { it.name == assembleName }.configureEach { it.dependsOn(audit) }
            val packageName = "package${variantName.replaceFirstChar { it.uppercase() }}"
            // audit.get() creates the audit task as soon as the package task is configured.
            project.tasks.matching { it.name == packageName }.configureEach { audit.get().dependsOn(it) }
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * This version is appended to both remote coordinates when no local subproject exists.
         */
        const val LIBRARY_VERSION = "0.3.0"
        const val LIBRARY_GROUP = "io.gitee.kuangthree.appactuator"
        const val FULL_MODULE = "$LIBRARY_GROUP:library-full"
        const val NOOP_MODULE = "$LIBRARY_GROUP:library-noop"

        const val EXTENSION_NAME = "appActuator"
    }
}
