/*
 * Gradle task that writes a Kotlin source file into outputDir declaring an _IMGLYInternalConfig_
 * object whose three string fields copy versionName and the two license path values. A property
 * left null is written as the text "null", because Kotlin string templates print null that way.
 */
package ly.img.android.sdk

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

open class IMGLYCreateConfigClassTask : DefaultTask() {

    @Input
    var versionName: String? = null

    @Input
    var pesdkLicensePathValue: String? = null

    @Input
    var vesdkLicensePathValue: String? = null

    @OutputDirectory
    var outputDir: File? = null

    @TaskAction
    fun generateConfig() {

        // File(parent, child) resolves the child under outputDir, so the leading slash does not
        // make it an absolute path.
        File(outputDir, "/_IMGLYInternalConfig_.kt").apply {
            // writeText replaces any earlier content, so each run regenerates the whole file from
            // the current inputs.
            writeText(
                """
            @file:Suppress("MayBeConstant") // Const not possible because this class overrides a header only file
            package ly.img.android.sdk
            
            import ly.img.android.pesdk.annotations.FinalEventCollection
            
            @Suppress("ClassName")
            @FinalEventCollection
            object _IMGLYInternalConfig_ {
                @JvmField val versionName: String = "$versionName"
                @JvmField val pesdkLicensePath: String = "$pesdkLicensePathValue"
                @JvmField val vesdkLicensePath: String = "$vesdkLicensePathValue"
            }
            """.trimIndent()
            )
        }
    }
}
