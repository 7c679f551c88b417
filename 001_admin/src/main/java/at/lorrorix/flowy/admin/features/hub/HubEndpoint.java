/*
 * Path segments of the remote hub's API, each appended to a credential's base URL through
 * toString.
 */
package at.lorrorix.flowy.admin.features.hub;

enum HubEndpoint {

    UPLOAD_MODULE("upload-module"),
    SEARCH_MODULES("search-modules"),
    MODULE("module"),
    LOGIN("login"),
    REVIEW("review");

    private final String value;

    HubEndpoint(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
