/*
 * Checks how modules become Maven dependencies: the implied core modules, the processor for kapt,
 * the expansion of auto:ui by the features of the license file, and the warning when that file is
 * absent from src/main/assets.
 */
package ly.img.android.sdk

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DependenciesTest {

    @TempDir
    lateinit var dir: File

    /**
     * licensePath names pesdk_license, which exists only when the test passes it to evaluateApp as
     * an asset.
     */
    private fun pesdkBuild(modules: String) = """
        $APP_PLUGINS
        imglyConfig {
            version "10.8.0"
            useKspProcessor false
            pesdk {
                enabled true
                licensePath "pesdk_license"
            }
            modules { include $modules }
        }
    """

    @Test
    fun `modules become the SDK's Maven dependencies and kapt gets the processor`() {
        val project = evaluateApp(dir, pesdkBuild(""""ui:text", "assets:font-basic""""))

        // Two included modules yield five coordinates, with annotations, core and photo-core
        // coming first.
        assertEquals(
            listOf(
                "ly.img.android.sdk:build-annotations:10.8.0",
                "ly.img.android.sdk:core:10.8.0",
                "ly.img.android.sdk.operation:photo-core:10.8.0",
                "ly.img.android.sdk.ui.mobile_ui:text:10.8.0",
                "ly.img.android.sdk.assets:font-basic:10.8.0",
            ),
            project.declared("implementation")
        )
        assertEquals(listOf("ly.img.android.sdk:build-processor:10.8.0"), project.declared("kapt"))
    }

    @Test
    fun `auto ui adds the UI modules of the features that the license grants`() {
        // This license grants text and brush; the second app has no license file at all.
        val granted = evaluateApp(dir.resolve("granted"), pesdkBuild(""""auto:ui""""), mapOf("pesdk_license" to """{"features": ["text", "brush"]}"""))
        val unlicensed = evaluateApp(dir.resolve("unlicensed"), pesdkBuild(""""auto:ui""""))

        fun ui(vararg names: String) = names.map { "ly.img.android.sdk.ui.mobile_ui:$it:10.8.0" }.toSet()
        // These UI modules are added with or without a license.
        val fixed = ui("core", "all", "photo-main")
        assertEquals(
            fixed + ui("text", "brush"),
            granted.declared("implementation").filter { it.contains("mobile_ui") }.toSet()
        )
        assertEquals(fixed, unlicensed.declared("implementation").filter { it.contains("mobile_ui") }.toSet())
    }

    @Test
    fun `a license file missing from the main assets gets a warning`() {
        // An empty JSON object grants no feature, but the file exists, so no warning follows.
        val present = logOf { evaluateApp(dir.resolve("present"), pesdkBuild(""""ui:text""""), mapOf("pesdk_license" to "{}")) }
        val missing = logOf { evaluateApp(dir.resolve("missing"), pesdkBuild(""""ui:text"""")) }

        assertFalse(present.contains("license file not found"), present)
        // The message names the product and the configured path, in the wording of
        // IMGLYLicenseCheck.
        assertTrue(missing.contains("PE.SDK license file not found in the main assets: licensePath is pesdk_license"), missing)
    }
}
