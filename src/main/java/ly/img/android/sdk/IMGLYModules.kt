package ly.img.android.sdk

/**
 * One modules block of a config, e.g. `modules("paid") { include "ui:text", "assets:font-basic" }`.
 */
open class IMGLYModules {

    var flavour: String = ""

    /**
     * The included modules, under the flavour of this block.
     */
    val flavourIncludes: HashMap<String, MutableList<String>> = HashMap()

    fun include(vararg modules: String) {
        flavourIncludes.getOrPut(flavour) { ArrayList() }.addAll(modules)
    }
}
