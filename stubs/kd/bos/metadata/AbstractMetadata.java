// Stand-in for the platform's metadata (form or entity) read by MetadataDao.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
