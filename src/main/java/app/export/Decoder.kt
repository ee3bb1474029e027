/*
 * Decodes raw protobuf wire records into a tree of typed nodes, following a message descriptor,
 * and also builds default trees when there is no data. Bytes are split by WireReader into
 * RawElement lists. decodeAllFields then walks the descriptor's members in declaration order and
 * sends each one to oneof, map, packed, repeated or single-value decoding, and appends records
 * with undeclared numbers as raw nodes. Records that don't fit the declared type are kept as
 * UnknownNode values that hold the raw records. When a ParseBudget is passed, it is charged at
 * nearly every decoding step, so tree size counts against the configured parse limit.
 */
package app.export

import app.grpc.RequestMessage
import app.license.AppContext
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.WireFormat
import java.nio.ByteBuffer
import java.nio.charset.MalformedInputException
import java.nio.charset.StandardCharsets

fun decodeFile(descriptor: ProtoType, data: ByteArray, fileType: ParseMode): TreeNode {
    // A fresh budget is made for each call from the settings' parse limit, which is converted to
    // Int.
    val budget = ParseBudget(AppContext.instance.settings().parseLimit().value().toInt())

    // SINGLE decodes the whole buffer as one message. STREAM splits it into frames, and each frame
    // becomes its own RootMessage under one SpecialNode. The root is charged once, and each frame
    // is charged once more before its fields are decoded.
    return when (fileType) {
        ParseMode.SINGLE -> {
            budget.consume()

            val fields = WireReader(data).readFields()
            val nodes = decodeAllFields(descriptor, fields, budget)

            RootMessage(descriptor, nodes)
        }

        ParseMode.STREAM -> {
            budget.consume()

            val frames = WireReader(data).readFrames()
            val children = frames.map {
                budget.consume()

                val nodes = decodeAllFields(descriptor, it.readFields(), budget)
                RootMessage(descriptor, nodes)
            }

            SpecialNode(descriptor, children)
        }
    }
}

fun decodeMethodData(method: MethodDescriptor, data: ByteArray): MessageEntry {
    // No budget is passed here or in decodeMethodMessages, so request decoding is not bounded by
    // the parse limit.
    val result = decodeFields(method.inputType, data)
    return MessageEntry(method, 0, 0, result)
}

fun decodeMethodMessages(method: MethodDescriptor, messages: List<RequestMessage>): OneofNode {
    return OneofNode(method, messages.map {
        // Each request keeps its own repeat count and delay, and the list order is preserved.
        MessageEntry(method, it.repeatCount, it.delay, decodeFields(method.inputType, it.data.toByteArray()))
    })
}

fun decodeFields(descriptor: ProtoType, data: ByteArray): List<Node> {
    val fields = WireReader(data).readFields()
    return decodeAllFields(descriptor, fields)
}

// Default trees built without any input data
fun wrapFile(descriptor: ProtoType, fileType: ParseMode): TreeNode {
    return when (fileType) {
        // The STREAM default holds exactly one empty message, which gives it the same shape that
        // decodeFile produces for a stream.
        ParseMode.SINGLE -> wrapDescriptor(descriptor)

        ParseMode.STREAM -> {
            SpecialNode(descriptor, listOf(wrapDescriptor(descriptor)))
        }
    }
}

fun wrapMethodList(method: MethodDescriptor): OneofNode {
    return OneofNode(method, listOf(wrapMethod(method)))
}

fun wrapMethod(method: MethodDescriptor): MessageEntry {
    // With no records, every declared member gets its empty form through emptyValue, and no
    // unknown nodes are added.
    val fields = decodeAllFields(method.inputType)

    return MessageEntry(method,
        0,
        0,
        fields)
}

fun wrapDescriptor(descriptor: ProtoType): RootMessage {
    val fields = decodeAllFields(descriptor)
    return RootMessage(descriptor, fields)
}

fun wrapField(fd: FieldDescriptor): ProtoMessageNode {
    val fields = decodeAllFields(fd.messageType)
    return ProtoMessageNode(fd, fields)
}

private fun decodeAllFields(
    type: ProtoType,
    fields: List<RawElement> = emptyList(),
    budget: ParseBudget? = null,
): List<Node> {
    val result = mutableListOf<Node>()
    // The result holds one node per declared member, in declaration order, followed by any unknown
    // records.
    for (item in type.members) {
        val node = when (item) {
            is OneofDescriptor -> {
                decodeOneof(item, fields, budget)
            }

            is FieldDescriptor -> {
                // This keeps every record with this number in wire order, so repeated and
                // last-wins handling downstream see duplicates.
                val rawList = fields.filter { it.number() == item.number }

                when {
                    item.isMap -> {
                        decodeMap(item, rawList, budget)
                    }

                    // Packable fields are tested before the REPEATED label, so they accept both
                    // packed LengthItem records and separate scalar records.
                    item.isPackable -> {
                        decodeScalars(item, rawList, budget)
                    }

                    item.label == FieldPresence.REPEATED -> {
                        decodeRepeated(item, rawList, budget)
                    }

                    else -> {
                        decodeValue(item, rawList, budget)
                    }
                }
            }

            else -> {
                throw RuntimeException()
            }
        }

        result.add(node)
    }

    // add unknown fields
    val unknown = fields.filter { it.number() !in type.numbers }
    result.addAll(convertAll(unknown, budget))

    return result
}

/**
 * Every oneof member appears in the node; only the member selected by the loop gets a value, and
 * the rest become NullField. Example with members 5 and 6: records 5,6,5 end with latest 5 and one
 * tracked record, while records 5,6,5,5 track two. If no member is seen, latest stays -1 and every
 * member is null.
 */
private fun decodeOneof(item: OneofDescriptor, fields: List<RawElement>, budget: ParseBudget?): RepeatedNode {
    budget?.consume()

    val nums = item.fields.map { it.number }.toSet()
    val tracking = mutableListOf<RawElement>()

    // only the records of the last member seen are kept
    var latest = -1
    for (value in fields) {
        // A record repeating the current member is appended even if non-member records lie between
        // them.
        if (value.number() == latest) {
            tracking.add(value)
            continue
        }

        if (value.number() in nums) {
            tracking.clear()
            tracking.add(value)
            latest = value.number()
        }
    }

    val members = item.fields.map {
        if (it.number == latest) {
            decodeValue(it, tracking, budget)
        } else {
            budget?.consume()
            NullField(it)
        }
    }
    return RepeatedNode(item, members)
}

/**
 * The first pass checks every unpacked record against the field's wire type, and a single mismatch
 * turns the whole field into an UnknownNode. The second pass expands packed payloads in place.
 * Example: varint 1, then packed [2,3], then varint 4 gives [1,2,3,4].
 */
private fun decodeScalars(item: FieldDescriptor, fields: List<RawElement>, budget: ParseBudget?): RootNode {
    budget?.consume()

    for (value in fields) {
        if (value is LengthItem) {
            continue
        }

        if (value.wireType() != item.fieldType.wireType) {
            return UnknownNode(item, InvalidKind.INVALID_WIRE_TYPE, convertAll(fields, budget))
        }
    }

    val result = mutableListOf<ItemNode>()
    for (value in fields) {
        when (value) {
            is LengthItem -> {
                val values = try {
                    when (item.fieldType.wireType) {
                        WireFormat.WIRETYPE_VARINT -> {
                            value.payload.packedVarints.map { varintValue(item, it) }
                        }

                        WireFormat.WIRETYPE_FIXED64 -> {
                            value.payload.packedFixed64.map { fixed64Value(item, it) }
                        }

                        WireFormat.WIRETYPE_FIXED32 -> {
                            value.payload.packedFixed32.map { fixed32Value(item, it) }
                        }

                        else -> {
                            throw RuntimeException()
                        }
                    }
                } catch (_: InvalidProtocolBufferException) {
                    // One malformed packed payload discards the values already decoded, and the
                    // entire field falls back to raw records.
                    return UnknownNode(item, InvalidKind.INVALID_PACKED, convertAll(fields, budget))
                }

                result.addAll(values)
            }

            is VarintItem -> {
                result.add(varintValue(item, value.value))
            }

            is Fixed32Item -> {
                result.add(fixed32Value(item, value.value))
            }

            is Fixed64Item -> {
                result.add(fixed64Value(item, value.value))
            }

            else -> {
                throw RuntimeException()
            }
        }
    }

    // The budget is charged per element after expansion, because one packed record can yield many
    // values.
    budget?.consume(result.size)
    return ListNode(item, result)
}

private fun decodeRepeated(item: FieldDescriptor, fields: List<RawElement>, budget: ParseBudget?): ListNode {
    budget?.consume()

    // Each record is decoded on its own, so separate occurrences of a message element are never
    // merged.
    return ListNode(item, fields.map { decodeValue(item, listOf(it), budget) })
}

/**
 * Each entry is a nested message with the key at number 1 and the value at number 2. Group records
 * are expected when delimited, and length-delimited records otherwise. A wrong record kind, an
 * unreadable payload or an unknown key makes the whole map an UnknownNode.
 */
private fun decodeMap(item: FieldDescriptor, fields: List<RawElement>, budget: ParseBudget?): RootNode {
    budget?.consume()

    val keyField = item.keyField
    val valueField = item.valueField
    val result = mutableMapOf<Any?, ItemNode>()

    for (entry in fields) {
        val list = try {
            if (item.isDelimited) {
                (entry as GroupItem).items
            } else {
                val message = entry as LengthItem
                message.payload.items
            }
        } catch (_: ClassCastException) {
            return UnknownNode(item, InvalidKind.INVALID_MAP, convertAll(fields, budget))
        } catch (_: InvalidProtocolBufferException) {
            return UnknownNode(item, InvalidKind.INVALID_MAP, convertAll(fields, budget))
        }

        val keys = list.filter { it.number() == 1 }
        val values = list.filter { it.number() == 2 }

        // The key is decoded without the budget. It is reduced to its raw value for use as a map
        // key, and an entry with no key record gets a null key.
        val key = decodeValue(keyField, keys)
        val realKey = when (key) {
            is IntegerNode -> key.value.raw
            is StringNode -> key.value.raw
            is BoolNode -> key.value.raw
            is NullField -> null
            is UnknownNode -> {
                return UnknownNode(item, InvalidKind.INVALID_MAP, convertAll(fields, budget))
            }

            else -> {
                throw RuntimeException()
            }
        }

        val value = decodeValue(valueField, values, budget)
        // A later entry with the same key replaces the earlier value.
        result[realKey] = value
    }

    // Keys and values are sorted separately with the same comparator, so the two lists stay
    // aligned. compareValues puts null before any key. Example: keys 3 then 1 give keys [1,3] and
    // values [v1,v3].
    val (keys, values) = result.toList()
        .sortedWith { a, b -> compareValues(a.first as Comparable<Any>?, b.first as Comparable<Any>?) }
        .mapTo(mutableListOf(), transform = Pair<Any?, Any>::first) to result.toList().sortedWith { a, b ->
        compareValues(
            a.first as Comparable<Any>?,
            b.first as Comparable<Any>?
        )
    }.mapTo(mutableListOf(), transform = Pair<Any?, Any>::second)

    val node = MessageNode(item)
    node.setEntries(keys, values)
    return node
}

/**
 * Empty input gives the field's empty value. Message fields concatenate the records of all
 * occurrences, which merges them into one message. Scalars, strings and bytes take only the last
 * record.
 */
private fun decodeValue(item: FieldDescriptor, fields: List<RawElement>, budget: ParseBudget? = null): ItemNode {
    budget?.consume()

    if (fields.isEmpty()) {
        return emptyValue(item)
    }

    return try {
        when {
            item.isDelimited -> {
                val list = fields.map { it as GroupItem }.flatMap { it.items }
                ProtoMessageNode(item, decodeAllFields(item.messageType, list, budget))
            }

            item.fieldType == FieldType.MESSAGE -> {
                val list = try {
                    fields.map { it as LengthItem }.flatMap { it.payload.items }
                } catch (_: InvalidProtocolBufferException) {
                    return UnknownNode(item, InvalidKind.INVALID_MESSAGE, convertAll(fields, budget))
                }

                ProtoMessageNode(item, decodeAllFields(item.messageType, list, budget))
            }

            item.fieldType == FieldType.STRING -> {
                val data = fields.map { it as LengthItem }.last().payload.bytes

                try {
                    // A fresh decoder reports malformed input by default, so invalid UTF-8 throws
                    // instead of being replaced; the original bytes are kept next to the text.
                    val string = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString()
                    StringNode(item, Utf8String(string, data))
                } catch (_: MalformedInputException) {
                    UnknownNode(item, InvalidKind.INVALID_UTF8, convertAll(fields, budget))
                }
            }

            else -> {
                when (item.fieldType.wireType) {
                    WireFormat.WIRETYPE_VARINT -> {
                        val value = fields.map { it as VarintItem }.last()
                        varintValue(item, value.value)
                    }

                    WireFormat.WIRETYPE_FIXED64 -> {
                        val value = fields.map { it as Fixed64Item }.last()
                        fixed64Value(item, value.value)
                    }

                    WireFormat.WIRETYPE_FIXED32 -> {
                        val value = fields.map { it as Fixed32Item }.last()
                        fixed32Value(item, value.value)
                    }

                    else -> {
                        // This branch handles the remaining length-delimited types, which keep the
                        // raw bytes of the last record.
                        BytesNode(
                            item,
                            fields.map { it as LengthItem }
                                .last().payload
                                .bytes
                        )
                    }
                }
            }
        }
    } catch (_: ClassCastException) {
        // A record of the wrong class for the field's type ends up here, and all of the field's
        // records are kept raw.
        UnknownNode(item, InvalidKind.INVALID_WIRE_TYPE, convertAll(fields, budget))
    }
}

/**
 * The result is a mutable list of raw nodes in input order.
 */
private fun convertAll(data: List<RawElement>, budget: ParseBudget?) = data.map { convert(it, budget) }.toMutableList()

/**
 * Each record keeps its field number. Groups are converted recursively, and every nested record
 * charges the budget. The when has no else branch, so these cases cover every RawElement.
 */
private fun convert(record: RawElement, budget: ParseBudget?): RawNode {
    budget?.consume()

    return when (record) {
        is VarintItem -> {
            VarintRawNode(record.number(), record.value)
        }

        is Fixed64Item -> {
            Fixed64RawNode(record.number(), record.value)
        }

        is Fixed32Item -> {
            Fixed32RawNode(record.number(), record.value)
        }

        is LengthItem -> {
            LengthRawNode(record.number(), record.payload.bytes)
        }

        is GroupItem -> {
            GroupRawNode(record.number(), convertAll(record.items, budget))
        }
    }
}
