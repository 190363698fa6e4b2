/*
 * Tests the plugin against ProjectBuilder projects by running task actions directly and reading
 * back the configuration of the Test tasks. Listener output is checked by firing Gradle's test
 * listener by hand and capturing System.out. Fail-fast is checked by running the nested Sample
 * class through EngineTestKit, first with the system property on and then with it off.
 */
package se.quanevik.testing

import org.gradle.api.internal.tasks.testing.*
import org.gradle.api.internal.tasks.testing.results.DefaultTestResult
import org.gradle.api.tasks.testing.*
import org.gradle.api.tasks.testing.Test as TestTask
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions
import org.gradle.api.tasks.testing.logging.*
import org.gradle.internal.event.ListenerBroadcast
import org.gradle.kotlin.dsl.TaskContainerScope
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.testkit.engine.EngineTestKit
import java.io.*

class TestingPluginTest {
    // Jupiter makes a new instance for each test method by default, so each test gets its own
    // fresh project.
    private val project = ProjectBuilder.builder().build().also { it.pluginManager.apply("se.quanevik.testing") }
    private val tasks = project.tasks

    // Runs the actions in this thread, so a failed check surfaces here as the thrown exception.
    private fun verify() = tasks.getByName("verifyTestAnnotations").run { actions.forEach { it.execute(this) } }

    private fun write(path: String, text: String) = project.file("src/test/kotlin/$path").apply { parentFile.mkdirs() }.writeText(text)

    @Test
    fun `the plugin registers verifyTestAnnotations`() {
        assertEquals("verification", tasks.getByName("verifyTestAnnotations").group)
    }

    @Test
    fun `verifyTestAnnotations names each file without the annotation`() {
        // With no test sources, and later with one annotated file plus a non-Kotlin file, the
        // check must pass; only the two bare .kt files should fail it.
        verify()
        write("a/A.kt", "@EnableFailFast")
        write("notes.txt", "")
        verify()
        write("a/b/B.kt", "")
        write("C.kt", "")
        val message = assertThrows(IllegalStateException::class.java) { verify() }.message!!
        assertTrue("src/test/kotlin/a/b/B.kt" in message && "src/test/kotlin/C.kt" in message, message)
        // Neither the annotated file nor the non-Kotlin file may be named.
        assertFalse("A.kt" in message || "notes" in message, message)
    }

    @Test
    fun `registerTestAll registers testAll with fail-fast off and only the given patterns`() {
        // The wrapper exposes the container through the scope type that registerTestAll extends.
        TaskContainerScope.of(tasks).registerTestAll("a", "b")
        val task = tasks.getByName("testAll") as TestTask
        assertTrue(task.options is JUnitPlatformOptions)
        assertEquals("false", task.systemProperties["failfast.enabled"])
        assertEquals(setOf("a", "b"), task.filter.includePatterns)
    }

    @Test
    fun `configureTesting sets fail-fast, logging and a summary for the root suite`() {
        project.pluginManager.apply("java")
        val task = tasks.getByName("test") as TestTask
        task.configureTesting(failFast = true)
        assertEquals("true", task.systemProperties["failfast.enabled"])
        assertEquals(emptySet<String>(), task.filter.includePatterns)
        val all = TestLogEvent.values().toSet()
        val full = TestExceptionFormat.FULL
        with(task.testLogging) {
            // Lifecycle logging shows failures only, with full exceptions and causes but no stack
            // traces; debug and info show every event.
            assertEquals(listOf(setOf(TestLogEvent.FAILED), full, true, true, false, all, all, full),
                listOf(events, exceptionFormat, showExceptions, showCauses, showStackTraces, debug.events, info.events, info.exceptionFormat))
        }
        // No test worker starts here: fire the listeners as Gradle does.
        val subscriptions = AbstractTestTask::class.java.getDeclaredField("testListenerSubscriptions").also { it.isAccessible = true }.get(task)
        val get = subscriptions.javaClass.getDeclaredMethod("get").also { it.isAccessible = true }
        // The broadcast's source forwards each event to every subscribed listener.
        val listener = (get.invoke(subscriptions) as ListenerBroadcast<*>).source as TestListener
        val root = DefaultTestSuiteDescriptor("1", "root")
        // 4 tests with 2 passed and 1 failed leave 4 - 2 - 1 = 1 skipped.
        val result = DefaultTestResult(TestResult.ResultType.FAILURE, 0, 1, 4, 2, 1, emptyList())
        val printed = ByteArrayOutputStream()
        val out = System.out.also { System.setOut(PrintStream(printed)) }
        // This suite has a parent, so it must print nothing; only the root call below prints the
        // box.
        listener.afterSuite(DecoratingTestDescriptor(DefaultTestSuiteDescriptor("2", "A"), root), result)
        listener.afterSuite(root, result)
        System.setOut(out)
        val line = "Results: FAILURE (4 tests, 2 passed, 1 failed, 1 skipped)"
        // The box's sides add "|  " and "  |", so each rule is 6 characters longer than the line.
        val dashes = "-".repeat(line.length + 6)
        assertEquals("$dashes\n|  $line  |\n$dashes", printed.toString().trim())
    }

    @Test
    fun `EnableFailFast skips tests after a failure only with failfast enabled`() {
        // Enabled: the first failure skips the other test, giving 1 failed and 1 skipped.
        // Disabled: both fail and none are skipped.
        for ((enabled, failed) in listOf("true" to 1L, "false" to 2L)) {
            System.setProperty("failfast.enabled", enabled)
            EngineTestKit.engine("junit-jupiter").selectors(selectClass(Sample::class.java)).execute()
                .testEvents().assertStatistics { it.failed(failed).skipped(2 - failed) }
        }
        // Cleared so later tests in this JVM don't inherit fail-fast.
        System.clearProperty("failfast.enabled")
    }

    // Surefire leaves nested classes out.
    @EnableFailFast
    class Sample {
        /**
         * Both tests fail, so the counts hold whichever one runs first.
         */
        @Test
        fun first(): Unit = fail()

        @Test
        fun second(): Unit = fail()
    }
}
