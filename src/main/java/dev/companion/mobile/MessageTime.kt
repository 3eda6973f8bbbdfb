package dev.companion.mobile

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private fun instantOf(iso: String?): Instant? =
    iso?.takeIf(String::isNotBlank)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

/** "HH:mm" for today, "M月d日 HH:mm" otherwise, in the local zone; blank or invalid text gives "". */
fun formatTime(iso: String): String {
    val time = instantOf(iso)?.atZone(ZoneId.systemDefault()) ?: return ""
    val pattern = if (time.toLocalDate() == LocalDate.now(ZoneId.systemDefault())) "HH:mm" else "M月d日 HH:mm"
    return time.format(DateTimeFormatter.ofPattern(pattern))
}

/** A separator goes above the first message and above one sent 5 minutes or more after the last. */
fun showTimeSeparator(previous: String?, current: String): Boolean {
    val now = instantOf(current) ?: return false
    val before = instantOf(previous) ?: return true
    return Duration.between(before, now).abs() >= Duration.ofMinutes(5)
}
