/*
 * Gives callers a live-timing entry point that hands each request to AceLiveTimingQueryService. It
 * also defines the records that carry a live session: per-driver timing rows, commentary entries
 * and completed session laps, gathered into LiveSession. Calls made without a server id use server
 * 1.
 */
package de.fenlatix.ace.services;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ServerLiveTimingService {

    private final AceLiveTimingQueryService liveTimingQueryService;

    public ServerLiveTimingService(AceLiveTimingQueryService liveTimingQueryService) {
        this.liveTimingQueryService = liveTimingQueryService;
    }

    /**
     * Shortcut to the driver rows of server 1's live session, exactly as the query service put
     * them in drivers().
     */
    public List<DriverTiming> getCurrentTiming() {
        return getLiveSession().drivers();
    }

    public LiveSession getLiveSession() {
        return getLiveSession(1);
    }

    public LiveSession getLiveSession(int serverId) {
        return liveTimingQueryService.getLiveSession(serverId);
    }

    /**
     * Positions and times are carried as strings, so formatting happens before a row is built;
     * each sector has a current value, a best value and a separate class string.
     */
    public record DriverTiming(
            String position,
            String driverName,
            String carNumber,
            String carName,
            String bestLap,
            String lastLap,
            String sectorOne,
            String sectorTwo,
            String sectorThree,
            String bestSectorOne,
            String bestSectorTwo,
            String bestSectorThree,
            String sectorOneClass,
            String sectorTwoClass,
            String sectorThreeClass,
            String status,
            boolean inPit,
            boolean validLap,
            boolean connected,
            int incidents
    ) {
    }

    public record CommentaryEntry(
            String timestamp,
            String driver,
            String event
    ) {
    }

    public record SessionLap(
            String resultLap,
            String driverLap,
            String driverName,
            String raceNumber,
            String carName,
            String lapTime,
            String sectorOne,
            String sectorTwo,
            String sectorThree
    ) {
    }

    /**
     * playerCount is a field of its own, so it need not equal the size of drivers.
     */
    public record LiveSession(
            int playerCount,
            List<DriverTiming> drivers,
            List<CommentaryEntry> commentary,
            List<SessionLap> sessionLaps,
            String currentSessionType
    ) {
    }
}
