/*
 * Exposes REST endpoints under /api/servers for a single server instance: checking its
 * configuration, reading and storing its restart schedule, and applying a preset with or without a
 * restart. Schedule reads and writes go straight through the instance service and answer 404 when
 * no instance has the id. Validation and preset actions delegate to the process and schedule
 * services, and their ServerActionResult is wrapped in small response records. Missing schedule
 * fields are filled with defaults before saving.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/servers")
public class AceServerManagementController {

    private final AceServerInstanceService instanceService;
    private final AceServerProcessService processService;
    private final AceServerScheduleService scheduleService;

    public AceServerManagementController(
            AceServerInstanceService instanceService,
            AceServerProcessService processService,
            AceServerScheduleService scheduleService
    ) {
        this.instanceService = instanceService;
        this.processService = processService;
        this.scheduleService = scheduleService;
    }

    @GetMapping("/{serverId}/validation")
    public ValidationResponse validation(@PathVariable long serverId) {
        // Math.toIntExact throws ArithmeticException for ids outside the int range, such as
        // 3000000000, because the validation service takes an int.
        AceServerProcessService.ServerActionResult result = processService.validateServerConfiguration(Math.toIntExact(serverId));
        // A successful check yields an empty error list, and a failed one yields a one-element
        // list holding the result's message.
        return new ValidationResponse(result.success(), result.success() ? List.of() : List.of(result.message()));
    }

    @GetMapping("/{serverId}/schedule")
    public ResponseEntity<ScheduleResponse> schedule(@PathVariable long serverId) {
        // A found instance is mapped to a 200 response, and an absent one becomes a 404 with no
        // body.
        return instanceService.findById(serverId)
                .map(ScheduleResponse::from)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @PostMapping("/{serverId}/schedule")
    public ResponseEntity<ScheduleResponse> saveSchedule(@PathVariable long serverId, @RequestBody ScheduleRequest request) {
        return instanceService.findById(serverId)
                .map(instance -> {
                    // Fields are overwritten on the loaded instance and then saved, so
                    // lastRunMinute, which the request cannot set, keeps its stored value.
                    instance.setRestartScheduleEnabled(request.enabled());
                    instance.setRestartScheduleTimezone(blankDefault(request.timezone(), "Europe/Berlin"));
                    // Only null falls back to 30. Any explicit number, including zero or a
                    // negative value, is stored as given.
                    instance.setRestartScheduleGraceSeconds(request.graceSeconds() == null ? 30 : request.graceSeconds());
                    instance.setRestartScheduleDays(blankDefault(request.daysOfWeek(), "1,2,3,4,5,6,7"));
                    instance.setRestartScheduleTime(blankDefault(request.time(), "19:00"));
                    // Unlike the other text fields, the preset name gets no default or trimming,
                    // so null or blank values are stored unchanged.
                    instance.setRestartSchedulePresetName(request.presetName());
                    instance.setRestartScheduleMode(blankDefault(request.restartMode(), "applyPresetAndRestartIfRunning"));
                    // The response is built from the instance that save returns, not from the one
                    // edited above.
                    return ResponseEntity.ok(ScheduleResponse.from(instanceService.save(instance)));
                })
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @PostMapping("/{serverId}/apply-preset")
    public ResponseEntity<ActionResponse> applyPreset(@PathVariable long serverId, @RequestBody PresetRequest request) {
        // The HTTP status is 200 even when the action fails, so callers must read the ok flag to
        // learn the outcome.
        AceServerProcessService.ServerActionResult result = scheduleService.applyPreset(serverId, request.presetName());
        return ResponseEntity.ok(ActionResponse.from(result));
    }

    @PostMapping("/{serverId}/restart-with-preset")
    public ResponseEntity<ActionResponse> restartWithPreset(@PathVariable long serverId, @RequestBody RestartWithPresetRequest request) {
        AceServerProcessService.ServerActionResult result = scheduleService.restartWithPreset(serverId, request.presetName(), request.startIfStopped());
        return ResponseEntity.ok(ActionResponse.from(result));
    }

    /**
     * Null or whitespace-only input returns the default. Anything else is trimmed, so " 07:30 "
     * becomes "07:30".
     */
    private static String blankDefault(String value, String defaultValue) {
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    public record ValidationResponse(boolean ok, List<String> errors) {
    }

    public record ActionResponse(boolean ok, String message) {
        private static ActionResponse from(AceServerProcessService.ServerActionResult result) {
            return new ActionResponse(result.success(), result.message());
        }
    }

    public record PresetRequest(String presetName) {
    }

    public record RestartWithPresetRequest(String presetName, boolean startIfStopped) {
    }

    public record ScheduleRequest(
            boolean enabled,
            String timezone,
            Integer graceSeconds,
            String daysOfWeek,
            String time,
            String presetName,
            String restartMode
    ) {
    }

    public record ScheduleResponse(
            boolean enabled,
            String timezone,
            Integer graceSeconds,
            String daysOfWeek,
            String time,
            String presetName,
            String restartMode,
            String lastRunMinute
    ) {
        /**
         * Copies every schedule column, including lastRunMinute, which the schedule endpoints
         * never write.
         */
        private static ScheduleResponse from(AceServerInstance instance) {
            return new ScheduleResponse(
                    instance.isRestartScheduleEnabled(),
                    instance.getRestartScheduleTimezone(),
                    instance.getRestartScheduleGraceSeconds(),
                    instance.getRestartScheduleDays(),
                    instance.getRestartScheduleTime(),
                    instance.getRestartSchedulePresetName(),
                    instance.getRestartScheduleMode(),
                    instance.getRestartScheduleLastRunMinute()
            );
        }
    }
}
