/*
 * Gradle plugin that, when applied, registers a "verifyTestAnnotations" task in the verification
 * group, pointed at src/test/kotlin in the project.
 */
package se.quanevik.testing

import org.gradle.api.Plugin
import org.gradle.api.Project

@Suppress("unused")
class TestingPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        registerVerifyTestAnnotations(project)
    }

    private fun registerVerifyTestAnnotations(project: Project) {
        project.tasks.register("verifyTestAnnotations", VerifyTestAnnotationsTask::class.java) {
            group = "verification"
            description = "Checks that all test files contain the required annotation."
            testSourceDir = "src/test/kotlin"
        }
    }
}
