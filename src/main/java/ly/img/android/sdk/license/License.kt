package ly.img.android.sdk.license

import groovy.json.JsonSlurper

/**
 * The features that a license file grants. The file is a JSON object whose "features" array names
 * them, matched to the Feature names ignoring case, e.g. `{"features": ["text", "text_design"]}`.
 * A default license grants no feature.
 */
class License(text: String, isDefault: Boolean) {

    private val features: List<Feature> = if (isDefault) {
        emptyList()
    } else {
        val names = ((JsonSlurper().parseText(text) as Map<*, *>)["features"] as? List<*>).orEmpty()
        Feature.values().filter { feature -> names.any { feature.name.equals("$it", true) } }
    }

    /**
     * The default license of the product, for when there is no license file.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(product: Product) : this("", true)

    fun hasFeature(feature: Feature?): Boolean = feature in features
}
