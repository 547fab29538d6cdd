/*
 * Backs the legacy vesdkConfig block: construction stores an enabled VE.SDK product block under
 * the empty flavour key, so a script needs no vesdk block of its own.
 */
package ly.img.android.vesdk

import ly.img.android.sdk.IMGLYConfig
import ly.img.android.sdk.IMGLYProduct
import ly.img.android.sdk.IMGLYProductInfo
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

/**
 * The legacy `vesdkConfig` block: an IMGLYConfig that starts with VE.SDK enabled.
 */
abstract class VESDKConfig(projectRef: Project, instantiator: Instantiator) : IMGLYConfig(projectRef, instantiator) {
    init {
        flavourVesdkProduct[""] = instantiator.newInstance(IMGLYProductInfo::class.java).apply {
            product = IMGLYProduct.VESDK
            enabled = true
        }
    }
}
