/*
 * Turns server times (epoch milliseconds) into the day, clock time and date text that the inbox and
 * the chat thread show, in the zone it is given.
 */
package ru.cyteria.sitechat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Метки времени сообщений в заданном часовом поясе. */
final class ChatTimestamps {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm"), DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** One moment as shown: its local day, "HH:mm" and the day as text. */
    static final class Stamp {
        final LocalDate day;
        final String time, date;
        Stamp(ZonedDateTime at) { day = at.toLocalDate(); time = TIME.format(at); date = DATE.format(at); }
        /** True when this moment falls on a later day than the one given, or no day is given. */
        boolean startsDayAfter(LocalDate previous) { return previous == null || day.isAfter(previous); }
    }

    private final ZoneId zone;

    ChatTimestamps(ZoneId zone) { this.zone = zone; }

    /** null for 0 or less, which the server sends for a missing time. */
    Stamp at(long millis) { return millis <= 0 ? null : new Stamp(Instant.ofEpochMilli(millis).atZone(zone)); }
}
