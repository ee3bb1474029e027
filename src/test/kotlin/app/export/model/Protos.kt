/*
 * Lets tests compile proto sources: they are written into a fresh temp folder, protoc runs there,
 * and the resulting descriptor set is wrapped for lookup by name.
 */
package app.export.model

import app.export.DescriptorWrapper
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import java.nio.file.Files

fun compileProtos(vararg files: Pair<String, String>): FileDescriptorSet {
    val dir = Files.createTempDirectory("protos")
    files.forEach { (name, text) ->
        val path = dir.resolve(name)
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
    }
    val out = dir.resolve("set.pb")
    // The path comes from the app.protoc system property, or else a path relative to the test
    // run's working directory.
    val protoc = System.getProperty("app.protoc") ?: "target/protoc/protoc"
    val process = ProcessBuilder(
        listOf(protoc, "-I$dir", "--include_imports", "--include_source_info", "--descriptor_set_out=$out") +
            files.map { it.first }
    ).directory(dir.toFile()).redirectErrorStream(true).start()
    val output = process.inputStream.readAllBytes().decodeToString()
    // A non-zero exit fails with protoc's combined output as the message.
    check(process.waitFor() == 0) { output }
    return FileDescriptorSet.parseFrom(Files.readAllBytes(out))
}

fun wrap(vararg files: Pair<String, String>) = DescriptorWrapper(compileProtos(*files))

/**
 * Both lookups throw when the name is missing, so a wrong name fails the test at once.
 */
fun DescriptorWrapper.message(name: String) = findMessage(name)!!
fun DescriptorWrapper.field(type: String, name: String) = message(type).getFieldList().first { it.getName() == name }
