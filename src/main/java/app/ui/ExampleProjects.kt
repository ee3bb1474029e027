package app.ui

import app.descriptor.Project
import app.descriptor.saveProject
import app.license.UserdataStore
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** The example projects that ship with the program, unpacked next to the user's data on first use. */
object ExampleProjects {
    private val examples = mapOf("Greeter" to listOf("greeter.proto", "greeter_types.proto"))
    val names: List<String> get() = examples.keys.toList()

    fun folder(): Path = UserdataStore.defaultFile().toAbsolutePath().parent.resolve("examples")

    fun isExample(file: Path): Boolean = file.toAbsolutePath().normalize().startsWith(folder().toAbsolutePath().normalize())

    /** The example's project file, written with its .proto files when missing; null when that fails. */
    fun projectFile(name: String): Path? {
        val files = examples[name] ?: return null
        val dir = folder().resolve(name.lowercase())
        val file = dir.resolve(ProjectCatalog.projectFileName(name))
        if (Files.exists(file)) return file
        return try {
            Files.createDirectories(dir)
            for (proto in files) {
                Files.write(dir.resolve(proto), IconLoader.readResource("examples/${name.lowercase()}/$proto"))
            }
            val project = Project(file, "$name Example")
            project.settings().includeList().set(listOf(files.first()))
            saveProject(project, true)
            file
        } catch (e: IOException) {
            null
        }
    }
}
