/*
 * A Gradle task that turns a name-to-text map into one Android values XML file, so Gradle reruns
 * it when the map or the output directory changes.
 */
package com.jalvito.appactuator.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * 生成注入的 values 资源：每个条目一个 `<string>`，键为资源名，值经 XML 转义后为文本。
 */
abstract class GenerateInjectedResources : DefaultTask() {
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:Input
    abstract val values: MapProperty<String, String>

    @TaskAction
    fun generate() {
        val dir = outputDir.get().dir("values").asFile.apply { mkdirs() }

        // & is replaced first so the entities added after it aren't escaped twice, e.g. "<a&b>"
        // becomes &lt;a&amp;b&gt;; names are written unescaped.
        val strings = values.get().entries.joinToString("") { (name, value) ->
            val text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            "    <string name=\"$name\">$text</string>\n"
        }
        dir.resolve("appactuator_injected.xml").writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n$strings</resources>\n"
        )
    }
}
