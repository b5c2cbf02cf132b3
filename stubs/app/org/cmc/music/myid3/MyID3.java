/*
 * Stand-in for the MyID3 library's reader, which no registry serves: hands on to mp3agic.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

import org.cmc.music.metadata.MusicMetadataSet;

public class MyID3 {
	/**
	 * Throws IOException where the file can't be read as an MP3.
	 */
	public MusicMetadataSet read(File file) throws IOException {
		try {
			Mp3File mp3 = new Mp3File(file);
			return new MusicMetadataSet(mp3.hasId3v2Tag() ? mp3.getId3v2Tag()
					: mp3.getId3v1Tag());
		} catch (UnsupportedTagException e) {
			throw new IOException(e);
		} catch (InvalidDataException e) {
			throw new IOException(e);
		}
	}
}
