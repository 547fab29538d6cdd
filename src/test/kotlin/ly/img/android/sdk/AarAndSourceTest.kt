/*
 * Checks the two non-Maven build modes. An aar- version makes imglyDownloadAAR fetch artifacts
 * from a local HTTP server into aarPath, and the app then declares them as file dependencies. A
 * source version declares the SDK's sibling projects instead. The server serves a repo folder,
 * records each requested path and breaks one download once, so the task must fail on the first run
 * and recover on the next.
 */
package ly.img.android.sdk

import buildrunner.runTasks
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AarAndSourceTest {

    @TempDir
    lateinit var dir: File

    /**
     * The version prefix picks the build mode; the artifact names below show that aar-10.8.0
     * fetches version 10.8.0.
     */
    private fun build(version: String, repoUrl: String = "") = """
        $APP_PLUGINS
        imglyConfig {
            version "$version"
            aarPath "aars/"
            useKspProcessor false
            pesdk { enabled true }
            modules { include "ui:text" }
        }
        tasks.withType(ly.img.android.sdk.IMGLYDownloadAARTask).configureEach { baseRepoUrl = "$repoUrl" }
    """

    @Test
    fun `imglyDownloadAAR fetches what the AAR build adds from aarPath, skipping files already there but not broken ones`() {
        // Repository path to the file name in aarPath under which the AAR build reads it.
        val artifacts = mapOf(
            "ly/img/android/sdk/build-annotations/10.8.0/build-annotations-10.8.0.jar" to "ly.img.android.sdk.build-annotations-10.8.0.jar",
            "ly/img/android/sdk/core/10.8.0/core-10.8.0.aar" to "ly.img.android.sdk.core-10.8.0.aar",
            "ly/img/android/sdk/operation/photo-core/10.8.0/photo-core-10.8.0.aar" to "ly.img.android.sdk.operation.photo-core-10.8.0.aar",
            "ly/img/android/sdk/ui/mobile_ui/text/10.8.0/text-10.8.0.aar" to "ly.img.android.sdk.ui.mobile_ui.text-10.8.0.aar",
            "ly/img/android/sdk/build-processor/10.8.0/build-processor-10.8.0.jar" to "ly.img.android.sdk.build-processor-10.8.0.jar",
            "ly/img/android/sdk/build-ksp-plugin/10.8.0/build-ksp-plugin-10.8.0.jar" to "ly.img.android.sdk.build-ksp-plugin-10.8.0.jar",
            "ly/img/android/authorization/9.0.0.0/authorization-9.0.0.0.aar" to "authorization.aar",
        )
        val repo = dir.resolve("repo")
        // Each file holds its own repository path, so the final readText checks show which
        // artifact ended up under which name.
        artifacts.keys.forEach { repo.resolve(it).apply { parentFile.mkdirs() }.writeText(it) }
        val requested = mutableListOf<String>()
        // Because this is a set, remove returns true only on the first request for core, so the
        // retry gets the whole file.
        val cutOff = mutableSetOf("ly/img/android/sdk/core/10.8.0/core-10.8.0.aar")
        // Port 0 lets the system pick a free port, which is read back from server.address when the
        // build script is written.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val file = repo.resolve(exchange.requestURI.path.removePrefix("/"))
            requested += exchange.requestURI.path.removePrefix("/")
            if (cutOff.remove(file.relativeTo(repo).path)) {
                // The connection breaks after the first half of the chunked body.
                exchange.sendResponseHeaders(200, 0)
                // Length 0 gives a chunked body; after ten bytes the throw ends the exchange
                // before the closing chunk.
                exchange.responseBody.apply { write(file.readBytes(), 0, 10); flush() }
                throw IOException("connection lost")
            }
            // Missing files answer 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) file.length() else -1)
            if (file.isFile) exchange.responseBody.use { it.write(file.readBytes()) }
            exchange.close()
        }
        server.start()
        val app = dir.resolve("app")
        // A file already in aarPath, holding the text kept, must be neither requested nor
        // overwritten.
        app.resolve("aars/authorization.aar").apply { parentFile.mkdirs() }.writeText("kept")
        try {
            val project = evaluateApp(app, build("aar-10.8.0", "http://127.0.0.1:${server.address.port}"))
            // The first run fails on the cut core download.
            assertThrows<Exception> { runTasks(project, listOf("imglyDownloadAAR")) }
            runTasks(project, listOf("imglyDownloadAAR"))

            // The requests are compared as a set because both runs request files; every artifact
            // except the kept one is fetched, build-ksp-plugin included.
            assertEquals(artifacts.keys - "ly/img/android/authorization/9.0.0.0/authorization-9.0.0.0.aar", requested.toSet())
            artifacts.forEach { (path, name) -> assertEquals(if (name == "authorization.aar") "kept" else path, app.resolve("aars/$name").readText()) }
            // Only these five go to implementation, with authorization first; the processor and
            // KSP jars are downloaded but not declared there.
            assertEquals(
                listOf("authorization.aar", "build-annotations-10.8.0.jar", "core-10.8.0.aar", "operation.photo-core-10.8.0.aar", "ui.mobile_ui.text-10.8.0.aar")
                    .map { "files(aars/${if (it == "authorization.aar") it else "ly.img.android.sdk.$it"})" },
                project.declared("implementation")
            )
            // kapt gets only the processor jar because useKspProcessor is false.
            assertEquals(listOf("files(aars/ly.img.android.sdk.build-processor-10.8.0.jar)"), project.declared("kapt"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `source builds depend on the SDK's source projects and processor project`() {
        // Builds a root with child projects named like the SDK's source projects; the app joins it
        // as one more child.
        val root = ProjectBuilder.builder().withProjectDir(dir).build()
        listOf("annotations", "pesdk-backend-core", "pesdk-backend-photo-core", "pesdk-mobile_ui-text", "processor").forEach {
            ProjectBuilder.builder().withName(it).withParent(root).build()
        }
        val project = evaluateApp(dir.resolve("app"), build("source"), parent = root)

        assertEquals(
            listOf(":annotations", ":pesdk-backend-core", ":pesdk-backend-photo-core", ":pesdk-mobile_ui-text").map { "project($it)" },
            project.declared("implementation")
        )
        assertEquals(listOf("project(:processor)"), project.declared("kapt"))
    }
}
