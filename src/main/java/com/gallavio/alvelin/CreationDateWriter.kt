/*
 * Writes a fixed timestamp into a record's creation_date field, and can also be passed as a plain
 * function value.
 */
package com.gallavio.alvelin

import com.gallavio.client.storage.Record

class CreationDateWriter(private val creationDate: Long): (Record) -> Unit{
    fun writeCreationDate(record: Record) {
        record.setLongField(
            record.getField("creation_date"),
            creationDate
        )
    }

    override fun invoke(p1: Record) {
        writeCreationDate(p1)
    }
}
