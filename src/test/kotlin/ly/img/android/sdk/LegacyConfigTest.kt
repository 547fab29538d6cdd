/*
 * Checks the legacy top-level blocks: pesdkConfig alone works as a config with PE.SDK enabled,
 * while pairing it with vesdkConfig or with imglyConfig fails evaluation with a hint.
 */
package ly.img.android.sdk

import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LegacyConfigTest {

    @TempDir
    lateinit var dir: File

    private fun build(name: String, blocks: String) = evaluateApp(
        dir.resolve(name),
        """
        $APP_PLUGINS
        $blocks
        """
    )

    /**
     * The same block body serves under each top-level name.
     */
    private fun block(name: String) = """$name { version "10.8.0"; useKspProcessor false; modules { include "ui:text" } }"""

    @Test
    fun `pesdkConfig alone acts as the config with PE_SDK enabled`() {
        val implementation = build("pesdk", block("pesdkConfig")).declared("implementation")

        // The photo operation module appears without being included, since the block itself
        // enables PE.SDK.
        assertTrue("ly.img.android.sdk.operation:photo-core:10.8.0" in implementation, "$implementation")
        assertTrue("ly.img.android.sdk.ui.mobile_ui:text:10.8.0" in implementation, "$implementation")
    }

    @Test
    fun `mixed configs fail the build`() {
        fun failure(name: String, blocks: String) = failureOf { build(name, blocks) }

        // Each pairing fails with its own message.
        val legacyPair = failure("legacy", block("pesdkConfig") + "\n" + block("vesdkConfig"))
        assertTrue("Please use imglyConfig, instead of using pesdkConfig and vesdkConfig together" in legacyPair, legacyPair)
        val withImgly = failure("imgly", block("imglyConfig") + "\n" + block("pesdkConfig"))
        assertTrue("Please don't use imglyConfig together with pesdkConfig" in withImgly, withImgly)
    }
}
