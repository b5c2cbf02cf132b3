/*
 * A serializable track record holding a display name, a description (the duration text in search
 * results), a URL or file path, local and clickable flags, and the ID3 name and album that
 * PlaylistAdapter fills in later. The four-argument constructor makes the track clickable.
 */
package lannotra.bestmusic;

import java.io.Serializable;

public class TrackDescriptor implements Serializable {
	
	/**
	 * Null means the tags have not been read; an empty album means they were read but no album was
	 * found.
	 */
	private String nameID3 = null;
	private String albumID3 = null;
	
	private String name;
	private String url;
	private String desc;
	private boolean local;
	private boolean clickable;
	
	public TrackDescriptor(String name, String desc, String url, boolean local, boolean clickable) {
		this.name = name;
		this.desc = desc;
		this.url = url;
		this.local = local;
		this.clickable = clickable;
	}
	
	public TrackDescriptor(String name, String desc, String url, boolean local) {
		this(name, desc, url, local, true);
	}
	
	private static final long serialVersionUID = -6347635108275359186L;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isLocal() {
		return local;
	}

	public String getDesc() {
		return desc;
	}
	
	public boolean getClickable() {
		return clickable;
	}
	
	@Override
	public String toString() {
		// Name "Song" with nameID3 "A - T" and album "X" gives "A - T (X)"; an empty album adds
		// nothing.
		String ret = name;
		if (nameID3 != null) ret = nameID3;
		if (albumID3 != null && !albumID3.equals("")) ret += " (" + albumID3 + ")";
		return ret;
	}

	public String getNameID3() {
		return nameID3;
	}

	public void setNameID3(String nameID3) {
		this.nameID3 = nameID3;
	}

	public String getAlbumID3() {
		return albumID3;
	}

	public void setAlbumID3(String albumID3) {
		this.albumID3 = albumID3;
	}
}
