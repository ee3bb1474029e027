/*
 * Edits one ServerModel and runs gRPC actions for it. The name, host and encryption widgets are
 * built over the model's properties, while the port field writes back only text that forms a valid
 * port. List Services and Download Descriptor run the client call on the IO dispatcher inside a
 * coroutine launched for this widget. The result either fills the service list or shows the error
 * in a stacked text view, and the connection status is refreshed afterwards. Status is also
 * refreshed at construction, on each show and after Disconnect.
 */
package server

import app.grpc.EncryptionMode
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import framework.launchCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import framework.ActionButton
import framework.onSignal
import framework.onSignal1
import framework.onSignal2
import io.qt.gui.QShowEvent
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QLineEdit
import io.qt.widgets.QListView
import io.qt.widgets.QPushButton
import io.qt.widgets.QStackedLayout
import io.qt.widgets.QTextEdit
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import app.ui.Icons
import widgets.EnumRadioButton
import widgets.FormLayoutBuilder
import widgets.IconLabel
import widgets.TextField
import app.descriptor.DescriptorSplitter

class ServerFormWidget(private val content: DescriptorSplitter, private val server: ServerModel) : QWidget() {
    /**
     * These lateinit fields are assigned inside the form-building block in init. That happens
     * before updateStatus at the end of init reads status and statusPixmap; reading them any
     * earlier would throw.
     */
    private lateinit var serviceModel: ServiceListModel
    private lateinit var stack: QStackedLayout
    private lateinit var errorView: QTextEdit
    private lateinit var status: IconLabel
    private lateinit var statusPixmap: QLabel
    private val nameField = TextField(server.name)

    init {
        // Keeps the name field's placeholder equal to the model's derived default name, which is
        // what the server displays as while its name is empty.
        server.defaultName.changed().observe { updatePlaceholder(it) }

        // Starts from the model's current port, so a port of 0 appears as the text 0.
        val portField = QLineEdit(server.port.get().toString())
        portField.textEdited.onSignal1 { applyPort(it) }

        val layout = QVBoxLayout(this)
        layout.addLayout(QHBoxLayout().apply {
            val newServerButton = QPushButton(Icons.server(), "New Server")
            newServerButton.clicked.onSignal { createServer(content, this@ServerFormWidget) }

            val deleteServerButton = QPushButton(Icons.delete(), "Delete")
            deleteServerButton.clicked.onSignal { deleteServer(content) }

            addStretch()
            addWidget(newServerButton)
            addWidget(ActionButton(content.duplicateAction(), Icons.duplicate(), "Duplicate"))
            addWidget(deleteServerButton)
        }, 0)
        layout.addSpacing(15)

        layout.addLayout(FormLayoutBuilder().apply {
            label("Name")
            field(nameField)

            val hostField = TextField(server.host)
            label("Host")
            field(hostField)

            label("Port")
            field(portField)

            val noEncryptionField = EnumRadioButton<EncryptionMode>(server.encryption, EncryptionMode.NO, "No encryption")
            val tlsField = EnumRadioButton<EncryptionMode>(server.encryption, EncryptionMode.TLS, "Use TLS")
            label("Encryption")
            field(noEncryptionField)
            field(tlsField)

            spacing(15)

            val disconnectButton = QPushButton(Icons.disconnect(), "Disconnect")
            val statusIcon = QLabel()
            val statusLabel = IconLabel()
            this@ServerFormWidget.status = statusLabel
            this@ServerFormWidget.statusPixmap = statusIcon
            disconnectButton.clicked.onSignal { disconnectServer() }
            label("Connection")
            fieldLayout(QHBoxLayout().apply {
                addWidget(disconnectButton)
                addSpacing(15)
                addWidget(statusLabel)
                addWidget(statusIcon, 1)
            })

            val serviceList = QListView()
            val model = ServiceListModel()
            this@ServerFormWidget.serviceModel = model
            val downloadButton = QPushButton(Icons.download(), "Download Descriptor")
            downloadButton.clicked.onSignal { downloadDescriptor(serviceList) }

            serviceList.setModel(model)
            // Download is enabled only while a service is selected. It is re-checked on selection
            // changes and after a model reset, and once now for the initial state.
            serviceList.selectionModel()!!.selectionChanged.onSignal2 { _, _ -> updateButtonEnabled(downloadButton, serviceList) }
            model.modelReset.onSignal { updateButtonEnabled(downloadButton, serviceList) }
            updateButtonEnabled(downloadButton, serviceList)
            label("Services")
            fieldLayout(QHBoxLayout().apply {
                val listButton = QPushButton(Icons.list(), "List Services")
                listButton.clicked.onSignal { listServices() }

                addWidget(listButton)
                addWidget(downloadButton)
                addStretch()
            })

            val errorView = QTextEdit()
            this@ServerFormWidget.errorView = errorView
            errorView.isReadOnly = true
            // Index 0 is the service list and index 1 the error view. listServices switches to 0
            // on success, and showError switches to 1.
            fieldLayout(QStackedLayout().apply {
                addWidget(serviceList)
                addWidget(errorView)
                this@ServerFormWidget.stack = this
            })

            finish()
        }.build(), 0)
        updateStatus()
    }

    /**
     * Refreshes the status each time the form is shown, so it reflects the client's state at that
     * moment.
     */
    override fun showEvent(event: QShowEvent?) {
        super.showEvent(event)
        updateStatus()
    }

    fun focusNameField() = nameField.setFocus()

    private fun updatePlaceholder(placeholder: String) = nameField.setPlaceholderText(placeholder)

    /**
     * Empty text sets port 0. "8080" sets 8080. Text such as "70000" or "abc" reaches the catch,
     * and the return leaves applyPort without calling set, so the model keeps its previous port
     * while the field keeps the typed text.
     */
    private fun applyPort(text: String?) {
        server.port.set(
            try {
                // An empty field means no port; anything else must be a valid port number
                if (text!!.isEmpty()) {
                    0
                } else {
                    val port = text.toInt()
                    if (port < 1 || port > 65535) {
                        throw NumberFormatException()
                    }
                    port
                }
            } catch (e: NumberFormatException) {
                return
            })
    }

    private fun createServer(content: DescriptorSplitter, widget: ServerFormWidget) {
        // Inserts the new server right after this one: a server at index 2 leads to addServer(3).
        content.addServer(widget.server.index() + 1)
    }

    private fun deleteServer(content: DescriptorSplitter) = content.confirmDeleteServer()

    private fun listServices() {
        // The config is captured on the calling thread before switching to IO, so the background
        // call uses the settings as they were at the click.
        val config = server.toConfig()
        launchCoroutine(this) {
            // runCatching turns any thrown error into a failed Result, which is shown in the error
            // view instead of escaping the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { GrpcClient.of(config).listServices() } }
            result.onSuccess {
                serviceModel.setNames(it)
                stack.setCurrentIndex(0)
            }.onFailure { showError(it) }
            updateStatus()
        }
    }

    private fun downloadDescriptor(view: QListView) {
        // Reads the first selected index. The button is enabled only while there is a selection,
        // so this index exists when the button is clicked.
        val serviceName = view.selectionModel()!!.selectedIndexes[0].data() as String
        val config = server.toConfig()
        launchCoroutine(this) {
            val result = withContext(Dispatchers.IO) {
                // Returns both the raw bytes and the parsed FileDescriptorSet. A parse error is
                // caught by runCatching and shown like a network error.
                runCatching { GrpcClient.of(config).downloadDescriptor(serviceName).let { it to FileDescriptorSet.parseFrom(it) } }
            }
            result.onSuccess { (bytes, parsed) -> content.loadFileDescriptor(bytes, parsed) }.onFailure { showError(it) }
            updateStatus()
        }
    }

    private fun showError(e: Throwable) {
        // Falls back to toString when the throwable has no message.
        errorView.setPlainText(e.message ?: e.toString())
        stack.setCurrentIndex(1)
    }

    private fun disconnectServer() {
        GrpcClient.disconnect(server.toConfig())
        updateStatus()
    }

    private fun updateStatus() {
        // A config with no matching client counts as Idle. Only Disconnected shows the error icon,
        // along with its reason in the text.
        val state = GrpcClient.find(server.toConfig())?.state() ?: ConnectionState.Idle
        statusPixmap.setPixmap((if (state is ConnectionState.Disconnected) Icons.error else Icons.server()).pixmap(16))
        status.setText(
            when (state) {
                ConnectionState.Idle -> "Idle"
                is ConnectionState.Connecting -> "Connecting"
                is ConnectionState.Connected -> "Connected"
                is ConnectionState.Disconnected -> "Disconnected: " + state.reason
            }
        )
    }

    private fun updateButtonEnabled(button: QPushButton, view: QListView) {
        button.isEnabled = view.selectionModel()!!.hasSelection
    }
}
