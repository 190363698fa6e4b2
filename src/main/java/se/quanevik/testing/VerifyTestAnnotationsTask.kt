/*
 * Gradle task that fails the build when any .kt file under the configured test directory lacks the
 * text "@EnableFailFast". It walks the tree, reads each Kotlin file whole and checks for that
 * substring. It then either throws with the offending paths relative to the project directory or
 * logs success. A missing directory only logs a warning.
 */
package se.quanevik.testing

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

private const val REQUIRED_ANNOTATION = "@EnableFailFast"

abstract class VerifyTestAnnotationsTask : DefaultTask() {

    /**
     * Resolved against the project directory by project.file, so a relative path is read from the
     * project root.
     */
    @Input
    var testSourceDir: String = "src/test/kotlin"

    @TaskAction
    fun verify() {
        val testDir = project.file(testSourceDir)
        if (!testDir.exists()) {
            logger.warn("⚠ Test directory '$testSourceDir' does not exist in project '${project.name}'. Skipping annotation check.")
            return
        }

        val missingAnnotationFiles = testDir.walkTopDown()
            .filter { it.isFile && it.extension == "kt" }
            .filter { !it.readText().contains(REQUIRED_ANNOTATION) }
            .toList()

        if (missingAnnotationFiles.isNotEmpty()) {
            // Throwing fails the task, and Gradle reports this message with every missing file on
            // its own line.
            throw IllegalStateException(buildString {
                appendLine("❌ Test Annotation Check Failed")
                appendLine("The following test files are missing required annotation '$REQUIRED_ANNOTATION':")
                missingAnnotationFiles.forEach {
                    appendLine(" - ${it.relativeTo(project.projectDir)}")
                }
            })
        } else {
            logger.lifecycle("✅ All test files in '${project.name}' contain required annotation '$REQUIRED_ANNOTATION'")
        }
    }
}
