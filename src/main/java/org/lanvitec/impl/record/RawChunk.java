package org.lanvitec.impl.record;

/**
 * A logical record of an ANSI/NIST-ITL transaction, as ChunkReader returns it.
 */
public abstract class RawChunk {
}
