package org.lanmelix.model;

import org.lanmelix.core.base.RawChunk;

/**
 * Type-1 record: transaction information.
 */
public class Header extends RawChunk {
}
