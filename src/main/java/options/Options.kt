package options

typealias ExportScope = app.proto.NodeScopeValue
typealias IndentStyle = app.proto.IndentStyle
