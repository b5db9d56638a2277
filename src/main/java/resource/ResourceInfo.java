package resource;

/**
 * Describes a downloadable resource; only the config type is named so far.
 */
public interface ResourceInfo {
    interface Details {
        interface Config {
        }
    }
}
