// Stand-in for the members of Gradle's Kotlin DSL used here: Gradle supplies it, no registry does.
package org.gradle.kotlin.dsl

import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer

class TaskContainerScope private constructor(container: TaskContainer) : TaskContainer by container {
    companion object {
        fun of(container: TaskContainer) = TaskContainerScope(container)
    }
}

inline fun <reified T : Task> TaskContainer.register(name: String, noinline configuration: T.() -> Unit) =
    register(name, T::class.java, configuration)
