/*
 * Stand-in for the MyID3 library's MusicMetadataSet, which no registry serves: the tags of one
 * file as mp3agic read them, the ID3v2 tag where there is one, else the ID3v1 tag.
 */
package org.cmc.music.metadata;

import com.mpatric.mp3agic.ID3v1;

public class MusicMetadataSet implements IMusicMetadata {
	private final ID3v1 tag;

	public MusicMetadataSet(ID3v1 tag) {
		this.tag = tag;
	}

	public IMusicMetadata getSimplified() {
		return this;
	}

	@Override
	public String getArtist() {
		return tag == null ? null : tag.getArtist();
	}

	@Override
	public String getSongTitle() {
		return tag == null ? null : tag.getTitle();
	}

	@Override
	public String getAlbum() {
		return tag == null ? null : tag.getAlbum();
	}
}
