/*
 * Resolves this instance's id once at startup. A configured id takes priority. Otherwise the id is
 * read from a file named instance-id in the instance directory. If there is no usable id, a new
 * UUID is generated, checked against InstanceRepository and written to that file, so later starts
 * reuse it.
 */
package at.lorrorix.flowy.core.instance.components;

import at.lorrorix.flowy.core.FlowyCoreProperties;
import at.lorrorix.flowy.core.instance.repositories.InstanceRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@RequiredArgsConstructor
@Slf4j
public final class InstanceIdManager {
	private static final String FILE_NAME = "instance-id";
	private final FlowyCoreProperties flowyCoreProperties;
	private final InstanceRepository instanceRepository;
	private final InstanceDirectory instanceDirectory;
	@Getter
	private String instanceId;

	@PostConstruct
	private void init() throws IOException {
		// A non-empty configured id is used as it is, and no file is read or written.
		if (StringUtils.hasLength(flowyCoreProperties.getInstanceId())) {
			this.instanceId = flowyCoreProperties.getInstanceId();
			return;
		}

		final var dirPath = Path.of(instanceDirectory.getAppDir());
		final var filePath = dirPath.resolve(FILE_NAME);

		if (Files.exists(filePath)) {
			final var instanceIdStr = new String(Files.readAllBytes(filePath));
			// An empty file is treated as having no id and is overwritten with a newly generated
			// one.
			if (StringUtils.hasLength(instanceIdStr)) {
				this.instanceId = instanceIdStr;
			} else {
				writeInstanceId(filePath);
			}

			return;
		}

		if (Files.notExists(dirPath)) {
			log.debug("Data directory was created");
			Files.createDirectories(dirPath);
		}

		if (Files.notExists(filePath)) {
			log.debug("Instance id file was created");
			Files.createFile(filePath);
			writeInstanceId(filePath);
		}
	}

	private void writeInstanceId(final Path filePath) throws IOException {
		log.debug("Write instance id into the file");
		generateInstanceId();
		Files.write(filePath, instanceId.getBytes());
	}

	/**
	 * Repeats until it finds a UUID that no stored instance has as its name, so the id never
	 * matches an existing row.
	 */
	private void generateInstanceId() {
		do {
			instanceId = UUID.randomUUID().toString();
		} while (instanceRepository.existsByName(instanceId));
	}
}
