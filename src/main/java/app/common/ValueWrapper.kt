package app.common

/** A field's value as exporters and writers read it. */
class ValueWrapper<T>(val value: T)
