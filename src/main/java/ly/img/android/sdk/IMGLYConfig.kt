/*
 * Collects per-flavour SDK settings from the build script and turns them into Gradle dependencies,
 * annotation processor entries, plugin applications and generated configuration sources. DSL calls
 * such as pesdk, vesdk, modules and version fill maps keyed by flavour name, and the empty string
 * is the default entry that many lookups fall back to. configure drives addAllDependencies, which
 * for each flavour expands the requested modules in collectFlavourModules, maps them to
 * coordinates, project paths or local files in convertModulesToDependenciesPath, and adds them to
 * the project. When asked, registerImglyConfigGenerator passes the same values as KSP options or
 * registers a generation task per variant. The DSL blocks must run before configure, because
 * configure reads the maps at the moment it is called.
 */
package ly.img.android.sdk

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.TestedExtension
import com.android.builder.model.Version
import com.google.devtools.ksp.gradle.KspExtension
import java.io.BufferedInputStream
import java.io.File
import java.util.Locale
import java.util.Properties
import ly.img.android.sdk.license.License
import ly.img.android.sdk.license.Product
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.SourceTask
import org.gradle.api.tasks.TaskProvider
import org.gradle.internal.reflect.Instantiator

/**
 * Base for the plugin's extension object: projectRef is the project being configured, and
 * instantiator creates the nested IMGLYProductInfo and IMGLYModules objects that the DSL blocks
 * hand to their actions.
 */
@Suppress("UnnecessaryLambdaCreation")
abstract class IMGLYConfig(var projectRef: Project, protected var instantiator: Instantiator) {

    /**
     * Resolved on first use. It prefers the application extension and falls back to the library
     * one, so it is null in a project that has neither, and the vector drawable setting and the
     * asset lookup then do nothing.
     */
    val android: TestedExtension? by lazy {
        projectRef.extensions.findByType(AppExtension::class.java)
            ?: projectRef.extensions.findByType(LibraryExtension::class.java)
    }

    /**
     * Becomes true after any pesdk, vesdk, version or modules call, and nothing here sets it back
     * to false.
     */
    var isReady = false

    var showLicenseHint = true

    /**
     * For a library project, generation tasks are registered for its variants only when this is
     * true; application projects get them either way.
     */
    var finalModule = false

    /**
     * Chooses api instead of implementation as the configuration for every SDK dependency that
     * addAllDependencies adds.
     */
    var useInheritanceDependencies = false

    /**
     * Null means decide by whether the KSP plugin is already applied; true or false forces KSP or
     * kapt, both for the processor dependency and for the config generator.
     */
    var useKspProcessor: Boolean? = null

    /**
     * When true, missingPlugin reports every plugin as present, so configure applies no plugin on
     * its own.
     */
    var skipPluginCheck = false

    /**
     * Directory prefix for local AAR and JAR files, used when a version starts with "aar".
     */
    var aarPath = "libs/"

    /**
     * Keyed by the flavour given to modules; the flavourIncludes maps of all values are merged
     * before dependencies are resolved.
     */
    protected var flavourModules: HashMap<String, IMGLYModules> = HashMap()

    /**
     * One PESDK entry per flavour, created by the first pesdk call for that flavour; the "" entry
     * is the default that hasPESDK falls back to.
     */
    protected var flavourPesdkProduct: HashMap<String, IMGLYProductInfo> = HashMap()

    /**
     * Same layout as the PESDK map, for VESDK entries.
     */
    protected var flavourVesdkProduct: HashMap<String, IMGLYProductInfo> = HashMap()

    /**
     * Version string per flavour, with "" as the default. A value may also be "source" or start
     * with "aar", which addAllDependencies uses to pick the dependency source.
     */
    protected var flavourVersion: HashMap<String, String> = HashMap()

    /**
     * getOrPut creates the entry once per flavour, so repeated pesdk blocks for the same flavour
     * modify one shared object, and product is set only at creation.
     */
    @JvmOverloads
    fun pesdk(flavour: String = "", action: Action<IMGLYProductInfo>) {
        action.execute(
            flavourPesdkProduct.getOrPut(flavour) {
                instantiator.newInstance(IMGLYProductInfo::class.java).apply {
                    product = IMGLYProduct.PESDK
                }
            }
        )
        // Set after the action has run, so an action that throws leaves isReady unchanged.
        isReady = true
    }

    /**
     * Works like pesdk, on the VESDK entry map.
     */
    @JvmOverloads
    fun vesdk(flavour: String = "", action: Action<IMGLYProductInfo>) {
        action.execute(
            flavourVesdkProduct.getOrPut(flavour) {
                instantiator.newInstance(IMGLYProductInfo::class.java).apply {
                    product = IMGLYProduct.VESDK
                }
            }
        )
        isReady = true
    }

    /**
     * The cast allows a null key. The map never holds null, so a null or unknown flavour falls
     * back to the "" entry, and the result is false when that is absent too. Example: with only an
     * enabled "" entry, hasPESDK("paid") returns true.
     */
    @JvmOverloads
    fun hasPESDK(flavour: String? = null): Boolean =
        (flavourPesdkProduct as Map<String?, IMGLYProductInfo?>).getOrDefault(flavour, flavourPesdkProduct[""])?.enabled ?: false

    @JvmOverloads
    fun hasVESDK(flavour: String? = null): Boolean =
        (flavourVesdkProduct as Map<String?, IMGLYProductInfo?>).getOrDefault(flavour, flavourVesdkProduct[""])?.enabled ?: false

    /**
     * A null flavour is stored under "", which makes the value the default for every flavour
     * without its own version.
     */
    @JvmOverloads
    fun version(version: String, flavour: String? = "") {
        flavourVersion[flavour ?: ""] = version
        isReady = true
    }

    @JvmOverloads
    fun setVersion(version: String, flavour: String? = "") = version(version, flavour)

    /**
     * Without an entry for this exact key, the latest supported version is returned;
     * addAllDependencies and collectAARsForDownload do their own lookup, with an extra fallback to
     * "".
     */
    @JvmOverloads
    fun getVersion(flavour: String? = "") = flavourVersion[flavour ?: ""] ?: IMGLYConst.LATEST_SUPPORTED_VERSION

    fun useInheritanceDependencies(enable: Boolean) {
        useInheritanceDependencies = enable
    }

    fun isFinalModule(enable: Boolean) {
        finalModule = enable
    }

    /**
     * Like pesdk, this keeps one IMGLYModules per flavour and tags it with its flavour on
     * creation; open lets subclasses override it.
     */
    @JvmOverloads
    open fun modules(flavour: String = "", action: Action<IMGLYModules>) {
        action.execute(
            flavourModules.getOrPut(flavour) {
                instantiator.newInstance(IMGLYModules::class.java).apply {
                    this.flavour = flavour
                }
            }
        )
        isReady = true
    }

    /**
     * Has no effect.
     * @deprecated Not needed anymore
     */
    @Deprecated("")
    fun modulePackage(name: String?) {
    }

    /**
     * Has no effect.
     * @deprecated Not needed anymore
     */
    @Deprecated("")
    fun setModulePackage(name: String?) {
    }

    /**
     * The Path to the VESDK LicencePath inside the assets Folder
     * @param path to  the VESDK LicencePath
     */
    @Deprecated("")
    fun vesdkLicencePath(path: String?) {
        // Writes into the default ("") VESDK entry, creating it if needed, and marks the config as
        // ready.
        vesdk(action = object : Action<IMGLYProductInfo> {
            override fun execute(info: IMGLYProductInfo) {
                info.licensePath = path
            }
        })
    }

    /**
     * The Path to the PESDK LicencePath inside the assets Folder
     * @param path to  the PESDK LicencePath
     */
    @Deprecated("")
    fun pesdkLicencePath(path: String?) {
        // Writes into the default ("") PESDK entry, creating it if needed.
        pesdk(action = object : Action<IMGLYProductInfo> {
            override fun execute(info: IMGLYProductInfo) {
                info.licensePath = path
            }
        })
    }

    @Deprecated("")
    @JvmOverloads
    fun getPesdkLicencePath(flavour: String? = ""): String? {
        // Unlike getPesdkLicensePath, this accepts null and reads it as "".
        return flavourPesdkProduct[flavour ?: ""]?.licensePath
    }

    @Deprecated("")
    @JvmOverloads
    fun getVesdkLicencePath(flavour: String? = ""): String? {
        return flavourVesdkProduct[flavour ?: ""]?.licensePath
    }

    /**
     * Always targets the default flavour; a per-flavour path needs the flavour passed to vesdk.
     */
    fun vesdkLicensePath(path: String?) {
        vesdk(action = object : Action<IMGLYProductInfo> {
            override fun execute(info: IMGLYProductInfo) {
                info.licensePath = path
            }
        })
    }

    /**
     * The Path to the PESDK LicensePath inside the assets Folder
     * @param path to  the PESDK LicensePath
     */
    fun pesdkLicensePath(path: String?) {
        pesdk(action = object : Action<IMGLYProductInfo> {
            override fun execute(info: IMGLYProductInfo) {
                info.licensePath = path
            }
        })
    }

    /**
     * Setter form of pesdkLicensePath, so a Groovy property assignment reaches the same default
     * entry.
     */
    fun setPesdkLicensePath(path: String?) {
        pesdk(action = object : Action<IMGLYProductInfo> {
            override fun execute(info: IMGLYProductInfo) {
                info.licensePath = path
            }
        })
    }

    /**
     * Returns null when the flavour has no PESDK entry or no path; there is no fallback to "".
     */
    @JvmOverloads
    fun getPesdkLicensePath(flavour: String = ""): String? {
        return flavourPesdkProduct[flavour]?.licensePath
    }

    @JvmOverloads
    fun getVesdkLicensePath(flavour: String = ""): String? {
        return flavourVesdkProduct[flavour]?.licensePath
    }

    /**
     * A lazily registered task, chosen by registerImglyConfigGenerator when isMinAgp7 is true.
     */
    fun createGenTaskProvider(variantName: String, taskOutputDir: File): TaskProvider<IMGLYCreateConfigClassTask> =
        createGenTaskOrProvider(variantName, taskOutputDir, true) as TaskProvider<IMGLYCreateConfigClassTask>

    /**
     * An eagerly created task, chosen by registerImglyConfigGenerator when isMinAgp7 is false.
     */
    fun createGenTask(variantName: String, taskOutputDir: File): Task =
        createGenTaskOrProvider(variantName, taskOutputDir, false) as Task

    /**
     * Builds the generateIMGLYConfigClass task for one variant and wires it into that variant's
     * Kotlin and kapt tasks. It returns a TaskProvider when generateTaskProvider is true and a
     * Task otherwise, which is why both public wrappers cast the result.
     */
    private fun createGenTaskOrProvider(variantName: String, taskOutputDir: File, generateTaskProvider: Boolean): Any {
        val capitalizedVariantName = variantName.capitalizeIt()

        // Every task receives the default ("") version and license paths, whichever variant it is
        // made for; an absent path becomes "".
        val config: (IMGLYCreateConfigClassTask) -> Unit = { task ->
            task.outputDir = taskOutputDir
            task.versionName = getVersion()
            task.pesdkLicensePathValue = getPesdkLicensePath() ?: ""
            task.vesdkLicensePathValue = getVesdkLicensePath() ?: ""
        }

        // register defers creating and configuring the task until Gradle needs it, while create
        // builds and configures it at once. A second call for the same variant name fails in
        // Gradle, because the task name already exists.
        val genConfigTask: Any = if (generateTaskProvider) {
            projectRef.tasks.register("generateIMGLYConfigClass$capitalizedVariantName", IMGLYCreateConfigClassTask::class.java).also {
                it.configure(config)
            }
        } else {
            projectRef.tasks.create("generateIMGLYConfigClass$capitalizedVariantName", IMGLYCreateConfigClassTask::class.java, config)
        }

        @Suppress("DEPRECATION")
        fun tryAddSource(task: Task, taskOutputDir: File) {
            // Tasks that are no SourceTask get the output dir through a reflective `source` member, if present.
            (task as? SourceTask)?.source(taskOutputDir) ?: run {
                // Tasks with no member named source are left as they are; the directory is passed
                // wrapped in an array.
                val sourceMethod = task::class.members.firstOrNull { it.name == "source" }
                sourceMethod?.call(task, arrayOf(taskOutputDir))
            }
        }

        // findByName only sees tasks that already exist, so a Kotlin task created later gets
        // neither the dependency nor the extra source.
        fun tryAddSourceToKotlinTask(name: String) {
            val kotlinTask = projectRef.tasks.findByName(name)
            if (kotlinTask != null) {
                kotlinTask.dependsOn(genConfigTask)
                tryAddSource(kotlinTask, taskOutputDir)
            }
        }

        @Suppress("DEPRECATION")
        fun tryAddDependOnToTask(name: String) {
            val kotlinTask = projectRef.tasks.findByName(name)
            kotlinTask?.dependsOn(genConfigTask)
        }

        // Only the compile task gets the output directory as source; the two kapt tasks are just
        // ordered to run after the generator.
        tryAddSourceToKotlinTask("compile${capitalizedVariantName}Kotlin")
        tryAddDependOnToTask("kapt${capitalizedVariantName}Kotlin")
        tryAddDependOnToTask("kaptGenerateStub${capitalizedVariantName}Kotlin")

        return genConfigTask
    }

    /**
     * With KSP, the values reach the processor as options and no task is registered. Otherwise one
     * generator per variant is registered as a Java-generating task, so the variant compiles its
     * output directory.
     */
    private fun registerImglyConfigGenerator(useKspProcessor: Boolean) {
        if (useKspProcessor) {
            // If the KSP extension is absent, nothing is passed, and the method still returns
            // right after.
            projectRef.extensions.findByType(KspExtension::class.java)?.apply {
                arg("isFinalEventProcessing", "true")
                arg("versionName", getVersion())
                arg("pesdkLicensePathValue", getPesdkLicensePath() ?: "")
                arg("vesdkLicensePathValue", getVesdkLicensePath() ?: "")
            }
            return
        }

        @Suppress("ObjectLiteralToLambda")
        projectRef.extensions.findByType(AppExtension::class.java)?.applicationVariants?.apply {

            for (variant in this) {
                // Example: a variant whose dirName is "paid/debug" writes to
                // build/generated/source/imgly/paid/debug.
                val taskOutputDir: File = File("${projectRef.buildDir}/generated/source/imgly/${variant.dirName}")

                fun addConfigGeneration() {
                    // isMinAgp7 picks between the provider overload and the task overload of
                    // registerJavaGeneratingTask.
                    if (isMinAgp7()) {
                        variant.registerJavaGeneratingTask(
                            createGenTaskProvider(variant.name, taskOutputDir),
                            taskOutputDir
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        variant.registerJavaGeneratingTask(
                            createGenTask(variant.name, taskOutputDir),
                            taskOutputDir
                        )
                    }
                }

                addConfigGeneration()
            }

            return
        } ?: projectRef.extensions.findByType(LibraryExtension::class.java)?.libraryVariants?.apply {
            // When finalModule is false, the return exits the method before any library variant is
            // visited.
            for (variant in if (finalModule) this else return) {
                val taskOutputDir = File("${projectRef.buildDir}/generated/source/imgly/${variant.dirName}")

                fun addConfigGeneration() {
                    if (isMinAgp7()) {
                        variant.registerJavaGeneratingTask(
                            createGenTaskProvider(variant.name, taskOutputDir),
                            taskOutputDir
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        variant.registerJavaGeneratingTask(
                            createGenTask(variant.name, taskOutputDir),
                            taskOutputDir
                        )
                    }
                }

                addConfigGeneration()
            }
            return
        }
    }

    /**
     * Expands a flavour's module list into the full, ordered set of SDK modules to depend on. The
     * entries "auto:ui" and "auto:backend" pull in module groups according to the features of the
     * loaded licenses. Legacy names are renamed, extra dependencies are added until nothing
     * changes, and the result is sorted by DEPENDENCY_ORDER.
     */
    fun collectFlavourModules(flavour: String, modules: List<String>, version: String): List<String> {
        // only versions inside the supported range are accepted
        if (!checkIsInVersionRange(version, IMGLYConst.FIRST_SUPPORTED_VERSION, IMGLYConst.LATEST_SUPPORTED_VERSION)) {
            // Callers strip an "aar-" prefix before this check. "source" passes, because it counts
            // as the latest supported version.
            throw GradleException("The IMGLYPlugin do not support version $version, please update the plugin version")
        }

        var addAutoUIDependencies = false
        var addAutoBackendDependencies = false

        val updatedModules = HashSet<String>()
        for (dependency in modules) {
            // Matching is case-insensitive under the US locale, so "AUTO:UI" also counts, and
            // these two entries are never added as modules themselves.
            when (dependency.lowercase(Locale.US)) {
                "auto:ui" -> {
                    addAutoUIDependencies = true
                }
                "auto:backend" -> {
                    addAutoBackendDependencies = true
                }
                else -> {
                    var newDependency = dependency
                    // Only the first matching legacy prefix applies, and replace swaps every
                    // occurrence of that text in the name, not only the leading one.
                    for (map in IMGLYConst.LEGACY_MAP_LIST) {
                        if (dependency.startsWith(map[0])) {
                            newDependency = dependency.replace(map[0], map[1])
                            break
                        }
                    }
                    // Being a HashSet, it collapses duplicate entries, including two legacy names
                    // that map to the same new name.
                    updatedModules.add(newDependency)
                }
            }
        }

        val licenses = ArrayList<License>()

        // License files are read only when an auto entry was requested, and always through the
        // default ("") path getters, while hasPESDK and hasVESDK check the flavour itself.
        if (addAutoUIDependencies || addAutoBackendDependencies) {
            if (hasPESDK(flavour)) {
                licenses.add(getLicense(Product.PESDK, getPesdkLicensePath()))
            }

            if (hasVESDK(flavour)) {
                licenses.add(getLicense(Product.VESDK, getVesdkLicensePath()))
            }
        }

        // Use AUTO Dependencies
        val autoDependencyList = when {
            // If both auto entries are present, the UI list is used and the backend list is
            // ignored.
            addAutoUIDependencies -> IMGLYConst.AUTO_UI_DEPENDENCY
            addAutoBackendDependencies -> IMGLYConst.AUTO_BACKEND_DEPENDENCY
            else -> IMGLYConst.NO_AUTO_DEPENDENCY
        }

        // Modules under the null key are added whatever the licenses contain.
        autoDependencyList[null]?.let {
            updatedModules.addAll(it)
        }

        // Each key acts as a feature name, and its modules are added as soon as any collected
        // license has that feature. With no licenses, as when no auto entry was given, only the
        // null-key modules come in.
        for ((feat, value) in autoDependencyList) {
            licenses.forEach {
                if (it.hasFeature(feat)) {
                    value.forEach { module ->
                        updatedModules.add(module)
                    }
                }
            }
        }

        // Fixpoint loop: each pass adds the targets of matching EXTRA_DEPENDENCY rows, and another
        // pass runs only if something new was added, because an added module can match further
        // rows. The set only grows and the rows are fixed, so the loop ends.
        var again = true
        while (again) {
            again = false
            // New modules go into a copy, because the set being iterated cannot change during the
            // loop.
            val withAutoDeps = HashSet(updatedModules)
            for (module in updatedModules) {
                for (map in IMGLYConst.EXTRA_DEPENDENCY) {
                    // Since && binds tighter than ||, a row with null in slot 0 matches whatever
                    // the module and its version range are, as long as the set is not empty. Other
                    // rows need slot 0 to equal the module and the version to lie within slots 2
                    // and 3. Slot 4 then restricts by product, and MEDIA_SDK needs both PESDK and
                    // VESDK.
                    if ((map[0] == null || map[0] == module && checkIsInVersionRange(version, map[2], map[3]))
                        && (
                                map[4] == IMGLYProduct.ANY ||
                                    (map[4] == IMGLYProduct.PESDK && hasPESDK(flavour)) ||
                                    (map[4] == IMGLYProduct.VESDK && hasVESDK(flavour)) ||
                                    (map[4] == IMGLYProduct.MEDIA_SDK && hasPESDK(flavour) && hasVESDK(flavour))
                            )
                    ) {
                        // if one was added again true.
                        again = again || withAutoDeps.add(map[1])
                    }
                }
            }
            // Replaces the set's contents with the grown copy before the next pass.
            updatedModules.clear()
            updatedModules.addAll(withAutoDeps)
        }

        // always add the backend base modules
        updatedModules.add("backend:core")
        updatedModules.add("backend:annotations")

        // Every module must appear in DEPENDENCY_ORDER, and an unknown name, such as a misspelled
        // module in the build script, throws instead of being dropped. Example: modules found at
        // indexes 5 and 2 come back with the index-2 module first.
        return updatedModules.sortedBy { name ->
            IMGLYConst.DEPENDENCY_ORDER.indexOf(name).let {
                when {
                    it == -1 -> throw RuntimeException("Unknown module: $name")
                    else -> it
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    fun convertModulesToDependenciesPath(type: DependencySource, version: String, modules: List<String>): List<String> {
        val dependencyPath: MutableList<String> = ArrayList()
        for (module in modules) {
            if (module == null) continue
            val map = when (type) {
                DependencySource.AAR,
                DependencySource.Artifactory -> IMGLYConst.MODULE_TO_DEPENDENCY_MAP_LIST.firstOrNull { module.startsWith(it[0]) }
                DependencySource.SourceCode -> IMGLYConst.MODULE_TO_SOURCE_MAP_LIST.firstOrNull { module.startsWith(it[0]) }
            } ?: throw GradleException("Unknown $type module for module: $module")

            // replace substitutes every occurrence of the prefix text, not only the one at the
            // start.
            val resultModulePath = module.replace(map[0], map[1])

            dependencyPath.add(
                when (type) {
                    DependencySource.SourceCode -> resultModulePath
                    DependencySource.Artifactory -> "$resultModulePath:$version"
                    // Example: a mapped path "g:a" with version "1.2.3" becomes "g.a-1.2.3.aar",
                    // or "g.a-1.2.3.jar" when "a" is listed in IS_JAR. A path without ":" makes
                    // list[1] throw.
                    DependencySource.AAR -> {
                        val list = resultModulePath.split(":")
                        val artifact = list[1]
                        if (IMGLYConst.IS_JAR.contains(artifact)) {
                            "${list[0]}.$artifact-$version.jar"
                        } else {
                            "${list[0]}.$artifact-$version.aar"
                        }
                    }
                }
            )
        }
        return dependencyPath
    }

    /**
     * Lists the repository coordinates that a local AAR setup needs to download, across all
     * flavours, without changing the project. Each flavour also contributes the two processor
     * artifacts and the authorization library, and the LinkedHashSet drops duplicates while
     * keeping first-seen order.
     */
    fun collectAARsForDownload(): List<String> {
        // putAll lets a key from a later modules block overwrite the same key from an earlier one,
        // and HashMap iteration order decides which block comes later.
        val allFlavourIncludes = HashMap<String, List<String>>().apply {
            flavourModules.forEach { (_, iModules) ->
                this.putAll(iModules.flavourIncludes)
            }
        }

        val modulePaths = LinkedHashSet<String>()

        allFlavourIncludes.forEach { (flavour, modules) ->
            var version = flavourVersion[flavour] ?: flavourVersion[""] ?: IMGLYConst.LATEST_SUPPORTED_VERSION
            // The ignoreCase replace removes every "aar-" in the string; for example, "AAR-10.1.0"
            // becomes "10.1.0".
            if (version.startsWith("aar-", true)) {
                version = version.replace("aar-", "", true)
            }

            val updatedModules = collectFlavourModules(flavour, modules, version)
            val dependenciesPath = convertModulesToDependenciesPath(DependencySource.Artifactory, version, updatedModules)
            modulePaths.addAll(dependenciesPath)

            modulePaths.add("ly.img.android.sdk:build-processor:$version")
            modulePaths.add("ly.img.android.sdk:build-ksp-plugin:$version")

            modulePaths.add(IMGLYConst.AUTHORIZATION_LIB_VERSION)
        }
        return modulePaths.toList()
    }

    /**
     * For each flavour, adds every dependency to the project. The source type comes from the
     * version string, the modules from collectFlavourModules and the paths from
     * convertModulesToDependenciesPath, followed by the matching annotation processor.
     */
    fun addAllDependencies(useKspProcessor: Boolean) {
        val allFlavourIncludes = HashMap<String, List<String>>().apply {
            flavourModules.forEach { (_, iModules) ->
                this.putAll(iModules.flavourIncludes)
            }
        }

        allFlavourIncludes.forEach { (flavour, modules) ->
            var version = flavourVersion[flavour] ?: flavourVersion[""] ?: IMGLYConst.LATEST_SUPPORTED_VERSION

            // The type is decided before the "aar-" prefix is removed. For example, "Source"
            // selects source code, "aar-10.0.0" selects local files with version 10.0.0, and any
            // other value selects repository coordinates.
            val type: DependencySource = when {
                version.lowercase() == "source" -> DependencySource.SourceCode
                version.startsWith("aar", true) -> DependencySource.AAR
                else -> DependencySource.Artifactory
            }

            if (version.startsWith("aar-", true)) {
                version = version.replace("aar-", "", true)
            }

            val updatedModules = collectFlavourModules(flavour, modules, version)

            // The flavour "" gives plain "implementation" or "api"; for a named flavour,
            // buildDependencyType prepends the flavour name.
            val dependencyType = buildDependencyType(if (useInheritanceDependencies) "api" else "implementation", flavour)

            val dependenciesPath = convertModulesToDependenciesPath(type, version, updatedModules)

            if (type == DependencySource.AAR) {
                // Local builds also get the authorization library, read from aarPath.
                projectRef.dependencies.add(dependencyType, projectRef.files("$aarPath/authorization.aar"))
            }

            for (modulePath in dependenciesPath) {
                projectRef.dependencies.add(
                    dependencyType,
                    when (type) {
                        // For source builds, each path must name a Gradle project in this build,
                        // or project() throws.
                        DependencySource.SourceCode -> projectRef.project(modulePath)
                        DependencySource.Artifactory -> modulePath
                        DependencySource.AAR -> projectRef.files("$aarPath/$modulePath")
                    }
                )

                // in KSP builds, the AAR build-annotations artifact is also added as ksp processor
                if (modulePath.contains("build-annotations") && type == DependencySource.AAR && useKspProcessor) {
                    addAnnotationProcessor(flavour, projectRef.files("$aarPath/$modulePath"), true)
                }
            }

            // Source builds use the :processor-ksp or :processor projects, local builds the
            // processor JARs in aarPath, and repository builds the published processor artifacts,
            // the last two at the flavour's version.
            if (type == DependencySource.SourceCode) {
                if (useKspProcessor) {
                    addAnnotationProcessor(flavour, projectRef.project(":processor-ksp"), true)
                } else {
                    addAnnotationProcessor(flavour, projectRef.project(":processor"), false)
                }
            } else if (type == DependencySource.AAR) {
                if (useKspProcessor) {
                    addAnnotationProcessor(
                        flavour,
                        projectRef.files("$aarPath/ly.img.android.sdk.build-ksp-plugin-$version.jar"),
                        true
                    )
                } else {
                    addAnnotationProcessor(
                        flavour,
                        projectRef.files("$aarPath/ly.img.android.sdk.build-processor-$version.jar"),
                        false
                    )
                }
            } else {
                if (useKspProcessor) {
                    addAnnotationProcessor(flavour, "ly.img.android.sdk:build-ksp-plugin:$version", true)
                } else {
                    addAnnotationProcessor(flavour, "ly.img.android.sdk:build-processor:$version", false)
                }
            }
        }
    }

    /**
     * Entry point: applies the needed plugins, adds all dependencies and, when preConfigure is
     * true, registers the config generators. The DSL blocks must have run before this call.
     */
    fun configure(preConfigure: Boolean = false) {
        val allFlavourIncludes = HashMap<String, List<String>>().apply {
            flavourModules.forEach { (_, iModules) ->
                this.putAll(iModules.flavourIncludes)
            }
        }

        val kspPluginIsMissing = missingPlugin(KSP_PLUGIN)
        val kaptPluginIsMissing = missingPlugin(KAPT_PLUGIN)
        val kotlinPluginIsMissing = missingPlugin(KOTLIN_PLUGIN)

        // An explicit useKspProcessor wins; otherwise KSP is used only when its plugin is already
        // applied.
        val useKsp = useKspProcessor ?: !kspPluginIsMissing

        if (kotlinPluginIsMissing) {
            projectRef.plugins.apply("kotlin-android")
        }
        // kapt is applied only when KSP was not chosen and neither kapt nor KSP is present.
        if (useKsp && kspPluginIsMissing) {
            projectRef.plugins.apply(KSP_PLUGIN)
        } else if (kaptPluginIsMissing && kspPluginIsMissing) {
            projectRef.plugins.apply("kotlin-kapt")
        }

        addAllDependencies(useKsp)

        if (preConfigure) {
            registerImglyConfigGenerator(useKsp)
        }

        // Turns on the support library for vector drawables in defaultConfig, and does nothing
        // without an Android extension.
        @Suppress("DEPRECATION")
        android?.defaultConfig?.vectorDrawables?.useSupportLibrary = true
    }

    /**
     * Searches the main source set's asset directories in order and returns the first file that
     * exists, or null; flavour source sets are not searched.
     */
    fun findAsset(path: String): File? {
        android?.sourceSets?.findByName("main")?.assets?.srcDirs?.forEach {
            val file = File(it, path)
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    /**
     * Returns custom license or default license of the given product.
     * If a file name is given, we try generating a custom license.
     *
     * @param product Product
     * @param path path of the license file inside the assets folder
     */
    fun getLicense(product: Product, path: String?): License {
        // A null path, an empty path or a file not found under the assets gives the product's
        // default License; only a found file is read, as UTF-8 text by readText's default, and
        // parsed.
        return if (path.isNullOrEmpty()) {
            License(product)
        } else {
            val license = findAsset(path)?.readText()
                ?.let { License(it, false) }
            license ?: License(product)
        }
    }

    protected fun addAnnotationProcessor(flavour: String, dep: Any, isKsp: Boolean) {
        // kapt and KSP name a flavour's configuration after the source set: kaptPaid, kspPaid.
        projectRef.dependencies.add(
            (if (isKsp) "ksp" else "kapt") + flavour.capitalizeIt(),
            dep
        )
    }

    /**
     * skipPluginCheck makes this false for every name.
     */
    internal fun missingPlugin(name: String) = !skipPluginCheck && !projectRef.hasPlugin(name)

    /**
     * Reads buildVersion from the version.properties resource in Version's package. A missing
     * resource yields null, which convertToVersionNumber treats as the latest supported version,
     * and a read error falls back to Version.ANDROID_GRADLE_PLUGIN_VERSION. Example: "7.4.2" gives
     * 7004002, at least 7000000, so the result is true; "4.2.1" gives 4002001, so false; an
     * unparsable version gives false.
     */
    fun isMinAgp7(): Boolean {
        val version: String? = try {
            Properties().apply {
                Version::class.java.getResourceAsStream("version.properties")?.let { streamRaw ->
                    BufferedInputStream(streamRaw).use { load(it) }
                }
            }.getProperty("buildVersion")
        } catch (ignored: Exception) {
            Version.ANDROID_GRADLE_PLUGIN_VERSION
        }

        return try {
            convertToVersionNumber(version) >= convertToVersionNumber("7.0.0")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Matches by class name: Class.toString() yields "class " plus the full name, so a plugin
     * counts when its class name starts with the given id, such as any class under
     * com.google.devtools.ksp for KSP_PLUGIN.
     */
    private fun Project.hasPlugin(name: String): Boolean {
        return plugins.any { it::class.java.toString().startsWith("class $name") }
    }

    companion object {
        const val KSP_PLUGIN = "com.google.devtools.ksp"
        const val KAPT_PLUGIN = "org.jetbrains.kotlin.kapt"
        const val KOTLIN_PLUGIN = "org.jetbrains.kotlin.android"

        /**
         * Builds the configuration name: "" keeps type as it is, and any other flavour is followed
         * by type passed through capitalizeIt.
         */
        protected fun buildDependencyType(type: String, flavour: String) = when (flavour) {
            "" -> type
            else -> "$flavour${type.capitalizeIt()}"
        }

        var SEARCH_DEPENDENCY_TYPES = arrayOf("Api", "Compile", "Implementation")

        /**
         * Test if version is in the range of given versions. ( Version must be in a string format in this plugin )
         *
         * @param version version to test
         * @param startVersion first version of the range
         * @param endVersion last version of the range
         * @return true if version is in between
         */
        @JvmStatic
        fun checkIsInVersionRange(version: String?, startVersion: String?, endVersion: String?): Boolean {
            // Both ends of the range are inclusive. Example: "9.2.1" checked against "9.0.0" and
            // "9.+" gives 9002001, which lies between 9000000 and 9999999, so the result is true.
            val checkVersion = convertToVersionNumber(version)
            return checkVersion >= convertToVersionNumber(startVersion) && checkVersion <= convertToVersionNumber(endVersion)
        }

        @JvmStatic
        fun convertToVersionNumber(version: String?): Int {
            var versionName = version ?: IMGLYConst.LATEST_SUPPORTED_VERSION
            if (version == "source") {
                versionName = IMGLYConst.LATEST_SUPPORTED_VERSION
            }
            // Versions are encoded as one Int: major * 1000000 + minor * 1000 + patch, after
            // dropping everything from the first "-". For example, "10.2.0-beta" becomes 10002000.
            // A missing or "+" segment takes its top value, so "10" gives 10999999. Null or
            // exactly "source" count as LATEST_SUPPORTED_VERSION. A non-numeric segment throws
            // NumberFormatException.
            val subVersion = versionName.substring(0, if (versionName.indexOf("-") == -1) versionName.length else versionName.indexOf("-"))
            val semSegments: Array<out String> = subVersion.split("[.]".toRegex()).toTypedArray()
            val major: Int = (if (semSegments.isEmpty() || semSegments[0] == "+") 2146482649 else semSegments[0].toInt() * 1000000)
            val minor: Int = (if (semSegments.size <= 1 || semSegments[1] == "+") 999000 else semSegments[1].toInt() * 1000)
            val patch: Int = (if (semSegments.size <= 2 || semSegments[2] == "+") 999 else semSegments[2].toInt())
            return major + minor + patch
        }
    }
}
