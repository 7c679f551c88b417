/*
 * Looks up a setting by name within one setting type, with one method for process settings and one
 * for plugin settings; the result is empty when no setting of that name and type exists.
 */
package at.lorrorix.flowy.core.services;

import at.lorrorix.flowy.core.entities.SettingEntity;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.repositories.SettingRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class SettingCoreService {

    private final SettingRepository settingRepository;


    public Optional<SettingEntity> findProcessSetting(final String name) {
        return settingRepository.findByNameAndType(name, SettingType.PROCESS);
    }


    public Optional<SettingEntity> findPluginSetting(final String name) {
        return settingRepository.findByNameAndType(name, SettingType.PLUGIN);
    }

}
