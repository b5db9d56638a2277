/*
 * Package-private contract for a source that supplies a named input stream and its configuration.
 */
package app.source;

import java.io.InputStream;

import resource.ResourceInfo;

interface DownloadSource {

    InputStream openStream();

    String getName();

    ResourceInfo.Details.Config config();
}
