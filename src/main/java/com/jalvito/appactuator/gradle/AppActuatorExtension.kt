package com.jalvito.appactuator.gradle

import java.io.File

/**
 * `appActuator { }` DSL 扩展。
 *
 * - [enabled]    宿主显式门禁，无默认值（三态 Boolean）。
 * - [auth]       鉴权模式，默认 "disabled"。
 * - [publicKey]  公钥字符串，默认 ""。
 * - [publicKeyFile] 公钥文件，默认空。
 * - [autoStart]  自动启动，默认 true。
 * - [keepAlive]  前台保活，默认 false。
 * - [requireShellUid] shell uid 附加授权，默认 true。
 */
open class AppActuatorExtension {

    companion object {
        /**
         * The value includes the trailing dot; appending "enabled" gives "appActuator.enabled".
         */
        const val PROP_PREFIX = "appActuator."
    }

    /** 宿主显式门禁：未声明 → `null`。 */
    var enabled: Boolean? = null

    /** 鉴权模式：默认 "disabled"。 */
    var auth: String = "disabled"

    /** 公钥：默认 ""（空串=未声明）。 */
    var publicKey: String = ""

    /** 公钥文件路径：默认空。 */
    var publicKeyFile: File? = null

    /** 自动启动：默认 true。 */
    var autoStart: Boolean = true

    /** 前台保活：默认 false。 */
    var keepAlive: Boolean = false

    /** shell uid 附加授权：默认 true。 */
    var requireShellUid: Boolean = true
}
