package ly.img.android.sdk

import buildrunner.describe
import buildrunner.evaluateBuild
import java.io.File
import org.gradle.api.Project
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.junit.jupiter.api.assertThrows
import org.slf4j.LoggerFactory

const val APP_PLUGINS = """
apply plugin: 'com.android.application'
apply plugin: 'org.jetbrains.kotlin.android'
apply plugin: 'kotlin-kapt'
apply plugin: 'ly.img.android.sdk'
android { namespace 'test.app'; compileSdk 34 }
"""

/**
 * Writes the build script, and the license files given by their asset path, into the folder and
 * evaluates the build.
 */
fun evaluateApp(dir: File, script: String, assets: Map<String, String> = emptyMap(), parent: Project? = null): Project {
    File(dir, "build.gradle").apply { parentFile.mkdirs() }.writeText(script)
    assets.forEach { (path, text) -> File(dir, "src/main/assets/$path").apply { parentFile.mkdirs() }.writeText(text) }
    return evaluateBuild(dir, parent)
}

/**
 * The messages of the exception that the block throws and of all its causes.
 */
fun failureOf(block: () -> Unit): String =
    generateSequence<Throwable>(assertThrows<Exception>(block)) { it.cause }.joinToString("\n") { "${it.message}" }

fun Project.declared(configuration: String): List<String> =
    configurations.getByName(configuration).dependencies.map { describe(this, it) }

/**
 * The messages that Gradle's loggers print while the block runs.
 */
fun logOf(block: () -> Unit): String {
    val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
    val console = context.outputEventListener
    val log = StringBuilder()
    context.setOutputEventListener { event ->
        (event as? LogEvent)?.let { log.appendLine(it.message) }
        console.onOutput(event)
    }
    try {
        block()
    } finally {
        context.setOutputEventListener(console)
    }
    return log.toString()
}
