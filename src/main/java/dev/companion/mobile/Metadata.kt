package dev.companion.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A key-value row, e.g. the sync cursor.
 */
@Entity(tableName = "metadata")
data class Metadata(@PrimaryKey val key: String, val value: String)
