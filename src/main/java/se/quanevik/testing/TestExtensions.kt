/*
 * Configures Gradle Test tasks to run on the JUnit Platform, pass a fail-fast flag as a system
 * property, keep only tests matching given name patterns and print a boxed result summary at the
 * end. registerTestAll registers a task named "testAll" that calls configureTesting with fail-fast
 * off. configureTesting adds a listener whose afterSuite hands every finished suite to
 * displayTestSummary, which prints only for the outermost suite.
 */
package se.quanevik.testing

import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestListener
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.tasks.testing.logging.TestExceptionFormat
import org.gradle.api.tasks.testing.logging.TestLogEvent
import org.gradle.kotlin.dsl.TaskContainerScope
import org.gradle.kotlin.dsl.register

fun TaskContainerScope.registerTestAll(vararg filterPatterns: String) {
    register<Test>("testAll") {
        // The spread passes the caller's patterns through as separate vararg entries; with no
        // patterns, no include filter is added.
        configureTesting(failFast = false, filterPatterns = *filterPatterns)
    }
}

fun Test.configureTesting(failFast: Boolean, vararg filterPatterns: String) {
    useJUnitPlatform()

    // Written as "true" or "false"; it is left to code running in the test JVM to read it.
    systemProperty("failfast.enabled", failFast.toString().lowercase())

    filter {
        filterPatterns.forEach { includeTestsMatching(it) }
    }

    testLogging {
        events.add(TestLogEvent.FAILED)
        exceptionFormat = TestExceptionFormat.FULL
        showExceptions = true
        showCauses = true
        // At the default log level, failures show the full exception and its causes but no stack
        // trace.
        showStackTraces = false

        debug {
            events.addAll(
                listOf(
                    TestLogEvent.STARTED,
                    TestLogEvent.FAILED,
                    TestLogEvent.PASSED,
                    TestLogEvent.SKIPPED,
                    TestLogEvent.STANDARD_ERROR,
                    TestLogEvent.STANDARD_OUT
                )
            )
            exceptionFormat = TestExceptionFormat.FULL
        }
        // Info level takes the debug event set and exception format, so --info also shows started,
        // passed, skipped and output events.
        info.events = debug.events
        info.exceptionFormat = debug.exceptionFormat
    }

    addTestListener(object : TestListener {
        override fun beforeSuite(suite: TestDescriptor) {}
        override fun beforeTest(testDescriptor: TestDescriptor) {}
        override fun afterTest(testDescriptor: TestDescriptor, result: TestResult) {}

        override fun afterSuite(testDescriptor: TestDescriptor, result: TestResult) {
            displayTestSummary(testDescriptor, result)
        }
    })
}

private fun displayTestSummary(testDescriptor: TestDescriptor, result: TestResult) {
    // Only the root descriptor has no parent, so the summary prints once per run rather than once
    // per test class.
    if (testDescriptor.parent == null) {
        val output = "Results: ${result.resultType} (${result.testCount} tests, ${result.successfulTestCount} passed, ${result.failedTestCount} failed, ${result.skippedTestCount} skipped)"
        val startItem = "|  "
        val endItem = "  |"
        // The dash line matches the boxed text: for a 40-character result line it is 3 + 40 + 3 =
        // 46 dashes.
        val repeatLength = startItem.length + output.length + endItem.length
        val line = "-".repeat(repeatLength)
        println("\n$line\n$startItem$output$endItem\n$line")
    }
}
