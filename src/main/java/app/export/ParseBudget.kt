package app.export

import com.google.protobuf.InvalidProtocolBufferException

/** Counts the nodes made while decoding and stops once more than [limit] are needed. */
class ParseBudget(private val limit: Int) {
    private var used = 0L

    fun consume(count: Int = 1) {
        // The counter is a Long and cannot overflow before the check. Exactly limit nodes are
        // allowed.
        used += count
        if (used > limit) throw NodeLimitException(limit)
    }
}

class NodeLimitException(limit: Int) : InvalidProtocolBufferException(
    "The data needs more than %,d nodes. The node limit can be raised in Preferences → General.".format(limit)
)
