// Stand-in for Gradle's launcher, which is not served here: evaluates a build in-process through
// Gradle's ProjectBuilder, runs the named tasks and prints the dependencies that the build declares.
// Usage: RunBuildKt <project folder> [task ...]
package buildrunner

import java.io.File
import java.nio.file.Files
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.FileCollectionDependency
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.testfixtures.ProjectBuilder
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Gradle's worker threads would keep the JVM alive, so it ends here either way.
    try {
        val project = evaluateBuild(File(args[0]).absoluteFile)
        runTasks(project, args.drop(1))
        // The plugin declares into implementation, api, kapt and ksp, or a flavour's one of them.
        val declared = project.configurations.filter { configuration ->
            listOf("implementation", "api", "kapt", "ksp").any { configuration.name.endsWith(it, ignoreCase = true) }
        }
        for (configuration in declared) {
            for (dependency in configuration.dependencies) {
                println("${configuration.name} ${describe(project, dependency)}")
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        exitProcess(1)
    }
    exitProcess(0)
}

// One Gradle user home for the builds of this run, outside the project folders.
private val userHome by lazy { Files.createTempDirectory("gradle-user-home").toFile() }

/**
 * Applies the build.gradle of the folder to a new project, a child of [parent] if given, and
 * evaluates it, as Gradle's configuration phase does.
 */
fun evaluateBuild(dir: File, parent: Project? = null): Project {
    val builder = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).withGradleUserHomeDir(userHome)
    if (parent != null) builder.withParent(parent)
    val project = builder.build()
    project.apply(mapOf("from" to File(dir, "build.gradle")))
    (project as ProjectInternal).evaluate()
    return project
}

/**
 * Runs the actions of the named tasks after making their output folders, as Gradle's execution
 * phase does.
 */
fun runTasks(project: Project, names: List<String>) {
    for (task in names.map { project.tasks.getByName(it) }) {
        generateSequence<Class<*>>(task.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter { it.isAnnotationPresent(OutputDirectory::class.java) }
            .forEach { field ->
                field.isAccessible = true
                (field.get(task) as File?)?.mkdirs()
            }
        task.actions.forEach { it.execute(task) }
    }
}

fun describe(project: Project, dependency: Dependency): String = when (dependency) {
    is ProjectDependency -> "project(${dependency.dependencyProject.path})"
    is FileCollectionDependency -> dependency.files.joinToString(", ", "files(", ")") { it.relativeTo(project.projectDir).path }
    else -> "${dependency.group}:${dependency.name}:${dependency.version}"
}
