package util

/** Thrown by a writer when its output would exceed the allowed size. */
class OutputLimitException(message: String = "Output limit reached") : RuntimeException(message)
