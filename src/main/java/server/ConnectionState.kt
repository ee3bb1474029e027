/*
 * Closed set of connection states, so `when` over them can be exhaustive.
 */
package server

sealed class ConnectionState {
    object Idle : ConnectionState()
    class Connecting : ConnectionState()
    class Connected : ConnectionState()
    class Disconnected(val reason: String) : ConnectionState()
}
