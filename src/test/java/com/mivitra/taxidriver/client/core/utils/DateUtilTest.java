/*
 * Checks DateUtil's conversions under a fixed US locale and the Los Angeles time zone, so shown
 * times and parsed local times come out the same on any machine. setUp saves the default locale
 * and zone before replacing them, and tearDown puts them back for later tests in the same JVM. One
 * test follows a UTC server timestamp with milliseconds through parsing and each formatter. The
 * other covers the fallback texts that parseDate accepts.
 */
package com.mivitra.taxidriver.client.core.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DateUtilTest {

    /**
     * UTC timestamp with milliseconds, which formatDatePickUpTime must give back character for
     * character.
     */
    private static final String SERVER_TIME = "2015-06-01T08:30:15.123Z";
    private Locale locale;
    private TimeZone zone;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void serverTimesKeepTheirMilliseconds() {
        long ms = Instant.parse(SERVER_TIME).toEpochMilli();
        assertEquals(ms, DateUtil.parseDate(SERVER_TIME).getTime());
        assertEquals(SERVER_TIME, DateUtil.formatDatePickUpTime(new Date(ms)));
        // The report rows show it in the device's time zone, as the closed-receipts list does.
        assertEquals("06/01/2015 01:30 AM", DateUtil.formatDateReport(SERVER_TIME));
        assertEquals("01:30 AM", DateUtil.formatDateGetTime(SERVER_TIME));
    }

    @Test
    public void otherTextsFallBackToTheirPatternsOrToNow() {
        // Text with a space and no zone is read as UTC, while the slash form below is read in the
        // default zone.
        assertEquals(Instant.parse("2015-06-01T08:30:15Z").toEpochMilli(),
                DateUtil.parseDate("2015-06-01 08:30:15").getTime());
        long local = LocalDateTime.of(2015, 6, 1, 8, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(local, DateUtil.parseDate("2015/06/01 08:30").getTime());
        // The report screen's labels become the range it sends.
        assertEquals("2015-06-01 08:30:00", DateUtil.parseDateReport("2015/06/01 08:30"));
        long now = System.currentTimeMillis();
        // Any other text, such as Now, yields the current time, and five seconds leaves room for
        // the run.
        assertTrue(Math.abs(DateUtil.parseDate("Now").getTime() - now) < 5000);
    }
}
