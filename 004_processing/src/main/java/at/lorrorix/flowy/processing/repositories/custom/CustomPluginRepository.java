/*
 * Declares one query that returns the active plugins as PluginSync records.
 */
package at.lorrorix.flowy.processing.repositories.custom;

import at.lorrorix.flowy.processing.models.PluginSync;

import java.util.List;

public interface CustomPluginRepository {
    List<PluginSync> findActivePlugins();
}
