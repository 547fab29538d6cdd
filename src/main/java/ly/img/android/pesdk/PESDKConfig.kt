/*
 * Backs the legacy pesdkConfig block: construction stores an enabled PE.SDK product block under
 * the empty flavour key, so a script needs no pesdk block of its own.
 */
package ly.img.android.pesdk

import ly.img.android.sdk.IMGLYConfig
import ly.img.android.sdk.IMGLYProduct
import ly.img.android.sdk.IMGLYProductInfo
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

/**
 * The legacy `pesdkConfig` block: an IMGLYConfig that starts with PE.SDK enabled.
 */
abstract class PESDKConfig(projectRef: Project, instantiator: Instantiator) : IMGLYConfig(projectRef, instantiator) {
    init {
        flavourPesdkProduct[""] = instantiator.newInstance(IMGLYProductInfo::class.java).apply {
            product = IMGLYProduct.PESDK
            enabled = true
        }
    }
}
