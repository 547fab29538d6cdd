package ly.img.android.sdk.license

/**
 * The features that a license can grant; IMGLYConst maps them to the modules that serve them.
 */
enum class Feature {
    TRIM,
    TEXT,
    BRUSH,
    FOCUS,
    FRAME,
    CAMERA,
    FILTER,
    STICKER,
    OVERLAY,
    TRANSFORM,
    ADJUSTMENTS,
    TEXT_DESIGN,
    COMPOSITION,
}
