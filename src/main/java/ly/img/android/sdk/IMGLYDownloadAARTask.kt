package ly.img.android.sdk

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

open class IMGLYDownloadAARTask : DefaultTask() {

    @Input
    var artifacts: List<String> = listOf()

    @Input
    var aarPath: String = "libs/"

    @Input
    var baseRepoUrl = "https://artifactory.vendor.example/artifactory/sdk"
    private val targetDir get() = project.projectDir.resolve(aarPath)

    @TaskAction
    fun downloadAARs() {
        targetDir.mkdirs()

        for (artifact in artifacts) {
            // Each artifact must be "group:artifact:version". Fewer than three parts throws on
            // destructuring, and extra parts are ignored.
            val (groupId, artifactId, fullVersion) = artifact.split(":")
            // A "source" version is mapped to the latest supported version so it can be used in the
            // download path.
            val version = if (fullVersion == "source") {
                IMGLYConst.LATEST_SUPPORTED_VERSION
            } else {
                fullVersion
            }
            val groupPath = groupId.replace('.', '/')
            // Artifacts listed in IMGLYConst.IS_JAR are fetched as jar files, all others as aar.
            val extension = if (IMGLYConst.IS_JAR.contains(artifactId)) "jar" else "aar"

            // For example, "a.b:core:1.0" becomes baseRepoUrl/a/b/core/1.0/core-1.0.aar.
            val artifactUrl = "$baseRepoUrl/$groupPath/$artifactId/$version/$artifactId-$version.$extension"
            // authorization gets a fixed file name without a version, so a file already present is
            // kept when the version changes.
            val targetFile = if (artifactId == "authorization") {
                File(targetDir, "authorization.aar")
            } else {
                File(targetDir, "$groupId.$artifactId-$version.$extension")
            }

            // An existing file is skipped without comparing its contents. This is the only cache
            // check.
            if (!targetFile.exists()) {
                project.logger.lifecycle("Downloading $artifactId...")
                download(artifactUrl, targetFile)
            }
        }
    }

    fun download(artifactUrl: String, targetFile: File) {
        // use closes both streams, even when the copy throws. The file gets its name only when
        // complete, so a broken download leaves no file that a later run would skip.
        val partFile = File("${targetFile.path}.part")
        URL(artifactUrl).openStream().use { input ->
            FileOutputStream(partFile).use { output ->
                input.copyTo(output)
            }
        }
        Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
