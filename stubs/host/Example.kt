/*
 * Stand-in for the `gradle` command on example/: `-Pname=value` and task names, as Gradle takes them.
 */
package host

import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val props = args.filter { it.startsWith("-P") }.associate { it.removePrefix("-P").substringBefore('=') to it.substringAfter('=') }
    val app = tree(File("example/app"), props)
    app.configurations.filter { it.name.endsWith("Implementation") && it.dependencies.isNotEmpty() }.forEach { c ->
        println("${c.name}: " + declared(app, c.name).joinToString())
    }
    println("AppActuator tasks: " + app.tasks.names.filter { "AppActuator" in it })
    for (name in args.filterNot { it.startsWith("-P") }) {
        val task = app.tasks.getByName(name)
        try {
            run(task)
        } catch (e: Exception) {
            System.err.println("$name FAILED: " + generateSequence<Throwable>(e) { it.cause }.last().message)
            exitProcess(1)
        }
        println("$name wrote: " + task.outputs.files.files.ifEmpty { "nothing" })
    }
    // Gradle's worker threads outlive the build; a real `gradle` run ends here too.
    exitProcess(0)
}
