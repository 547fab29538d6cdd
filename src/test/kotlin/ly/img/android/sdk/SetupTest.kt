/*
 * Checks how the plugin hooks into the Android build. With kapt, a task per variant writes an
 * _IMGLYInternalConfig_ source that the Kotlin compile waits for, and a library gets that task
 * only as final module. With KSP, the same values go in as ksp arguments. It also checks that kapt
 * and support vector drawables are switched on when missing, and that Kotlin 1.9 without KSP fails
 * unless useKspProcessor is set.
 */
package ly.img.android.sdk

import buildrunner.runTasks
import com.android.build.gradle.AppExtension
import com.google.devtools.ksp.gradle.KspExtension
import java.io.File
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SetupTest {

    @TempDir
    lateinit var dir: File

    /**
     * Returns null when no generator exists for the variant.
     */
    private fun generator(project: Project, variant: String) = project.tasks.findByName("generateIMGLYConfigClass$variant")

    @Test
    fun `kapt builds get a config class per variant that the Kotlin compile waits for`() {
        val project = evaluateApp(
            dir,
            """
            $APP_PLUGINS
            imglyConfig {
                version "10.5.0"
                useKspProcessor false
                pesdk { enabled true; licensePath "pesdk_license" }
                modules { include "ui:text" }
            }
            """
        )

        assertNotNull(generator(project, "Release"))
        val debug = generator(project, "Debug")!!
        // runTasks makes the task's output folder before running its actions.
        runTasks(project, listOf(debug.name))
        // The version and license path given in the script appear as values in the generated
        // class.
        val generated = File(dir, "build/generated/source/imgly/debug/_IMGLYInternalConfig_.kt").readText()
        assertTrue(generated.contains("""val versionName: String = "10.5.0""""), generated)
        assertTrue(generated.contains("""val pesdkLicensePath: String = "pesdk_license""""), generated)
        // dependsOn holds TaskProviders, so they are compared by name.
        val compileDependencies = project.tasks.getByName("compileDebugKotlin").dependsOn
        assertTrue(debug.name in compileDependencies.filterIsInstance<TaskProvider<*>>().map { it.name }, "$compileDependencies")
    }

    @Test
    fun `a library module gets the config class only as the final module`() {
        fun library(name: String, finalModule: String) = evaluateApp(
            dir.resolve(name),
            APP_PLUGINS.replace("com.android.application", "com.android.library") + """
            imglyConfig {
                useKspProcessor false
                $finalModule
                pesdk { enabled true }
                modules { include "ui:text" }
            }
            """
        )

        // A library without isFinalModule(true) gets no generator.
        assertNull(generator(library("plain", ""), "Debug"))
        assertNotNull(generator(library("final", "isFinalModule(true)"), "Debug"))
    }

    @Test
    fun `KSP builds pass the config values as ksp arguments`() {
        val project = evaluateApp(
            dir,
            APP_PLUGINS.replace("apply plugin: 'kotlin-kapt'", "apply plugin: 'com.google.devtools.ksp'") + """
            imglyConfig {
                vesdk { enabled true; licensePath "vesdk_license" }
                modules { include "ui:text" }
            }
            """
        )

        // No version and no pesdk block are set, so versionName falls back to 10.8.0 and only the
        // VE.SDK path is filled; all values are strings.
        assertEquals(
            mapOf("isFinalEventProcessing" to "true", "versionName" to "10.8.0", "pesdkLicensePathValue" to "", "vesdkLicensePathValue" to "vesdk_license"),
            project.extensions.getByType(KspExtension::class.java).arguments
        )
        // KSP builds get the KSP plugin jar in place of the processor.
        assertEquals(listOf("ly.img.android.sdk:build-ksp-plugin:10.8.0"), project.declared("ksp"))
    }

    @Test
    fun `a build without kapt or KSP gets kapt and support vector drawables`() {
        val project = evaluateApp(
            dir,
            APP_PLUGINS.replace("apply plugin: 'kotlin-kapt'", "") + """
            imglyConfig {
                useKspProcessor false
                pesdk { enabled true }
                modules { include "ui:text" }
            }
            """
        )

        // The kapt line was removed from the script, so the plugin applied kapt itself.
        assertTrue(project.plugins.hasPlugin("org.jetbrains.kotlin.kapt"))
        assertEquals(true, project.extensions.getByType(AppExtension::class.java).defaultConfig.vectorDrawables.useSupportLibrary)
    }

    @Test
    fun `Kotlin 1_9 without KSP fails with the hint unless useKspProcessor is set`() {
        fun build(name: String, setting: String) = evaluateApp(
            dir.resolve(name),
            """
            $APP_PLUGINS
            dependencies { implementation "org.jetbrains.kotlin:kotlin-stdlib:1.9.22" }
            imglyConfig {
                $setting
                pesdk { enabled true }
                modules { include "ui:text" }
            }
            """
        )

        // The stdlib 1.9.22 dependency alone triggers the check; with useKspProcessor unset,
        // evaluation fails.
        val failure = failureOf { build("unset", "") }
        assertTrue("should use the KSP plugin" in failure, failure)
        // Setting it to false lets the build go on but still logs the hint.
        val log = logOf { build("kapt", "useKspProcessor false") }
        assertTrue(log.contains("should use the KSP plugin"), log)
    }
}
