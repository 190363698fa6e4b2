package se.quanevik.testing

import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

// Does Gradle's part: runs the task args[1] of the project in args[0], failing as a build does.
fun main(args: Array<String>) {
    val dir = File(args[0]).absoluteFile
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
        .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle")).build()
    project.pluginManager.apply("se.quanevik.testing")
    val task = project.tasks.getByName(args[1])
    try {
        task.actions.forEach { it.execute(task) }
    } catch (e: Exception) {
        println(e.message)
        exitProcess(1)
    }
}
