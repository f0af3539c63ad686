/*
 * Checks the background import that turns server log lines into live race sessions with laps,
 * participants and events, and shows a result file later completing that live session. Each test
 * creates its own server instance, waits until the import has a cursor for it, then writes sample
 * log lines into that instance's log file. It then polls with await until the laps, the cursor
 * position or the session status reach the expected state. Dashboard data is read through
 * ServerLiveTimingService and stored rows through the repositories.
 */
package de.fenlatix.ace.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.LiveEventRepository;
import de.fenlatix.ace.persistence.repository.LogImportCursorRepository;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.repository.SessionParticipantRepository;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.services.ServerLiveTimingService.CommentaryEntry;
import de.fenlatix.ace.services.ServerLiveTimingService.DriverTiming;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * The live session written from a server log by the background import of the shared context. The lines are those of a
 * sample server log (test resource live/sample-server.log); each test writes the log of its own server instance.
 */
class AceLiveTimingImportServiceTest extends AcevoApplicationTest {

    /**
     * Read once when the class loads; the relative path resolves against the working directory,
     * which has to be the module folder.
     */
    private static final List<String> SAMPLE = sample();

    @Autowired
    private ServerLiveTimingService liveTimingService;
    @Autowired
    private AceServerInstanceService instanceService;
    @Autowired
    private AceServerProcessService processService;
    @Autowired
    private LogImportCursorRepository cursorRepository;
    @Autowired
    private RaceSessionRepository raceSessionRepository;
    @Autowired
    private DriverLapRepository driverLapRepository;
    @Autowired
    private SessionParticipantRepository participantRepository;
    @Autowired
    private LiveEventRepository liveEventRepository;

    @Test
    void aServerLogBecomesTheLiveSessionThatTheDashboardsShow() throws Exception {
        int id = liveServer("Live-Test 1");
        // The first 41 sample lines hold seven laps by two drivers; waiting on the lap count gives
        // the background import time instead of a fixed delay.
        append(id, SAMPLE.subList(0, 41));

        await(() -> liveTimingService.getLiveSession(id).sessionLaps().size() == 7);
        ServerLiveTimingService.LiveSession live = liveTimingService.getLiveSession(id);
        assertThat(live.playerCount()).isEqualTo(1);
        assertThat(live.currentSessionType()).isEqualTo("Rennen");
        assertThat(live.drivers())
                .extracting(DriverTiming::position, DriverTiming::driverName, DriverTiming::bestLap, DriverTiming::lastLap,
                        DriverTiming::sectorThree, DriverTiming::connected, DriverTiming::incidents)
                .containsExactly(tuple("1", "Max Mustermann", "01:27.881", "01:27.881", "00:29.790", true, 0),
                        tuple("2", "Erika Beispiel", "01:28.667", "01:28.667", "00:29.688", false, 1));
        // resultLap numbers laps of all drivers in arrival order and driverLap counts each
        // driver's own laps; each lap time is the sum of its sectors, e.g. 29.611 + 28.902 +
        // 30.299 s = 01:28.812.
        assertThat(live.sessionLaps())
                .extracting(lap -> String.join(" ", lap.resultLap(), lap.driverLap(), lap.driverName(), lap.lapTime(),
                        lap.sectorOne(), lap.sectorTwo(), lap.sectorThree()))
                .containsExactly("1 1 Max Mustermann 01:28.812 00:29.611 00:28.902 00:30.299",
                        "2 1 Erika Beispiel 01:29.905 00:30.102 00:29.488 00:30.315",
                        "3 2 Max Mustermann 01:27.954 00:29.380 00:28.711 00:29.863",
                        "4 2 Erika Beispiel 01:29.041 00:30.007 00:29.213 00:29.821",
                        "5 3 Max Mustermann 01:55.402 00:29.512 00:28.805 00:57.085",
                        "6 3 Erika Beispiel 01:28.667 00:29.877 00:29.102 00:29.688",
                        "7 4 Max Mustermann 01:27.881 00:29.441 00:28.650 00:29.790");
        // contains rather than containsExactly: these events must appear, in any order and among
        // others.
        assertThat(live.commentary()).extracting(CommentaryEntry::driver, CommentaryEntry::event).contains(
                tuple("System", "neue Session: Rennen"),
                tuple("Erika Beispiel", "Kontakt mit Max Mustermann"),
                tuple("Erika Beispiel", "Runde ungültig"),
                tuple("Max Mustermann", "Boxenstopp"),
                tuple("Max Mustermann", "hoher Ping: 320 ms"),
                tuple("System", "Strafe: DriveThrough"),
                tuple("Erika Beispiel", "Server verlassen"));
    }

    @Test
    void reReadLinesWriteNoRowTwiceAndAResultFileReplacesTheLiveSession() throws Exception {
        int id = liveServer("Live-Test 2");
        append(id, SAMPLE.subList(0, 41));
        await(() -> laps(id).size() == 7);
        // The running session the log import created; later steps check that this same row gets
        // completed.
        RaceSession live = raceSessionRepository
                .findTopByServerInstanceIdAndStatusOrderBySessionStartedAtDescImportedAtDesc((long) id, "RUNNING").orElseThrow();

        Path log = processService.getServerLogPath(id);
        // Files.write without options truncates, so the log now holds only sample lines with index
        // 27 to 40, all read before; the counts below staying at 7 laps, 2 participants and 18
        // events show nothing was stored twice.
        Files.write(log, SAMPLE.subList(27, 41));
        // A cursor equal to the file size means the import has read the whole rewritten file.
        await(() -> cursorRepository.findByServerInstanceId((long) id).orElseThrow().getLastReadPosition() == size(log));
        assertThat(laps(id)).hasSize(7);
        assertThat(participantRepository.findByRaceSession(live)).hasSize(2);
        assertThat(liveEventRepository.findTop250ByRaceSessionOrderByEventTimeDesc(live)).hasSize(18);

        Path result = processService.getResultsDirectory().resolve("result-live-test-2.json");
        // One lap of 88812 ms, which is 01:28.812, the first lap of the log; it has no splits, yet
        // the completed lap keeps the first sector of 29611 ms read from the log.
        Files.writeString(result, """
                {"acevo_server_instance_id": %d, "session_type": "RACE", "track_name": "Brands Hatch", "track_layout_name": "GP",
                 "drivers": [{"guid": "d1", "player_id": "76561198000000010", "first_name": "Max", "last_name": "Mustermann"}],
                 "cars": [{"car_id": "c1", "driver_guid": "d1", "race_number": 7}],
                 "laps": [{"driver_key": "d1", "car_key": "c1", "time": 88812, "split": [], "valid": true}]}
                """.formatted(id));
        Files.setLastModifiedTime(result, FileTime.from(Instant.now().minusSeconds(60)));
        // The live row itself turns COMPLETED, takes the result file name and keeps its session
        // key, and the instance still has one session, so the result did not add a second one.
        await(() -> "COMPLETED".equals(raceSessionRepository.findById(live.getId()).orElseThrow().getStatus()));
        RaceSession completed = raceSessionRepository.findById(live.getId()).orElseThrow();
        assertThat(completed.getResultFileName()).isEqualTo("result-live-test-2.json");
        assertThat(completed.getSessionKey()).isEqualTo(live.getSessionKey());
        assertThat(driverLapRepository.findByRaceSessionOrderByResultLapNumberAsc(completed)).singleElement()
                .extracting(DriverLap::getSector1Ms).isEqualTo(29611);
        assertThat(raceSessionRepository.findByServerInstanceIdOrderBySessionStartedAtDescImportedAtDesc((long) id)).hasSize(1);
    }

    @Test
    void aSessionWhoseResultWasSentBeforeItsLinesWereReadIsNotKeptBesideThatResult() throws Exception {
        int id = liveServer("Live-Test 3");
        // Writes the whole sample, which goes past the 41 lines used above; once the cursor
        // reaches the file end, the instance has no stored session.
        append(id, SAMPLE);

        Path log = processService.getServerLogPath(id);
        await(() -> cursorRepository.findByServerInstanceId((long) id).orElseThrow().getLastReadPosition() == size(log));
        assertThat(raceSessionRepository.findByServerInstanceIdOrderBySessionStartedAtDescImportedAtDesc((long) id)).isEmpty();
    }

    @Test
    void aLiveSessionThatStopsReceivingLinesIsEnded() throws Exception {
        // A RUNNING log session for an instance id no test creates, whose last event is ten
        // minutes old and which gets no further lines.
        RaceSession stale = new RaceSession();
        stale.setSessionKey("live-999-stale");
        stale.setResultFileName("live-999-stale");
        stale.setServerInstanceId(999L);
        stale.setStatus("RUNNING");
        stale.setDataSource("LOG");
        stale.setImportedAt(LocalDateTime.now());
        stale.setLastEventAt(LocalDateTime.now().minusMinutes(10));
        long id = raceSessionRepository.save(stale).getId();

        await(() -> "ABORTED".equals(raceSessionRepository.findById(id).orElseThrow().getStatus()));
        RaceSession aborted = raceSessionRepository.findById(id).orElseThrow();
        // The import ends it at its last event time, not at the moment it noticed the silence.
        assertThat(aborted.getSessionFinishedAt()).isEqualTo(aborted.getLastEventAt());
    }

    /**
     * Waits for the new instance's cursor so lines are only written once the import follows that
     * instance.
     */
    private int liveServer(String name) throws InterruptedException {
        AceServerInstance instance = instanceService.addInstance();
        instance.setName(name);
        int id = instanceService.save(instance).getId().intValue();
        await(() -> cursorRepository.findByServerInstanceId((long) id).isPresent());
        return id;
    }

    /**
     * An empty list while no RUNNING session exists lets await poll before the import has created
     * one.
     */
    private List<DriverLap> laps(int id) {
        return raceSessionRepository.findTopByServerInstanceIdAndStatusOrderBySessionStartedAtDescImportedAtDesc((long) id, "RUNNING")
                .map(driverLapRepository::findByRaceSessionOrderByResultLapNumberAsc)
                .orElse(List.of());
    }

    /**
     * CREATE and APPEND add to the log, creating it if needed, instead of replacing it.
     */
    private void append(int id, List<String> lines) throws IOException {
        Files.write(processService.getServerLogPath(id), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Wraps IOException so size can be called inside await's lambda.
     */
    private static long size(Path path) {
        try {
            return Files.size(path);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static List<String> sample() {
        try {
            return Files.readAllLines(Path.of("src/test/resources/live/sample-server.log"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

}
