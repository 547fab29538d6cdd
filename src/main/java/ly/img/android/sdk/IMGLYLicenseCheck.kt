package ly.img.android.sdk

import org.gradle.api.Project

/**
 * Warns about each product in use whose license file is not in the main assets.
 */
class IMGLYLicenseCheck {

    fun checkLicense(project: Project, config: IMGLYConfig) {
        if (config.hasPESDK()) {
            checkLicenseFile(project, config, "PE.SDK", config.getPesdkLicensePath())
        }
        if (config.hasVESDK()) {
            checkLicenseFile(project, config, "VE.SDK", config.getVesdkLicensePath())
        }
    }

    private fun checkLicenseFile(project: Project, config: IMGLYConfig, product: String, path: String?) {
        if (path == null || config.findAsset(path) == null) {
            project.logger.warn("$product license file not found in the main assets: licensePath is $path")
        }
    }
}
