/*
 * Exposes /api/acevo/results over HTTP. POST passes the raw request body to
 * AceServerResultsService.storeResult and reports whether a file was written. GET returns what
 * getRecentResults yields for a limit of 20.
 */
package de.fenlatix.ace.services;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/acevo/results")
public class AceServerResultsController {

	private final AceServerResultsService resultsService;

	public AceServerResultsController(AceServerResultsService resultsService) {
		this.resultsService = resultsService;
	}

	@PostMapping
	public ResponseEntity<String> receiveResult(@RequestBody(required = false) String payload) throws IOException {
		Optional<Path> resultFile = resultsService.storeResult(payload);
		if (resultFile.isEmpty()) {
			return ResponseEntity.noContent().build();
		}

		return ResponseEntity.ok("OK");
	}

	@GetMapping
	public ResponseEntity<?> recentResults() {
		return ResponseEntity.ok(resultsService.getRecentResults(20));
	}
}
