// Stand-in for the one function of Gradle's Kotlin DSL that the plugin calls; that jar is not
// served here. Being inline, its body is compiled into the plugin's own calls.
package org.gradle.kotlin.dsl

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Task> TaskContainer.register(name: String, noinline configuration: T.() -> Unit): TaskProvider<T> =
    register(name, T::class.java, Action { it.configuration() })
