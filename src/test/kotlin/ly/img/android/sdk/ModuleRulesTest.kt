/*
 * Checks the rules the config enforces on versions and module names, where flavoured and
 * inheritance builds declare their dependencies, and how version strings compare.
 */
package ly.img.android.sdk

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModuleRulesTest {

    @TempDir
    lateinit var dir: File

    /**
     * No version is set here, and the expectations below show that the build then uses 10.8.0.
     */
    private fun build(name: String, config: String, android: String = "") = evaluateApp(
        dir.resolve(name),
        """
        $APP_PLUGINS
        android { $android }
        imglyConfig {
            useKspProcessor false
            pesdk { enabled true }
            $config
        }
        """
    )

    private fun failure(name: String, config: String) = failureOf { build(name, config) }

    @Test
    fun `unsupported versions and unknown modules fail the build`() {
        // 10.1.0 lies below the supported range.
        val oldVersion = failure("old", """version "10.1.0"; modules { include "ui:text" }""")
        assertTrue("The IMGLYPlugin do not support version 10.1.0" in oldVersion, oldVersion)
        val unknown = failure("unknown", """modules { include "ui:unknown" }""")
        assertTrue("Unknown module: ui:unknown" in unknown, unknown)
    }

    @Test
    fun `legacy coordinates map to the module names`() {
        // Legacy names carry the full group, as in ly.img.android.pesdk.ui.mobile_ui:text, and
        // must give the same dependencies as the short names.
        val legacy = build("legacy", """modules { include "ly.img.android.pesdk.ui.mobile_ui:text", "ly.img.android.pesdk.assets:font-basic" }""")
        val current = build("current", """modules { include "ui:text", "assets:font-basic" }""")

        assertEquals(current.declared("implementation"), legacy.declared("implementation"))
    }

    @Test
    fun `flavour modules and inheritance dependencies go into their configurations`() {
        val flavoured = build(
            "flavoured",
            """modules("paid") { include "ui:text" }""",
            """flavorDimensions "tier"; productFlavors { paid { dimension "tier" } }"""
        )
        val inherited = build("inherited", """useInheritanceDependencies true; modules { include "ui:text" }""")

        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.8.0" in flavoured.declared("paidImplementation"))
        assertEquals(listOf("ly.img.android.sdk:build-processor:10.8.0"), flavoured.declared("kaptPaid"))
        // With all modules under the paid flavour, the plain implementation configuration stays
        // empty.
        assertEquals(emptyList<String>(), flavoured.declared("implementation"))
        // useInheritanceDependencies declares into api instead of implementation.
        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.8.0" in inherited.declared("api"))
    }

    @Test
    fun `version strings convert to comparable numbers`() {
        // The cases show the encoding: 10.2.0-beta gives 10·1,000,000 + 2·1,000 + 0 with the
        // suffix dropped, while a bare 10 fills its missing parts with 999, giving 10,999,999.
        assertEquals(10002000, IMGLYConfig.convertToVersionNumber("10.2.0-beta"))
        assertEquals(10999999, IMGLYConfig.convertToVersionNumber("10"))
        assertEquals(2147482648, IMGLYConfig.convertToVersionNumber("+"))
        // Both source and a null version count as 10.8.0.
        assertEquals(IMGLYConfig.convertToVersionNumber("10.8.0"), IMGLYConfig.convertToVersionNumber("source"))
        assertEquals(IMGLYConfig.convertToVersionNumber("10.8.0"), IMGLYConfig.convertToVersionNumber(null))
        // 10.2.0-beta equals the lower bound and passes, so that bound is inclusive; 10 means
        // 10,999,999, which is above the 10,008,000 of 10.8.0.
        assertTrue(IMGLYConfig.checkIsInVersionRange("10.2.0-beta", "10.2.0", "10.8.0"))
        assertTrue(IMGLYConfig.checkIsInVersionRange("source", "10.2.0", "10.8.0"))
        assertFalse(IMGLYConfig.checkIsInVersionRange("10", "10.2.0", "10.8.0"))
    }
}
