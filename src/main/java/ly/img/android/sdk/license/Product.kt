/*
 * Lists the two products a default License can be built for.
 */
package ly.img.android.sdk.license

enum class Product {
    PESDK,
    VESDK,
}
