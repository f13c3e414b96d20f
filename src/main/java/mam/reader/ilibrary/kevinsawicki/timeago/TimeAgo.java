package mam.reader.ilibrary.kevinsawicki.timeago;

/**
 * Relative time texts ("5 minutes ago"). The app only creates it; the intervals it shows come from
 * ZalvivioApp.getInterval.
 */
public class TimeAgo {
}
