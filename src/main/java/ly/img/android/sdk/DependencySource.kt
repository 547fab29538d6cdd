/*
 * Names the three places an SDK dependency can come from: source code, Artifactory or an AAR.
 */
package ly.img.android.sdk

enum class DependencySource {
    SourceCode,
    Artifactory,
    AAR
}
