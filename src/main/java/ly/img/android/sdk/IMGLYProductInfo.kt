package ly.img.android.sdk

/**
 * One product block of a config, e.g. `pesdk { enabled true; licensePath "pesdk_license" }`.
 */
open class IMGLYProductInfo {

    var product: String? = null

    var enabled = false

    /**
     * The path of the license file inside the assets folder.
     */
    var licensePath: String? = null
}
