/*
 * Declares a paged listing and a matching count of plugins that a given user may see under one
 * search request.
 */
package at.lorrorix.flowy.admin.features.plugin;

import at.lorrorix.flowy.admin.features.plugin.models.Plugin;
import at.lorrorix.flowy.admin.features.resource.requests.ResourceSearchRequest;

import java.util.List;

interface CustomPluginRepository {
	List<Plugin> getPlugins(long userId, ResourceSearchRequest request);

	long getPluginCount(long userId, ResourceSearchRequest request);
}
