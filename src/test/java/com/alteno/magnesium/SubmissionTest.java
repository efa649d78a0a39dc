/*
 * Exercises the Submission JSON model and its parts. A submission with every section filled must
 * equal the one parsed back from its own generated text, and a hand-written version-7 text must
 * land in today's parts. Stored enum texts and ids must read back as the same constants. Parsers
 * that meet a bad field keep what they read before it and leave the rest at defaults. The private
 * builders derive nested readings and results from a few base numbers, so that most fields differ.
 */
package com.alteno.magnesium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubmissionTest {

    /**
     * A short alias used where parsing leaves accuracy and altitude unset.
     */
    private static final double NaN = Double.NaN;

    /**
     * Each Integer[] is one point, added in the order given.
     */
    private static PointList points(Integer[]... points) {
        PointList list = new PointList();
        list.addAll(Arrays.asList(points));
        return list;
    }

    private static ImageStats stats(double base) {
        // Derives seven values from one base; base 1 gives 1, 10, 5, 5.5, 2.25, 3 and 8, so each
        // stats object differs from the others while the 2.25 stays fixed.
        return new ImageStats(base, base + 9, base + 4, base + 4.5, 2.25, base + 2, base + 7);
    }

    private static BackgroundReading reading() {
        // Builds the same reading every call, with stats built from bases 1 through 8.
        return new BackgroundReading("1500000000", 0.5, stats(1), stats(2), 3, 1000, 990, 4,
                stats(3), stats(4), stats(5), stats(6), stats(7), stats(8), 1000,
                new Histogram(0.0, 0.5, new int[] { 5, 9, 2 }), new Histogram(1.0, 0.25, new int[] { 1 }),
                new Moments(1000L, 12.5, 40.25, 150.0, 600.5),
                points(new Integer[] { 1, 2 }, new Integer[] { 30, 40 }));
    }

    private static Result result(ResultPresented presented, double mode) {
        // Passes mode together with half of it and double it; for example, 0.02 gives 0.02, 0.01
        // and 0.04.
        return new Result("2.1", reading(), presented, true, 1.1, 0.05, "2017-07-01", false, "mSv/hr",
                mode, mode / 2, mode * 2, 1.5, 3.0, AnnualUnit.WEEKS, 2.0, 4.0, 15.0, "std", true, 120,
                "2017-07-14T02:40:00+0000", 0.7, 0.2, new ExperimentalX("x0", null, "x2"));
    }

    @Test
    public void submissionWithEveryPartSurvivesGenerateAndParse() {
        Result result = result(ResultPresented.ALARM, 0.02);
        // One list serves all four vector readings.
        ArrayList<Double> xyz = new ArrayList<Double>(Arrays.asList(0.1, -9.8, 1.0));
        Sensors sensors = new Sensors("phone", 30.5, 31.0, 1013.0, 22.0, 40.0, 3.0, xyz, xyz, xyz, xyz,
                5.0, 123456L, -80.0, -55.0, "wifi", 0.8, result.getDoseRateSensor("GammaPix App"));
        Reference reference = new Reference("2.1", "std", reading(), "2017-07-14T02:00:00+0000", 15.0, 8,
                1.25, new DetectionParameters(3.0, 1.5, 200), 4.5, 2.5,
                points(new Integer[] { 7, 8 }), 1, 640, 480,
                new Preassessment("good", new DetectionParameters(2.5, 1.2, 100)));
        ArrayList<Result> rapidFire = new ArrayList<Result>(Arrays.asList(
                result(ResultPresented.CLEAR, 0.001), result(ResultPresented.UNCLEAR, 0.004)));

        // The degraded location uses NaN and Long.MIN_VALUE for its missing numbers, the same
        // values that parsing leaves for absent fields, so they survive the round trip.
        Submission submission = new Submission(
                new App("ci", new DateTime(2017, 6, 1, 12, 0, 0, 0), 127, "3.6.3", "sim", "9", "Android"),
                new Device("Acme", "A1", "dev-1", "-1"),
                result, sensors,
                new Failure(FailureMode.BATTERY, "battery low", "2.1"),
                new Location("40.1234", "-74.5678", 12.5, 30.0, 1500000000000L),
                new Location("40.12", "-74.57", NaN, NaN, Long.MIN_VALUE),
                new DateTime(2017, 7, 14, 2, 40, 0, 123), new DateTime(2017, 7, 14, 3, 0, 0, 0),
                reference,
                new ReadingControl(ReadingType.RAPID_FIRE, 90, true, 20),
                rapidFire, Submission.JSON_VERSION, 3, new ExperimentalE("e0", "e1", null));

        // After generate and parse, equals must still hold across every part, so a field dropped
        // or renamed in either direction fails here.
        assertEquals(submission, new Submission(submission.generate()));
    }

    @Test
    public void version7RecordParsesIntoTheSameParts() {
        // In this older layout the app version and platform sit inside device, the degraded
        // coordinates inside location, and the dose-rate and detection fields inside result.
        String json = "{\"version\":7,"
                + "\"device\":{\"manufacturer\":\"Acme\",\"model\":\"A1\",\"id\":\"dev-1\",\"cameraId\":\"0\","
                + "\"platform\":\"Android\",\"appVersion\":\"3.5.0\"},"
                + "\"location\":{\"latitude\":\"40.1234\",\"longitude\":\"-74.5678\",\"accuracy\":12.5,"
                + "\"altitude\":30,\"time\":1500000000000,\"latitudeDegraded\":\"40.12\",\"longitudeDegraded\":\"-74.57\"},"
                + "\"timeOfReading\":\"2017-07-14T02:40:00.000+0000\","
                + "\"readingControl\":{\"readingType\":\"THREE_STAGE\",\"singleStageSecs\":90,"
                + "\"longThirdStage\":false,\"rapidFireStages\":20},"
                + "\"result\":{\"libVersion\":\"2.1\",\"resultPresented\":\"Alarm\",\"radiationUnit\":\"mSv/hr\","
                + "\"radiationMode\":0.02,\"radiationMin\":0.01,\"radiationMax\":0.03,\"detectMode\":\"std\","
                + "\"alarmLevel\":3.0,\"marginalLevel\":1.5,\"minFrames\":200},"
                + "\"sensor\":{\"host\":\"phone\"},"
                + "\"failure\":{\"mode\":\"NO_NETWORK\",\"debugInfo\":\"offline\"}}";

        Submission s = new Submission(json);

        // The camera id is kept as the text "0".
        assertEquals(new Device("Acme", "A1", "dev-1", "0"), s.getDevice());
        assertEquals("3.5.0", s.getApp().getAppVersion());
        assertEquals(new Location("40.1234", "-74.5678", 12.5, 30.0, 1500000000000L), s.getLocation());
        assertEquals(new Location("40.12", "-74.57", NaN, NaN, Long.MIN_VALUE), s.getLocationDegraded());
        // The reading time parses to the same millisecond value as the location's time field.
        assertEquals(1500000000000L, s.getTimeOfReading().getMillis());
        assertEquals(new ReadingControl(ReadingType.THREE_STAGE, 90, false, 20), s.getReadingControl());
        // The result's unit, min, max and mode move into a dose-rate sensor named "GammaPix App",
        // and the text "Alarm" reads as ALARM.
        assertEquals(new DoseRateSensor("mSv/hr", 0.01, 0.03, 0.02, "GammaPix App", ResultPresented.ALARM),
                s.getSensors().getDoseRate());
        // alarmLevel, marginalLevel and minFrames become the reference's detection parameters.
        assertEquals(new DetectionParameters(3.0, 1.5, 200), s.getReference().getDetectionParameters());
        // a mode this app no longer knows reads as UNKNOWN in a version-7 failure
        assertEquals(new Failure(FailureMode.UNKNOWN, "offline", null), s.getFailure());
    }

    @Test
    public void storedTextsAndIdsReadBack() {
        // Each type must come back through its numeric id and through its text, and fromString
        // must also accept the id written as decimal text.
        for (ReadingType type : ReadingType.values()) {
            assertSame(type, ReadingType.fromID(type.toID()));
            assertSame(type, ReadingType.fromString(type.toString()));
            assertSame(type, ReadingType.fromString(Integer.toString(type.toID())));
        }
        // column default and ids of types this app does not have
        assertSame(ReadingType.UNKNOWN, ReadingType.fromID(0));
        assertSame(ReadingType.UNKNOWN, ReadingType.fromID(2));
        for (ResultPresented presented : ResultPresented.values()) {
            assertSame(presented, ResultPresented.fromString(presented.toString()));
        }
        for (AnnualUnit unit : AnnualUnit.values()) {
            assertSame(unit, AnnualUnit.fromString(unit.toString()));
        }
        // The lower-case text "years" must read as YEARS.
        assertSame(AnnualUnit.YEARS, AnnualUnit.fromString("years"));
    }

    @Test
    public void parsingStopsAtTheFirstBadFieldWithoutThrowing() {
        // A numeric longitude is kept as the text 2.5, but the string "far" for accuracy stops
        // parsing, so accuracy, altitude and time keep NaN, NaN and Long.MIN_VALUE even though
        // altitude 10 and time 5 follow it.
        Location location = new Location(
                "{\"latitude\":\"1.5\",\"longitude\":2.5,\"accuracy\":\"far\",\"altitude\":10,\"time\":5}");
        assertEquals(new Location("1.5", "2.5", NaN, NaN, Long.MIN_VALUE), location);

        // Parsed directly, the unknown mode is a bad first field, so mode, debug info and version
        // all stay null, unlike the version-7 path, which maps it to UNKNOWN.
        Failure failure = new Failure("{\"mode\":\"NO_NETWORK\",\"debugInfo\":\"offline\"}");
        assertEquals(new Failure(null, null, null), failure);
    }
}
