package se.quanevik.testing

import org.junit.jupiter.api.extension.*

/** With the system property `failfast.enabled` "true", skips the tests after a run's first failure. */
@Target(AnnotationTarget.CLASS)
@ExtendWith(FailFastExtension::class)
annotation class EnableFailFast

internal class FailFastExtension : ExecutionCondition, TestWatcher {
    override fun evaluateExecutionCondition(context: ExtensionContext): ConditionEvaluationResult =
        if (System.getProperty("failfast.enabled") == "true" && store(context).get("failed") == true) {
            ConditionEvaluationResult.disabled("An earlier test failed")
        } else {
            ConditionEvaluationResult.enabled("No earlier test failed")
        }

    override fun testFailed(context: ExtensionContext, cause: Throwable?) = store(context).put("failed", true)

    // The root context lives for one run: a failure is remembered for that run alone.
    private fun store(context: ExtensionContext) = context.root.getStore(ExtensionContext.Namespace.create(javaClass))
}
