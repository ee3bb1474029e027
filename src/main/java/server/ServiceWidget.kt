/*
 * Builds a page for calling the methods of one service. The method box lists every method of that
 * service, and the server box is refilled from the project's servers each time the page is shown.
 * One MessageEditor per request message holds the message as text. Each edit is parsed back into
 * the builder's request root and saved at once, so text that fails to parse only shows an error.
 * Sending reads the saved request and starts a call, whose responses and states pass through one
 * channel to a coroutine that appends them to the output pane and resets the buttons when the loop
 * ends.
 */
package server

import app.descriptor.DescriptorSplitter
import app.export.MethodDescriptor
import app.export.ProtoFormatter
import app.export.StateDisplay
import app.export.decodeFields
import app.grpc.RequestMessage
import app.ui.Icons
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.TextFormat
import editor.NodeRequestStream
import editor.NodeRootMessage
import editor.requestStreamOf
import editor.rootMessageOf
import framework.BaseNode
import framework.launchCoroutine
import framework.onSignal
import framework.onSignal1
import io.qt.gui.QShowEvent
import io.qt.gui.QTextCursor
import io.qt.widgets.QComboBox
import io.qt.widgets.QFormLayout
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QPlainTextEdit
import io.qt.widgets.QPushButton
import io.qt.widgets.QSpinBox
import io.qt.widgets.QSplitter
import io.qt.widgets.QTextEdit
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import io.qt.core.Qt
import kotlinx.coroutines.channels.Channel
import okio.ByteString.Companion.toByteString

/** Calls the methods of a service: pick the method and server, edit the request, send, see responses and state. */
class ServiceWidget(private val splitter: DescriptorSplitter, private val builder: RequestBuilder) : QWidget() {
    /**
     * Every method of the service that the builder's method belongs to. Its order fixes the item
     * indices in methodBox, so index i there is methods[i].
     */
    private val methods = builder.getMethod().getService().getMethods()
    private val methodBox = QComboBox()
    private val serverBox = QComboBox()
    private val sendButton = QPushButton(Icons.server(), "Send")
    private val cancelButton = QPushButton("Cancel")
    private val addButton = QPushButton("Add Message")
    private val editorLayout = QVBoxLayout()
    private val errorLabel = QLabel()
    private val output = QTextEdit()
    private val editors = mutableListOf<MessageEditor>()
    /**
     * The running call, or null when none is open; set in send and cleared by the coroutine once
     * its event loop ends.
     */
    private var call: GrpcClient.Call? = null

    init {
        methods.forEach { methodBox.addItem(it.getName()) }
        // The current index is set before the signal is connected on the next line, so this does
        // not call selectMethod.
        methodBox.setCurrentIndex(methods.indexOf(builder.getMethod()))
        methodBox.currentIndexChanged.onSignal1 { selectMethod(methods[it]) }
        sendButton.clicked.onSignal { send() }
        cancelButton.clicked.onSignal { call?.cancel() }
        // A call that is still open is cancelled when the page is destroyed.
        destroyed.onSignal { call?.cancel() }
        cancelButton.setEnabled(false)
        // A new message starts from empty bytes with no delay and no repeats; applyEdits then
        // writes it into the request at once, so the request keeps one message per editor.
        addButton.clicked.onSignal { addEditor(ByteArray(0), 0, 0); applyEdits() }
        output.setReadOnly(true)
        errorLabel.setWordWrap(true)

        val top = QFormLayout()
        top.addRow("Method", methodBox)
        top.addRow("Server", serverBox)
        val requestPane = QWidget()
        QVBoxLayout(requestPane).apply {
            addLayout(editorLayout)
            addWidget(errorLabel)
            addLayout(QHBoxLayout().apply {
                addWidget(addButton)
                addStretch()
                addWidget(sendButton)
                addWidget(cancelButton)
            })
        }
        val panes = QSplitter(Qt.Orientation.Vertical)
        panes.addWidget(requestPane)
        panes.addWidget(output)
        QVBoxLayout(this).apply {
            addLayout(top)
            addWidget(panes, 1)
        }
        // Editors are filled from the stored request only after the layouts exist, since addEditor
        // puts each one into editorLayout.
        loadEditors()
    }

    /**
     * The server list is rebuilt on every show from the project's current servers. The selection
     * is restored by position, not by server, so after a reorder the same index can point at
     * another server, and an index past the new end is dropped, leaving the combo box's own
     * choice.
     */
    override fun showEvent(event: QShowEvent?) {
        super.showEvent(event)
        val current = serverBox.currentIndex
        serverBox.clear()
        servers().forEach { serverBox.addItem(it.displayName.get()) }
        if (current in 0 until serverBox.count) serverBox.setCurrentIndex(current)
    }

    private fun servers(): List<ServerModel> = splitter.projectModel.serverRoot.servers

    private fun method(): MethodDescriptor = builder.getMethod()

    /**
     * Parses the project's descriptor bytes anew on every call; returns null when the project has
     * none, in which case editors start empty and edits are not applied.
     */
    private fun messageText(): MessageText? = splitter.project.descriptorBytes.get()?.let { MessageText(FileDescriptorSet.parseFrom(it)) }

    /** Shows [method]'s own page, with its own saved request; this page keeps its method. */
    private fun selectMethod(method: MethodDescriptor) {
        // The box is put back to this page's method with signals blocked, so resetting it does not
        // re-enter selectMethod; the splitter then shows the chosen method by its full name.
        methodBox.blockSignals(true)
        methodBox.setCurrentIndex(methods.indexOf(builder.getMethod()))
        methodBox.blockSignals(false)
        splitter.selectByName(method.getFullName())
    }

    /**
     * Replaces all editors with ones built from the first node of the request root. A stream node
     * gives one editor per child with its delay and repeat count, a single root message gives one
     * editor with zeros, and any other node gives none.
     */
    private fun loadEditors() {
        editors.forEach { it.dispose() }
        editors.clear()
        when (val node = builder.requestRoot().get()[0]) {
            is NodeRequestStream -> node.children().forEach { addEditor(it.encode(), it.delay(), it.repeatCount()) }
            is NodeRootMessage -> addEditor(node.encode(), 0, 0)
        }
        // Only client-streaming methods can hold more than one message, so Add Message is shown
        // for them alone.
        addButton.setVisible(method().isClientStreaming())
        errorLabel.clear()
    }

    private fun addEditor(data: ByteArray, delay: Int, repeatCount: Int) {
        // The stored bytes are shown as text of the method's input type; without a descriptor the
        // editor starts with empty text.
        val editor = MessageEditor(messageText()?.toText(method().getInputType().getFullName(), data) ?: "", delay, repeatCount)
        editor.text.textChanged.onSignal { applyEdits() }
        editor.delay.valueChanged.onSignal { applyEdits() }
        editor.repeat.valueChanged.onSignal { applyEdits() }
        // The editor is dropped from the list before applyEdits, so the rewritten request no
        // longer holds its message.
        editor.remove.clicked.onSignal {
            editors.remove(editor)
            editor.dispose()
            applyEdits()
        }
        // The delay, repeat and Remove row is shown only for client-streaming input.
        editor.setStream(method().isClientStreaming())
        editors += editor
        editorLayout.addWidget(editor)
    }

    /** Reads the editors' text into the request; a text that does not parse leaves the request as it is. */
    private fun applyEdits() {
        // Without a descriptor nothing can be parsed, so the request and the error label stay as
        // they are.
        val text = messageText() ?: return
        val type = method().getInputType().getFullName()
        // All editors are parsed before anything is written. A single bad text aborts the whole
        // update, so the request never mixes new and old messages.
        val messages = try {
            editors.map { RequestMessage(text.fromText(type, it.text.toPlainText()).toByteString(), it.delay.value(), it.repeat.value()) }
        } catch (e: TextFormat.ParseException) {
            errorLabel.setText(e.message)
            return
        }
        errorLabel.clear()
        // A client-streaming method stores all messages as a stream. Otherwise only the first
        // editor's bytes become the root message, and an empty editor list gives an empty message.
        builder.requestRoot().get()[0] = if (method().isClientStreaming()) method().requestStreamOf(messages)
        else method().rootMessageOf(messages.firstOrNull()?.data?.toByteArray() ?: ByteArray(0))
        // Each accepted edit is saved straight away under the method's full name.
        save()
    }

    private fun save() = splitter.project.saveRequest(method().getFullName(), builder.buildRequest())

    private fun send() {
        // With no server selected (index -1) or an index past the list, Send does nothing.
        val server = servers().getOrNull(serverBox.currentIndex) ?: return
        val method = method()
        val messages = builder.buildRequest().messages
        // The channel is unbounded, so trySend from the client callbacks never fails for lack of
        // room. Both callbacks feed this one channel, and the loop below tells responses from
        // states by type.
        val events = Channel<Any>(Channel.UNLIMITED)
        // The output is cleared first, so it holds only this attempt, including a rejected
        // configuration.
        output.clear()
        call = try {
            GrpcClient.of(server.toConfig()).call(method, messages, { events.trySend(it) }, { events.trySend(it) })
        } catch (e: IllegalArgumentException) {
            showState(ConnectionState.Disconnected(e.message ?: e.toString()))
            return
        }
        sendButton.setEnabled(false)
        cancelButton.setEnabled(true)
        // Responses are numbered from 1 in arrival order. Idle states are shown but the loop keeps
        // waiting, while any other state is shown and then ends the loop.
        launchCoroutine(this) {
            var count = 0
            for (event in events) {
                if (event is ByteArray) {
                    showResponse(method, ++count, event)
                } else if (event is ConnectionState) {
                    showState(event)
                    if (event != ConnectionState.Idle) break
                }
            }
            // Once the loop ends, the call is dropped and Send is enabled again.
            call = null
            sendButton.setEnabled(true)
            cancelButton.setEnabled(false)
        }
    }

    /**
     * A new cursor at the document end each time, so writes always append, apart from wherever the
     * view's own cursor is.
     */
    private fun endCursor() = QTextCursor(output.document()).apply { movePosition(QTextCursor.MoveOperation.End) }

    private fun showResponse(method: MethodDescriptor, number: Int, data: ByteArray) {
        val cursor = endCursor()
        cursor.insertText("Response $number\n")
        // Writes each decoded node as its first title, then ": value" only when the second title
        // is not empty, then its children two spaces deeper. For example, a top-level node "name"
        // with value "x" prints "  name: x", and its children print at four spaces.
        fun write(node: BaseNode, indent: String) {
            val value = node.titleAt(1)
            cursor.insertText(indent + node.titleAt(0) + (if (value.isEmpty()) "" else ": $value") + "\n")
            node.children.forEach { write(it, "$indent  ") }
        }
        decodeFields(method.getOutputType(), data).forEach { write(it, "  ") }
    }

    private fun showState(state: ConnectionState) {
        val cursor = endCursor()
        cursor.insertText("State: ")
        ProtoFormatter.writeValue(cursor, StateDisplay(state), null)
        // Only a Disconnected state adds its reason in parentheses after the formatted state.
        cursor.insertText(if (state is ConnectionState.Disconnected) " (${state.reason})\n" else "\n")
    }

    /**
     * One request message: its text plus, for streams, its delay in milliseconds and its repeat
     * count. The fields are public so the page can connect their signals and read their values.
     */
    private class MessageEditor(text: String, delay: Int, repeatCount: Int) : QWidget() {
        val text = QPlainTextEdit(text)
        val delay = QSpinBox()
        val repeat = QSpinBox()
        val remove = QPushButton(Icons.delete(), "Remove")
        private val streamRow = QWidget()

        init {
            // The range is set before the value, so a stored delay above QSpinBox's default
            // maximum of 99 is not clamped.
            this.delay.setRange(0, Int.MAX_VALUE)
            this.delay.setSuffix(" ms")
            this.delay.setValue(delay)
            repeat.setRange(0, Int.MAX_VALUE)
            repeat.setValue(repeatCount)
            QHBoxLayout(streamRow).apply {
                setContentsMargins(0, 0, 0, 0)
                addWidget(QLabel("Delay"))
                // The qualifier selects the spin box; a bare delay here would be the constructor's
                // Int parameter.
                addWidget(this@MessageEditor.delay)
                addWidget(QLabel("Repeat"))
                addWidget(repeat)
                addStretch()
                addWidget(remove)
            }
            QVBoxLayout(this).apply {
                setContentsMargins(0, 0, 0, 0)
                addWidget(streamRow)
                // Qualified for the same reason: a bare text here is the constructor's String
                // parameter.
                addWidget(this@MessageEditor.text)
            }
        }

        fun setStream(stream: Boolean) = streamRow.setVisible(stream)
    }
}
