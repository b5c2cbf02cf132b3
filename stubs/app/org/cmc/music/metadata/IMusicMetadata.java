/*
 * Stand-in for the MyID3 library's IMusicMetadata, which no registry serves: only the members
 * PlaylistAdapter calls. Each gives null where the file has no such tag.
 */
package org.cmc.music.metadata;

public interface IMusicMetadata {
	String getArtist();

	String getSongTitle();

	String getAlbum();
}
