package ly.img.android.sdk

/**
 * The product names that a row of IMGLYConst.EXTRA_DEPENDENCY needs. MEDIA_SDK means both
 * products, ANY either one.
 */
object IMGLYProduct {
    const val ANY = "any"
    const val PESDK = "pesdk"
    const val VESDK = "vesdk"
    const val MEDIA_SDK = "media_sdk"
}
