/*
 * Gradle task that writes a fixed Android manifest fragment declaring foreground-service and
 * notification permissions plus a non-exported specialUse service with its subtype property. The
 * output location comes only from outputFile, which must be set before the action runs. The action
 * creates the parent directory, then overwrites the file.
 */
package com.jalvito.appactuator.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * 生成 debug 保活服务的 Manifest 片段，
 * 声明前台服务与通知所需权限以及保活 Service。
 */
abstract class GenerateKeepAliveManifest : DefaultTask() {
    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    @TaskAction
    fun generate() {
        val file = outputFile.get().asFile
        // mkdirs returns false when the directory already exists, so the isDirectory fallback
        // keeps that case from failing; otherwise check throws IllegalStateException with the
        // message.
        check(file.parentFile.mkdirs() || file.parentFile.isDirectory) {
            "无法创建目录 ${file.parentFile}"
        }

        // trimMargin strips everything up to and including each leading '|', so the XML
        // declaration starts at column zero.
        val manifest = """
            |<?xml version="1.0" encoding="utf-8"?>
            |<manifest xmlns:android="http://schemas.android.com/apk/res/android">
            |    <uses-permission android:name="android.permission.FOREGROUND_SERVICE" />
            |    <uses-permission android:name="android.permission.FOREGROUND_SERVICE_SPECIAL_USE" />
            |    <uses-permission android:name="android.permission.POST_NOTIFICATIONS" />
            |    <application>
            |        <service
            |            android:name="com.jalvito.appactuator.keepalive.ActuatorKeepAliveService"
            |            android:exported="false"
            |            android:foregroundServiceType="specialUse">
            |            <property
            |                android:name="android.app.PROPERTY_SPECIAL_USE_FGS_SUBTYPE"
            |                android:value="appactuator_debug_channel_keepalive" />
            |        </service>
            |    </application>
            |</manifest>
        """.trimMargin()

        // writeText replaces any previous content and defaults to UTF-8, matching the declared
        // encoding.
        file.writeText(manifest)
    }
}
