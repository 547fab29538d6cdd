/*
 * Holds shared lookup tables that turn short module keys such as backend:, ui: and assets: into
 * legacy coordinate prefixes, published Maven coordinates and source-project paths. It also holds
 * a module ordering, conditional extra-dependency rows and maps from features to modules. The
 * object has no methods. Apart from the constant strings, every table is a var that any caller may
 * replace, and the arrays inside it are mutable, so a change is seen by every other reader.
 */
package ly.img.android.sdk

import ly.img.android.sdk.license.Feature

object IMGLYConst {

    /**
     * Both bounds are kept as dotted strings, not parsed numbers.
     */
    const val FIRST_SUPPORTED_VERSION = "10.2.0"
    const val LATEST_SUPPORTED_VERSION = "10.8.0"


    /**
     * Despite the name, this holds a full group:artifact:version coordinate rather than a bare
     * version.
     */
    const val AUTHORIZATION_LIB_VERSION = "ly.img.android:authorization:9.0.0.0"

    /**
     * Each pair is [old prefix, module key]. The first entry is a complete serializer coordinate;
     * the others are group prefixes ending in a colon, so "ly.img.android.pesdk.operation:text"
     * lines up with "backend:text" by swapping the prefix.
     */
    var LEGACY_MAP_LIST: Array<Array<String>> = arrayOf(
        arrayOf("ly.img.android.pesdk:serializer", "backend:serializer"),
        arrayOf("ly.img.android.pesdk.operation:", "backend:"),
        arrayOf("ly.img.android.pesdk.ui.mobile_ui:", "ui:"),
        arrayOf("ly.img.android.pesdk.assets:", "assets:"),
    )

    /**
     * Pairs are [module key or prefix, Maven coordinate]. Exact keys such as "backend:core" come
     * before the generic "backend:" prefix they also start with, so a first-match prefix scan
     * picks the exact entry. "backend:annotations" is published under the artifact name
     * build-annotations.
     */
    var MODULE_TO_DEPENDENCY_MAP_LIST: Array<Array<String>> = arrayOf(
        arrayOf("backend:config-loader", "ly.img.android.sdk:config-loader"),
        arrayOf("backend:annotations", "ly.img.android.sdk:build-annotations"),
        arrayOf("backend:serializer", "ly.img.android.sdk:serializer"),
        arrayOf("backend:core", "ly.img.android.sdk:core"),
        arrayOf("backend:", "ly.img.android.sdk.operation:"),
        arrayOf("assets:", "ly.img.android.sdk.assets:"),
        arrayOf("ui:", "ly.img.android.sdk.ui.mobile_ui:"),
    )

    /**
     * Same layout as the map above, but targeting project paths; a generic prefix maps to a path
     * stem, so "backend:text" becomes ":pesdk-backend-text" once the prefix is replaced.
     */
    var MODULE_TO_SOURCE_MAP_LIST: Array<Array<String>> = arrayOf(
        arrayOf("backend:config-loader", ":config-loader"),
        arrayOf("backend:annotations", ":annotations"),
        arrayOf("backend:serializer", ":serializer"),
        arrayOf("backend:", ":pesdk-backend-"),
        arrayOf("assets:", ":pesdk-assets-"),
        arrayOf("ui:", ":pesdk-mobile_ui-"),
    )

    /**
     * Artifact names without a group, kept apart from the rest; "build-annotations" is the
     * artifact that "backend:annotations" maps to above.
     */
    var IS_JAR: Array<String> = arrayOf(
        "build-annotations",
        "build-ksp-plugin",
        "build-processor"
    )

    /**
     * Module keys grouped as backend, then ui, then assets, with the config-loader, serializer and
     * processor modules placed last; "backend:processor" and "backend:processor-ksp" appear only
     * in this list.
     */
    var DEPENDENCY_ORDER: Array<String> = arrayOf(
        "backend:annotations",
        "backend:core",
        "backend:photo-core",
        "backend:video-core",
        "backend:brush",
        "backend:frame",
        "backend:focus",
        "backend:filter",
        "backend:overlay",
        "backend:adjustment",
        "backend:abstract-sticker",
        "backend:sticker",
        "backend:sticker-animated",
        "backend:sticker-smart",
        "backend:text",
        "backend:text-design",
        "backend:camera",
        "backend:background-removal",
        "backend:headless",

        "ui:core",
        "ui:text",
        "ui:text-design",
        "ui:video-trim",
        "ui:focus",
        "ui:brush",
        "ui:frame",
        "ui:filter",
        "ui:sticker",
        "ui:overlay",
        "ui:transform",
        "ui:adjustment",
        "ui:camera",
        "ui:all",
        "ui:video-main",
        "ui:photo-main",
        "ui:video-composition",
        "ui:audio-composition",
        "ui:video-library",
        "ui:giphy-sticker",
        "ui:soundstripe",

        "assets:font-shared",
        "assets:font-basic",
        "assets:font-text-design",
        "assets:font-smart-sticker",
        "assets:frame-basic",
        "assets:filter-basic",
        "assets:overlay-basic",
        "assets:sticker-shapes",
        "assets:sticker-emoticons",
        "assets:sticker-animated",

        "backend:config-loader",
        "backend:serializer",
        "backend:processor",
        "backend:processor-ksp",
    )

    /**
     * Each row is [first module or null, module to add, version, version, product]; only the first
     * row has a null first column. The last column takes an IMGLYProduct value, which must
     * therefore be a String to fit Array<String?>.
     */
    var EXTRA_DEPENDENCY: Array<Array<String?>> = arrayOf(
        arrayOf(null, "backend:core", "7.0.0", "10.8.0", IMGLYProduct.ANY),
        arrayOf("backend:core", "backend:photo-core", "7.0.0", "10.8.0", IMGLYProduct.PESDK),
        arrayOf("backend:core", "backend:video-core", "7.0.0", "10.8.0", IMGLYProduct.VESDK),
        arrayOf("ui:core", "ui:all", "7.0.0", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:core", "ui:photo-main", "7.0.0", "10.8.0", IMGLYProduct.PESDK),
        arrayOf("ui:core", "ui:video-main", "7.0.0", "10.8.0", IMGLYProduct.VESDK),

        arrayOf("backend:video-trim", "backend:text", "10.8.1", "10.8.0", IMGLYProduct.ANY),

        arrayOf("ui:camera", "backend:camera", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:camera", "backend:filter", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:video-library", "ui:video-trim", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:video-library", "ui:video-composition", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:text-design", "backend:text-design", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:text", "backend:text", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:brush", "backend:brush", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:focus", "backend:focus", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:frame", "backend:frame", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:filter", "backend:filter", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:sticker", "backend:sticker", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:overlay", "backend:overlay", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("ui:adjustment", "backend:adjustment", "10.8.1", "10.8.0", IMGLYProduct.ANY),
        arrayOf("backend:sticker", "backend:abstract-sticker", "10.8.1", "10.8.0", IMGLYProduct.ANY),
    )

    /**
     * Empty map of the same type as the two AUTO maps below, so it can be passed wherever one of
     * them is expected.
     */
    var NO_AUTO_DEPENDENCY: Map<Feature?, Array<String>> = emptyMap()

    /**
     * A null key maps to the core UI module; TRIM, TRANSFORM and COMPOSITION have entries here but
     * none in the backend map.
     */
    var AUTO_UI_DEPENDENCY: Map<Feature?, Array<String>> = mapOf<Feature?, Array<String>>(
        null to arrayOf("ui:core"),

        Feature.TRIM to arrayOf("ui:video-trim"),

        Feature.TEXT to arrayOf("ui:text"),
        Feature.BRUSH to arrayOf("ui:brush"),
        Feature.FOCUS to arrayOf("ui:focus"),

        Feature.FRAME to arrayOf("ui:frame"),
        Feature.CAMERA to arrayOf("ui:camera"),
        Feature.FILTER to arrayOf("ui:filter"),
        Feature.STICKER to arrayOf("ui:sticker"),
        Feature.OVERLAY to arrayOf("ui:overlay"),
        Feature.TRANSFORM to arrayOf("ui:transform"),
        Feature.ADJUSTMENTS to arrayOf("ui:adjustment"),
        Feature.TEXT_DESIGN to arrayOf("ui:text-design"),
        Feature.COMPOSITION to arrayOf("ui:video-composition"),
    )

    /**
     * Mirrors the UI map with backend modules: null maps to "backend:core", and a plain lookup of
     * a feature missing here, such as TRIM, returns null.
     */
    var AUTO_BACKEND_DEPENDENCY: Map<Feature?, Array<String>> = mapOf<Feature?, Array<String>>(
        null to arrayOf("backend:core"),

        Feature.TEXT to arrayOf("backend:text"),
        Feature.BRUSH to arrayOf("backend:brush"),
        Feature.FOCUS to arrayOf("backend:focus"),

        Feature.FRAME to arrayOf("backend:frame"),
        Feature.CAMERA to arrayOf("backend:camera"),
        Feature.FILTER to arrayOf("backend:filter"),
        Feature.STICKER to arrayOf("backend:sticker"),
        Feature.OVERLAY to arrayOf("backend:overlay"),
        Feature.ADJUSTMENTS to arrayOf("backend:adjustment"),
        Feature.TEXT_DESIGN to arrayOf("backend:text-design"),
    )
}
