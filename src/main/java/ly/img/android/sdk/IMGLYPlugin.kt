/*
 * Gradle plugin that registers three extensions, imglyConfig, pesdkConfig and vesdkConfig, and,
 * once the project is evaluated, settles on the single one the build script filled in. Combining
 * pesdkConfig with vesdkConfig, or either of them with imglyConfig, fails the build. The chosen
 * config is configured once, may run a license check and gets a lazily registered imglyDownloadAAR
 * task. Last, when config reports the KSP plugin missing and some configuration depends on
 * kotlin-stdlib 1.9.0 or newer, a migration message is raised as an error or as a warning,
 * depending on useKspProcessor.
 */
package ly.img.android.sdk

import javax.inject.Inject
import ly.img.android.pesdk.PESDKConfig
import ly.img.android.vesdk.VESDKConfig
import org.gradle.api.GradleScriptException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator
import org.gradle.kotlin.dsl.register

@Suppress("DEPRECATION")
open class IMGLYPlugin @Inject constructor(
    protected var instantiator: Instantiator
) : Plugin<Project> {

    /**
     * Starts as the imglyConfig extension and may later be replaced by pesdkConfig or vesdkConfig,
     * which the assignments below require to be IMGLYConfig subtypes.
     */
    protected lateinit var config: IMGLYConfig

    /**
     * These flags make preconfigure and configure run only once.
     */
    protected var preConfigureDone = false
    protected var configureDone = false

    override fun apply(project: Project) {

        // Each extension gets the project and instantiator as constructor arguments, and build
        // scripts fill them in before afterEvaluate runs.
        config = project.extensions.create("imglyConfig", IMGLYConfig::class.java, project, instantiator)
        val pesdkConfig = project.extensions.create("pesdkConfig", PESDKConfig::class.java, project, instantiator)
        val vesdkConfig = project.extensions.create("vesdkConfig", VESDKConfig::class.java, project, instantiator)

        // Runs after the build script, so each extension's isReady reflects what the script set.
        project.afterEvaluate {

            // These three checks allow at most one ready extension; having none ready passes here,
            // and preConfigureIfNeeded then returns early.
            if (pesdkConfig.isReady && vesdkConfig.isReady) {
                throw GradleScriptException(
                    "Please use imglyConfig, instead of using pesdkConfig and vesdkConfig together. $pesdkConfig, $vesdkConfig",
                    IllegalArgumentException()
                )
            }

            if (pesdkConfig.isReady && config.isReady) {
                throw GradleScriptException(
                    "Please don't use imglyConfig together with pesdkConfig",
                    IllegalArgumentException()
                )
            }

            if (vesdkConfig.isReady && config.isReady) {
                throw GradleScriptException(
                    "Please don't use imglyConfig together with vesdkConfig",
                    IllegalArgumentException()
                )
            }

            // Example: only vesdkConfig is ready, so config becomes vesdkConfig; with none ready,
            // config stays the unready imglyConfig.
            if (!config.isReady) {
                if (pesdkConfig.isReady) {
                    config = pesdkConfig
                } else if (vesdkConfig.isReady) {
                    config = vesdkConfig
                }
            }

            // Must follow the selection above, because it reads config.
            preConfigureIfNeeded(project)

            // Every matching dependency writes the same text, so one match is enough to raise it.
            var message: String? = null

            // Any exception during the scan is swallowed, leaving whatever message had been set
            // before it.
            try {
                // Projects on Kotlin 1.9.0 or newer are expected to use the KSP plugin
                if (config.missingPlugin("com.google.devtools.ksp")) {

                    // Versions are compared only after IMGLYConfig.convertToVersionNumber turns
                    // both strings into comparable numbers.
                    project.configurations.forEach { configuration ->
                        configuration.dependencies.forEach { dependency ->
                            if (
                                dependency.group == "org.jetbrains.kotlin" &&
                                dependency.name == "kotlin-stdlib" &&
                                IMGLYConfig.convertToVersionNumber("${dependency.version}") >= IMGLYConfig.convertToVersionNumber(
                                    "1.9.0"
                                )
                            ) {
                                message = """
                                        ${project.name} is using PE.SDK and VE.SDK with Kotlin version equal 
                                        or above 1.9.0 and should use the KSP plugin.
                                     
                                        Please add the 'com.google.devtools.ksp' plugin to your project:
                                        https://developer.android.com/build/migrate-to-ksp#add-ksp
                                        
                                        And make a clean build.
                                        
                                        Have a look at our guides for more information:
                                        PE.SDK: https://vendor.example/docs/pesdk/android/getting-started/integration/
                                        VE.SDK: https://vendor.example/docs/vesdk/android/getting-started/integration/
                                        
                                        Alternative:
                                        Use `useKspProcessor = false` and fallback to the old kapt processor. 
                                        But you need to add the ${project.buildDir}/generated/source/imgly/**Variant** output folder to your source path.
                                        
                                        Otherwise, the SDK will crash at runtime.
                                    """.trimIndent()
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }

            message?.let {
                // With useKspProcessor null the build fails; any set value, true or false, turns
                // the message into a warning instead.
                if (config.useKspProcessor == null) {
                    throw GradleScriptException(it, IllegalArgumentException(it))
                } else {
                    project.logger.warn(it)
                }
            }
        }
    }

    private fun preConfigureIfNeeded(project: Project) {
        // Returns without setting the flag when no config is ready, so a later call could still
        // run it.
        if (preConfigureDone || !config.isReady) return

        preConfigureDone = true

        // After evaluation, AGP's variants exist and plugins and tasks may still be added.
        configureDone = true
        config.configure(true)

        // The license check runs only when showLicenseHint is set, and it uses the config's
        // projectRef.
        if (config.showLicenseHint) {
            IMGLYLicenseCheck().checkLicense(config.projectRef, config)
        }

        // register is lazy: this block runs only when the task is realized, reading aarPath and
        // collectAARsForDownload from config at that moment.
        project.tasks.register<IMGLYDownloadAARTask>("imglyDownloadAAR") {
            aarPath = config.aarPath
            artifacts = config.collectAARsForDownload()
        }
    }
}
