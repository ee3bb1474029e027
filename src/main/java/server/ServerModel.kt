/*
 * Stores one server's editable settings as observable properties and derives its labels from them.
 * defaultName tracks host and port, and displayName tracks name and falls back to defaultName.
 * Each displayName change calls titleChanged, so getTitle and getKey follow it. Every change to
 * name, host, port or encryption is reported to the project. copy and toConfig take snapshots of
 * the current values.
 */
package server

import app.grpc.EncryptionMode
import app.grpc.Server
import framework.Dispatcher
import framework.Property
import framework.PropertyScope
import framework.updateVariable
import app.ui.Icons
import app.descriptor.BaseModel
import app.descriptor.Project

class ServerModel(private val project: Project) : BaseModel() {

    val name = Property("")
    val host = Property("")
    val port = Property(0)
    val encryption = Property(EncryptionMode.NO)

    /**
     * An empty host gives "Server". Host "db" with port 0 gives "db". Host "db" with port 50051
     * gives "db:50051".
     */
    val defaultName: PropertyScope<String> = updateVariable(Dispatcher.Default) {
        val host = track(host)
        val port = track(port)
        when {
            host.isEmpty() -> "Server"
            port == 0 -> host
            else -> "$host:$port"
        }
    }

    val displayName: PropertyScope<String> = updateVariable(Dispatcher.Default) {
        val name = track(name)
        when (name.isEmpty()) {
            true -> track(defaultName)
            false -> name
        }
    }

    override fun getTitle() = displayName.get()

    override fun getKey() = "server-" + getTitle()

    override fun getIcon() = Icons.server()

    private val services = Property<Result<List<String>>?>(null)

    init {
        displayName.changed().listen { onDisplayNameChanged(it) }
        name.changed().onChange(project::reportChange)
        host.changed().onChange(project::reportChange)
        port.changed().onChange(project::reportChange)
        encryption.changed().onChange(project::reportChange)
    }

    fun copy(): ServerModel {
        val copy = ServerModel(project)
        copy.name.set(name.get())
        copy.host.set(host.get())
        copy.port.set(port.get())
        copy.encryption.set(encryption.get())
        return copy
    }

    fun toConfig() = Server(name.get(), host.get(), port.get(), encryption.get())

    private fun onDisplayNameChanged(value: String) {
        titleChanged()
    }
}
